// Stand-in for org.osmdroid.config.IConfigurationProvider (osmdroid map library): where the map library
// keeps its files and how it names itself to tile servers.
package org.osmdroid.config;

import java.io.File;

public interface IConfigurationProvider {

    void setOsmdroidBasePath(File path);

    File getOsmdroidTileCache();

    void setOsmdroidTileCache(File path);

    String getUserAgentValue();

    void setUserAgentValue(String userAgentValue);
}
