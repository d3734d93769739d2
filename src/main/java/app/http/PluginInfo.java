package app.http;

/**
 * A plugin that an installed package declares: the package, the alias scripts use and the class
 * that implements it.
 */
public final class PluginInfo {
    public final String packageName;
    public final String alias;
    public final String className;

    public PluginInfo(String packageName, String alias, String className) {
        this.packageName = packageName;
        this.alias = alias;
        this.className = className;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAlias() {
        return alias;
    }

    public String getClassName() {
        return className;
    }
}
