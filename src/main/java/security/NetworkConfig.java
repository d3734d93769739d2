/*
 * allowCleartext stays null until set, and getPolicy reads null as no opinion, so only an explicit
 * false forbids cleartext.
 */
package security;

/** One network element of a security config file. */
public class NetworkConfig {
    private Boolean allowCleartext;
    private SslConfig sslConfig;

    public Boolean getAllowCleartext() {
        return allowCleartext;
    }

    public void setAllowCleartext(boolean allowCleartext) {
        this.allowCleartext = allowCleartext;
    }

    public SslConfig getSslConfig() {
        return sslConfig;
    }

    public void setSslConfig(SslConfig sslConfig) {
        this.sslConfig = sslConfig;
    }
}
