/*
 * Wraps a script function statement so the runtime can call it and take its return value. Invoke
 * binds the arguments as parameters, makes the function the current frame, runs the body, then
 * reads the object named "XONEFUNC.<name>.RESULT" from the context as the return value. While the
 * body runs, assigning is true, so an assignment to the function's name goes through setValue and
 * getResultHolder to that result object. Outside a call getResultHolder throws. getValue and
 * evaluate call the function with no arguments.
 */
package vbs.runtime;


import com.pelvera.interfaces.IRuntimeObject;

import activitysupport.AbstractRenderer;
import activitysupport.Constants;
import activitysupport.ScriptRuntime2;
import activitysupport.SourceLocatedException;
import activitysupport.ValueObserver;
import activitysupport.ValueProvider;
import activitysupport.SelectableSource;

//Esta clase implementa los dos interfaces mencionados.
//Observer es para cuando asigno valor a la función.
//Provider es para cuando necesito que la función me devuelva un valor.
public class ScriptFunction extends NamedRuntimeObject implements ValueObserver,ValueProvider {
  public FunctionStatement function;
  /**
   * True only while this function's body runs; it is saved and restored around each call, so
   * nested and recursive calls leave it as they found it.
   */
  public boolean assigning;
  public Object returnValue;
  public ScriptFunction(String name, AbstractRenderer function, ScriptRuntime2 engine)	{
    super(name,null,engine);
    this.function = (FunctionStatement)function;
    this.function.getBody().setTopLevel(false);
  }

  public Object GetPropertyManager(String name, Object objects[]) {
    return null;
  }

  public Object Invoke(String propName, int cmd, Object[] objects)  {
    // The name must match this function's own name exactly, including case.
    if (!(propName.equals(this.getName())))
      throw new SourceLocatedException(context.evaluate("SYS_MSG_VBS_INVALIDNAME","VBS Runtime Error. Invalid function name. Expected: '{0}'").replace("{0}",this.getName()),-1, context.getDepth());
    context.addObject(this);

    boolean cleanFrame = false;
    boolean wasAssigning = assigning;

    // When the function is an EvaluationStatement, it is first restored as the execution context's
    // owning statement.
    if (function instanceof EvaluationStatement)
      context.getExecutionContext().restoreFrame(function);

    // With break propagation on, the debugger is told of the scope change and breaks on entry, and
    // again on a normal exit.
    if (context.getDebugger()!=null&&context.getDebugger().getPropagateBreak())	{
      context.getDebugger().ScopeChanged();
      context.getDebugger().Break(true);
    }

    try	{
      //Meto los parámetros en el scope
      if (objects!=null)
        for (int i=0;i<objects.length;i++)	{
          // Arguments are bound by position to the declared parameters and added as formal
          // parameters before the frame is pushed.
          IdentifierExpression expr = (IdentifierExpression)function.getParameters().elementAt(i);
          VariableSymbol var = new VariableSymbol(expr.getName(),null,context);
          var.setValue(objects[i]);
          context.getExecutionContext().addResult(var);
        }

      context.getExecutionContext().setCurrentFrame(function);

      // cleanFrame records whether the frame pushed above still needs popping, so the catch block
      // pops it only when it was pushed and not yet popped.
      cleanFrame = true;

      assigning = true;
      function.execute(context);
      assigning = wasAssigning;

      context.getExecutionContext().setCurrentFrame(null);

      cleanFrame = false;

      //Obtengo el objeto resultado.
      String resultName = "XONEFUNC."+this.getName()+".RESULT";
      // A result with a selection is returned as the object itself, a value provider as its value,
      // any other object as is, and no result gives null.
      IRuntimeObject thisResult = context.findRuntimeObject(resultName, Constants.ENABLED_VALUE);
      returnValue = thisResult;
      if (thisResult!=null)	{
        //Si tiene selección tomo el objeto
        if (thisResult instanceof SelectableSource&&((SelectableSource)thisResult).hasSelection())
          //Lo dejo como está en este caso.
          returnValue = thisResult;
        else if (thisResult instanceof ValueProvider)	{
          returnValue = ((ValueProvider)thisResult).getValue();
        }
      }

      context.clearState();

      if (context.getDebugger()!=null&&context.getDebugger().getPropagateBreak())	{
        context.getDebugger().ScopeChanged();
        context.getDebugger().Break(true);
      }

      return returnValue;
    } catch (Exception e)	{
      assigning = wasAssigning;
      if (cleanFrame)
        context.getExecutionContext().setCurrentFrame(null);
      context.clearState();
      // assigning, the frame and the context state are restored before the exception is rethrown
      // unchanged.
      throw e;
    }
  }

  /**
   * Assignments to the function name land here; they work only during a call, because
   * getResultHolder throws when assigning is false.
   */
  public void setValue(Object obj) {
    ValueObserver resultHolder = this.getResultHolder();
    if (resultHolder!=null)
      resultHolder.setValue(obj);
  }

  /**
   * A function takes no subscripts; assigning with them assigns the result.
   */
  public void onValuesChanged(Object value, int[] indices) {
    setValue(value);
  }

  /**
   * Calls the function with no arguments; subscripts are not used.
   */
  public Object evaluate(int[] indices) {
    return getValue();
  }

  public String getDefaultMethod() {
    return this.getName();
  }

  public Object getValue() {
    // cmd is passed as 0 and Invoke does not read it.
    return this.Invoke(this.getName(), 0, null);
  }

  //Observador del objeto que contiene el valor devuelto
  public final ValueObserver getResultHolder()	{
    if (!assigning)	{
      throw new SourceLocatedException("No se puede asignar valor a un nombre de funci\ufffdn si no es dentro de la propia funci\ufffdn.", -1, context.getDepth());
    }

    // Creates the result entry under the function's result name, then looks it up in the default
    // context; if it is still absent, the assignment fails with an exception.
    String resultName = "XONEFUNC."+this.getName()+".RESULT";
    context.setAttributes(resultName, null);
    //Si no existe el objeto debes crearlo en local
    IRuntimeObject thisValue = context.findRuntimeObject(resultName, Constants.DEFAULT_VALUE);
    if (thisValue==null)
      context.setAttributes(resultName,null);

    IRuntimeObject thisResult = context.findRuntimeObject(resultName, Constants.DEFAULT_VALUE);
    if (thisResult==null)
      throw new SourceLocatedException("Error asignando el resultado de la funci\ufffdn '"+this.getName()+"'",-1,context.getDepth());
    return (ValueObserver)thisResult;
  }

}
