package vbs.runtime;

/**
 * A top-level element of a compiled script, which records the path of the file it came from.
 */
public interface ScriptElement {
    String getSourcePath();

    void setSourcePath(String sourcePath);
}
