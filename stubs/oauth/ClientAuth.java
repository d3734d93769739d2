// Stand-in for the sign-in library's client authentication of token requests.
package oauth;

public interface ClientAuth {
}
