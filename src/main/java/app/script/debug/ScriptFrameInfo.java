/*
 * Read-only view of a script frame: its place in the frame tree, its kind, its lines and its
 * names.
 */
package app.script.debug;

public interface ScriptFrameInfo {

    ScriptFrameInfo getParent();

    ScriptFrameInfo getChild(int index);

    boolean isTopLevel();

    boolean isFunction();

    int getLineNumber();

    int[] getLineNumbers();

    String getFunctionName();

    String getSourceName();
}
