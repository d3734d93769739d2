package extensions;

/**
 * An extension that the host attaches to an application (XoneApplication.extension), known by
 * its name.
 */
public class Extension {
    private final String name;

    public Extension(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
