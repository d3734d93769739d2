// Stand-in for the sign-in library's token requests without client authentication.
package oauth;

public final class NoClientAuth implements ClientAuth {
    public static final NoClientAuth INSTANCE = new NoClientAuth();

    private NoClientAuth() {
    }
}
