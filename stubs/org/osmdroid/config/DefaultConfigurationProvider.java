// Stand-in for org.osmdroid.config.DefaultConfigurationProvider (osmdroid map library): the settings kept in
// memory.
package org.osmdroid.config;

import java.io.File;

public class DefaultConfigurationProvider implements IConfigurationProvider {

    private File mBasePath;
    private File mTileCache;
    private String mUserAgentValue = "osmdroid";

    @Override
    public void setOsmdroidBasePath(File path) {
        mBasePath = path;
    }

    /**
     * Gives null until set, whereas osmdroid defaults to a "tiles" folder under the base path.
     */
    @Override
    public File getOsmdroidTileCache() {
        return mTileCache;
    }

    @Override
    public void setOsmdroidTileCache(File path) {
        mTileCache = path;
    }

    @Override
    public String getUserAgentValue() {
        return mUserAgentValue;
    }

    @Override
    public void setUserAgentValue(String userAgentValue) {
        mUserAgentValue = userAgentValue;
    }
}
