// Stand-in for org.osmdroid.config.Configuration (osmdroid map library): the library's shared settings.
package org.osmdroid.config;

public final class Configuration {

    private static IConfigurationProvider sInstance;

    private Configuration() {
    }

    public static synchronized IConfigurationProvider getInstance() {
        if (sInstance == null) {
            sInstance = new DefaultConfigurationProvider();
        }
        return sInstance;
    }
}
