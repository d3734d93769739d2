/*
 * Evaluates a named symbol, optionally with subscripts, against the script runtime. Nothing is
 * looked up until the number of subscripts equals the declared dimension count. Then an array with
 * a matching number of dimensions yields an element reference in mode 1 or the element's value in
 * mode 0. Otherwise a loop follows type info and default methods to pick the member name and
 * object. The evaluated subscripts are passed to that member as a getter call, or, for a property
 * outside mode 0, to its property manager. The evaluating flag is set for the duration of each
 * call.
 */
package vbs.runtime;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Vector;

import activitysupport.Constants;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;
import activitysupport.SelectableSource;
import activitysupport.SourceLocatedException;
import activitysupport.ValueHolder;
import activitysupport.ValueProvider;
import utils.NumberUtils;
import utils.StringUtils;

public class SymbolExpression extends Expression
{	
	public SymbolExpression(String strName, int dimensions, int iPriority)
	{
		super(iPriority);
		this.name = strName;	
		this.dimensionCount = dimensions;
		this.evaluating = false;		
 								
		// Initialize with empty values
		this.arguments = new Vector();
		this.subscripts = new Vector();
	}
	
	@Override
	public Object evaluate(ScriptRuntime2 scriptRuntime, int mode) 
	{			
		IRuntimeObject localVar = null;

		String strTarget = this.name;					
		Object result = null;
			
		// Marks the expression as being evaluated.
		this.evaluating = true;
		
		// When the call arguments match the dimension count but the subscripts don't, the
		// arguments become the subscripts; for example, a(1, 2) on a two-dimensional symbol fills
		// subscripts with the two argument expressions.
		if (this.dimensionCount > 0 && this.arguments.size()==this.dimensionCount && this.subscripts.size()!= this.dimensionCount)
		{
			this.subscripts.clear();
			
			// Use the call arguments as subscripts.
			for (int iArg = 0 ; iArg < this.arguments.size() ; iArg++)
			{
				Expression xpSubscript = (Expression)this.arguments.elementAt(iArg);
				subscripts.add(xpSubscript);
			}
		}
		
		// With any other subscript count the method returns null without a lookup.
		if ((this.subscripts.size() == this.dimensionCount) )
		{
			localVar = scriptRuntime.findRuntimeObject(this.name,Constants.ENABLED_VALUE);
																
			if (localVar == null) 
			{    
				String strMsg = "VBS Runtime Error. Unknown symbol '{0}'";
								
				this.evaluating = false;				
				strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_UNKNOWNSYMBOL",strMsg); 			
				strMsg = strMsg.replace("{0}",strTarget);
				
				throw new SourceLocatedException(strMsg,-1,this.getPriority());
			}		
			else 
			{		
				// Array access: resolve the element addressed by the subscripts.
				if (localVar instanceof SelectableSource)
				{
					SelectableSource arrayVar = (SelectableSource) localVar;
						
					if (arrayVar.hasSelection()) 
					{
						// Example: a symbol used with two subscripts on an array whose selection
						// has three dimensions fails here.
						if ( arrayVar.getSelectedIndices().length != this.dimensionCount)
						{						
							this.evaluating = false;												
							String strMsg = "VBS Runtime Error. Invalid number of subscripts for symbol '{0}'";
								
							strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_INDEXNUMBER",strMsg); 			
							strMsg = strMsg.replace("{0}",this.name);
							
							throw new SourceLocatedException(strMsg,-1,this.getPriority());
						}
						
						int[] indices = new int[this.dimensionCount];
						
						for (int indx=0;indx< this.subscripts.size();indx++)						
						{
							Expression xTemp = (Expression)this.subscripts.elementAt(indx);
							Object val = xTemp.evaluate(scriptRuntime,0);
							
							// A subscript that is a runtime value provider is replaced by its
							// value; if that value is null, the whole expression yields null.
							if (val instanceof IRuntimeObject && val instanceof ValueProvider ) 
							{
								val = ((ValueProvider)val).getValue();
								
								if (val==null)
								{
									this.evaluating = false;											
									return null;
								}
							}						
							
							int iVal = NumberUtils.toInt(val);
							indices[indx] = iVal;						
						}
						
						ValueHolder matchingVal = arrayVar.getSelectionFor(indices);					
												
						// Mode 1 returns the reference itself and mode 0 its current value; any
						// other mode falls through to the member lookup below.
						if (mode == 1) // L-value mode
						{							
							return matchingVal;
						}
						else if (mode==0) // r-value mode
						{							
							return matchingVal.getValue();							
						}						
					}
				}

  				// Picks the object and member name to call. Type info that accepts this subscript
  				// count ends the walk on the object's default method. Type info that doesn't takes
  				// the symbol's value: an object restarts the walk on its default method, and any
  				// other value ends it as the result. With no type info, the object's default
  				// method replaces the name and the walk repeats.
  				IRuntimeObject searchTarget = localVar;
				boolean isPropertyGet = false;

  				String strLastTarget = strTarget;
									
				do
				{
					NamedNode typeInfo = searchTarget.GetTypeInfo(strTarget); 		

					if (typeInfo != null)
					{
						isPropertyGet = typeInfo.getIndex() == Modes.MODE_MULTI;
						
						// The member accepts this number of subscripts.
						if (typeInfo.hasFlag(this.dimensionCount)) 
						{
							strTarget = searchTarget.getDefaultMethod();
							localVar = searchTarget;
						}
						else 
						{
							if (localVar instanceof ValueProvider)
							{
								result = ((ValueProvider)localVar).getValue();
								
								if (result==null)
								{
									this.evaluating = false;
									return null;
								}
								
								// Default method resolution.
								if (result instanceof IRuntimeObject)
								{
									searchTarget = (IRuntimeObject)result;
									localVar = searchTarget;

  									strTarget = searchTarget.getDefaultMethod();
									
									if (StringUtils.isEmpty(strTarget))
									{										
										String strMsg = "VBS Runtime Error. Cannot evaluate symbol '{0}'";
								
										strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_CANNOTEVALUATE",strMsg); 			
										strMsg = strMsg.replace("{0}",this.name);
										
										this.evaluating = false;
										
										throw new SourceLocatedException(strMsg,-1,this.getPriority());										
									}									

									continue;								
								}

								break;
							}						
							
							this.evaluating = false;
							String strMsg = "VBS Runtime Error. Cannot evaluate symbol '{0}'";
							
							strMsg = scriptRuntime.evaluate("SYS_MSG_VBS_CANNOTEVALUATE",strMsg); 			
							strMsg = strMsg.replace("{0}",strTarget);
							
							throw new SourceLocatedException(strMsg,-1,this.getPriority());
						}
					}
					else
					{
						String strCurrent = searchTarget.getDefaultMethod();																		
							
						if (StringUtils.isEmpty(strCurrent)==false )
						{
							// A default method equal to the current name would repeat the same
							// step forever, so the walk stops on the name tried before; for
							// example, target "x" with default method "x" falls back to the
							// previous name.
							if (strTarget.equals(strCurrent))
							{
								result = null;
								strTarget = strLastTarget;
								break;																
							}							
							
							strLastTarget = strTarget;
							strTarget = strCurrent;
							
							continue;
						}
					}	
										
					// Reached when type info accepted the subscripts or no usable default method
					// exists; the member is then called below.
					result = null;
										
					break;
				}
				while (true);				
				
				
				// A non-null result here is a plain value found through a value provider, returned
				// without a call.
				if (result != null) 
				{
					this.evaluating = false;
					
					return result;										
				}
				
				Object[] evaluatedSubscripts = null;
				
				if (this.subscripts.isEmpty() == false)
				{
					evaluatedSubscripts = new Object[this.subscripts.size()];
					
					for (int i = 0 ; i < this.subscripts.size() ; i++)						
					{
						Expression xTemp = (Expression)this.subscripts.elementAt(i);						
						Object val = xTemp.evaluate(scriptRuntime,0);
					
						if (val instanceof IRuntimeObject && val instanceof ValueProvider) 
						{
							val = ((ValueProvider)val).getValue();
							
							if (val ==null)
							{
								this.evaluating = false;
								return null;
							}
						}
						
						evaluatedSubscripts[i] = val;												
					}		
				}				
														
				// Command 2 is the getter call used in mode 0. Outside mode 0, only a member whose
				// last type info index was MODE_MULTI goes to the property manager; others leave
				// the result null.
				if (mode == 0) 
				{										
					result = localVar.Invoke(strTarget,2,evaluatedSubscripts);
				}
				else if (isPropertyGet) 
				{
					result = localVar.GetPropertyManager(strTarget,evaluatedSubscripts);
				}
				
				// Arrays are returned as they are; other providers are resolved to their value.
				if ( result!=null && result instanceof IRuntimeObject && mode == 0 && result instanceof ValueProvider
						&& !(result instanceof SelectableSource && ((SelectableSource)result).hasSelection()))
				{										
					result = ((ValueProvider)result).getValue();
					
					if (result ==null)
					{
						this.evaluating = false;
						return null;
					}
				}
			}											
		} 
		
		this.evaluating = false;
		
		return result;
	}
	
