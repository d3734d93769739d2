package vbs.runtime;

/**
 * A script block (a loop or a function body) that holds statements; a statement keeps the block
 * it belongs to as its owner.
 */
public interface RendererOwner {
}
