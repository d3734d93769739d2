package app.debug;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ObjArray;

/**
 * Debug state of one Rhino Context, kept as its debugger context data: the stack of running
 * DebugFrames, the stepping state and the last exception that paused it.
 */
public final class DebugContextData {
    private final ObjArray frameStack = new ObjArray();
    private boolean stepping;
    // -1 steps into any frame; otherwise stepping pauses only at this frame count or below.
    private int stepDepth = -1;
    // True when evaluations may run on the calling thread instead of the paused one.
    private boolean evaluable;
    private Throwable exception;

    public static DebugContextData forContext(Context cx) {
        return (DebugContextData) cx.getDebuggerContextData();
    }

    public int getFrameCount() {
        return frameStack.size();
    }

    public int getDepth() {
        return frameStack.size();
    }

    /** Frame 0 is the innermost (most recently entered) frame. */
    public DebugFrame getFrame(int frameNumber) {
        int index = frameStack.size() - frameNumber - 1;
        return (DebugFrame) frameStack.get(index);
    }

    /** The innermost frame, or null when no frame runs. */
    public DebugFrame getFrame() {
        return frameStack.size() == 0 ? null : (DebugFrame) frameStack.peek();
    }

    public void pushFrame(DebugFrame frame) {
        frameStack.push(frame);
    }

    public void popFrame() {
        frameStack.pop();
    }

    public boolean isStepping() {
        return stepping;
    }

    public void setStepping(boolean stepping) {
        this.stepping = stepping;
    }

    public int getStepDepth() {
        return stepDepth;
    }

    public void setStepDepth(int stepDepth) {
        this.stepDepth = stepDepth;
    }

    public boolean isEvaluable() {
        return evaluable;
    }

    public void setEvaluable(boolean evaluable) {
        this.evaluable = evaluable;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
