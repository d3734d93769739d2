package app.files;

/**
 * The file broker of an application (license.ini keys brokerkey, brokerurl, brokerfileurl,
 * brokerremoteurl, brokertkey): a non-empty key sends file transfers through the broker.
 */
public final class ServerSettings {
    public final String key;
    public final String mappedUrl;
    public final String mappedFileUrl;
    public final String remoteUrl;
    public final String tkey;

    public ServerSettings(String key, String mappedUrl, String mappedFileUrl, String remoteUrl, String tkey) {
        this.key = key;
        this.mappedUrl = mappedUrl;
        this.mappedFileUrl = mappedFileUrl;
        this.remoteUrl = remoteUrl;
        this.tkey = tkey;
    }

    public String getKey() {
        return key;
    }

    public String getMappedUrl() {
        return mappedUrl;
    }

    public String getMappedFileUrl() {
        return mappedFileUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getTkey() {
        return tkey;
    }
}