	public void addArgument(Expression expr)
	{
		this.arguments.addElement(expr);
	}	
	
	/**
	 * The copy keeps name, dimension count and priority but starts with no arguments or
	 * subscripts.
	 */
	public SymbolChainHolder toChainHolder()
	{			
		return new SymbolChainHolder(new SymbolExpression(this.getName(),this.getDimensionCount(),this.getPriority()));		
	}	
	
	public Vector getSubscripts()
	{
		return this.subscripts;
	}
	
	public Vector getArguments()
	{
		return this.arguments;
	}	
	
	public String getName()
	{
		return this.name;
	}
	
	public int getDimensionCount()
	{
		return this.dimensionCount;
	}	

	/**
	 * Inserts ahead of the existing subscripts, so the value becomes the first one.
	 */
	public void prependValue(Object val)
	{
		this.subscripts.insertElementAt(val,0);
	}
		
	public boolean isEvaluating()
	{
		return this.evaluating;
	}
	
	public void setName(String strName)
	{
		this.name = strName;
	}	

	// Call arguments of the expression.
	public Vector arguments;

	// Current symbol name.
	public String name;
	
	/**
	 * Expressions evaluated into array indices or member call arguments; evaluation only goes
	 * ahead when their count equals dimensionCount.
	 */
	public Vector subscripts;
	
	public int dimensionCount;
	
	// Set while the expression is being evaluated.
	public boolean evaluating;
}
