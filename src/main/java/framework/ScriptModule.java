package framework;

import vbs.runtime.RendererOwner;

/**
 * A compiled script as the debugger shows it: whether it compiled completely, its source text and
 * the block that holds its entries.
 */
public interface ScriptModule {
    boolean isComplete();

    String getSource();

    RendererOwner getOwner();
}
