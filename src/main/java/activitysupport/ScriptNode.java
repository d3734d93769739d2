package activitysupport;

import vbs.runtime.ScriptElement;

/**
 * A statement of a compiled script. It remembers the path of the file it was compiled from, so
 * that errors and the debugger can name the source.
 */
public abstract class ScriptNode extends AbstractRenderer implements ScriptElement {
    public String sourcePath;

    public ScriptNode(int priority) {
        super(priority);
    }

    @Override
    public String getSourcePath() {
        return sourcePath;
    }

    @Override
    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }
}
