// Stand-in for the sign-in library's description of a browser app: package, version and
// signature hashes.
package oauth;

import java.util.Set;

public class BrowserInfo {
    public final String packageName;
    public final String version;
    public final Set<String> signatureHashes;

    public BrowserInfo(String packageName, String version, Set<String> signatureHashes) {
        this.packageName = packageName;
        this.version = version;
        this.signatureHashes = signatureHashes;
    }
}
