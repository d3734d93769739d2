/*
 * Script execution state behind one interface: a stack of frames, name lookup and variable
 * binding, results, and pause, resume, step and abort controls with status queries.
 */
package activitysupport;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.List;

public interface ExecutionContext {

    void addResult(IRuntimeObject object);

    void finish();

    void reset();

    ExecutionFrame popFrame();

    ExecutionFrame getRootFrame();

    ExecutionFrame currentFrame();

    void pushFrame(ExecutionFrame frame);

    void setCurrentFrame(ExecutionFrame frame);

    boolean isBusy();

    IRuntimeObject findObject(String name, int type);

    void setVariable(String name, IRuntimeObject obj);

    void setResult(IRuntimeObject result);

    void restoreFrame(ExecutionFrame frame);

    // Control methods.
    void pause();

    void resume();

    void step();

    void abort();

    boolean isPaused();

    boolean hasError();

    List getTrace();

    boolean isFinished();
}
