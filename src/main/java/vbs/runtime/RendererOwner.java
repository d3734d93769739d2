package vbs.runtime;

import activitysupport.ItemList;

/**
 * A script block (a loop or a function body) that holds statements; a statement keeps the block
 * it belongs to as its owner. The debugger lists the block's entries and the variables it
 * declares (Dim) by name.
 */
public interface RendererOwner {
    ItemList getItems();

    /**
     * The name of the entry at the index: a function's name, else the statement's label.
     */
    String getEntry(int index);

    ItemList getVariables();

    String getVariableName(int index);
}
