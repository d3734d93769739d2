/*
 * Base for renderers that hold a priority through PrioritizedItem and an optional RendererOwner;
 * subclasses do the drawing in render, which receives a ScriptRuntime2.
 */
package activitysupport;

import vbs.runtime.RendererOwner;

public abstract class AbstractRenderer extends PrioritizedItem implements ExecutionFrame {
    public boolean owned;
    public RendererOwner owner;

    public AbstractRenderer(int priority) {
        super(priority);
    }

    public boolean isOwned() {
        return this.owned;
    }

    /**
     * Returns null until setOwner is given a non-null owner, and again after setOwner(null), even
     * though isOwned stays true then.
     */
    public RendererOwner getOwner() {
        return this.owner;
    }

    public void setOwner(RendererOwner owner) {
        this.owner = owner;
        // Once an owner has been assigned the renderer stays marked as owned
        if (owner != null) {
            this.owned = true;
        }

    }

    public abstract void render(ScriptRuntime2 scriptRuntime2);
}
