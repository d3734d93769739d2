/*
 * An immutable FileAction that carries only a name string, which may be null.
 */
package app.files;

public final class NameValue implements FileAction {
    public final String name;

    public NameValue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
