// Stand-in for the sign-in library's client authentication with a client secret.
package oauth;

public class ClientSecretAuth implements ClientAuth {
    public final String clientSecret;

    public ClientSecretAuth(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
