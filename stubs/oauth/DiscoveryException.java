// Stand-in for the sign-in library's error for an OpenID discovery document that lacks a required field.
package oauth;

public class DiscoveryException extends Exception {
    public DiscoveryException(String missingField) {
        super("Missing mandatory configuration field: " + missingField);
    }
}
