package vbs.runtime;

/**
 * A Function or Sub declared in a compiled script, as the runtime looks it up by name.
 */
public interface FunctionSymbol {
    String getName();

    RendererOwner getOwner();

    void setOwner(RendererOwner owner);
}
