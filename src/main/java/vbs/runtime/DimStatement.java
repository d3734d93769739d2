package vbs.runtime;

import activitysupport.ScriptNode;
import activitysupport.ScriptRuntime2;

/**
 * "Dim name" or "Dim name(upper bounds)": declares the variable in the running scope, an array
 * when dimensions (element counts, one more than each upper bound) are given.
 */
public class DimStatement extends ScriptNode {
    public final String name;
    public final int[] dimensions;

    public DimStatement(String name, int[] dimensions, int priority) {
        super(priority);
        this.name = name;
        this.dimensions = dimensions;
    }

    public String getName() {
        return name;
    }

    @Override
    public void render(ScriptRuntime2 scriptRuntime) {
        scriptRuntime.setAttributes(name, dimensions);
    }
}
