// Stand-in for the sign-in library's authorization request: the provider's authorization URL
// with the client, response type, redirect and the optional scope, response mode and prompt.
package oauth;

import android.net.Uri;

public class AuthRequest {
    public final ServiceConfiguration configuration;
    public final String clientId;
    public final String responseType;
    public final Uri redirectUri;
    public final String scope;
    public final String responseMode;
    public final String prompt;
    public final boolean noHistory;

    private AuthRequest(Builder builder) {
        this.configuration = builder.configuration;
        this.clientId = builder.clientId;
        this.responseType = builder.responseType;
        this.redirectUri = builder.redirectUri;
        this.scope = builder.scope;
        this.responseMode = builder.responseMode;
        this.prompt = builder.prompt;
        this.noHistory = builder.noHistory;
    }

    /**
     * Unlike the library's request, which by default adds state, nonce and PKCE code-challenge
     * parameters, this URI carries only the client, response type and redirect, plus whichever
     * optional values were set.
     */
    public Uri toUri() {
        final Uri.Builder uri = configuration.authorizationEndpoint.buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("redirect_uri", String.valueOf(redirectUri));
        if (scope != null) {
            uri.appendQueryParameter("scope", scope);
        }
        if (responseMode != null) {
            uri.appendQueryParameter("response_mode", responseMode);
        }
        if (prompt != null) {
            uri.appendQueryParameter("prompt", prompt);
        }
        return uri.build();
    }

    public static class Builder {
        private final ServiceConfiguration configuration;
        private final String clientId;
        private final String responseType;
        private final Uri redirectUri;
        private String scope;
        private String responseMode;
        private String prompt;
        private boolean noHistory;

        /**
         * Arguments go unchecked here, while the library's builder rejects an empty client id or a
         * null redirect.
         */
        public Builder(ServiceConfiguration configuration, String clientId, String responseType, Uri redirectUri) {
            this.configuration = configuration;
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder setResponseMode(String responseMode) {
            this.responseMode = responseMode;
            return this;
        }

        public Builder setPrompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder setNoHistory(boolean noHistory) {
            this.noHistory = noHistory;
            return this;
        }

        public AuthRequest build() {
            return new AuthRequest(this);
        }
    }
}
