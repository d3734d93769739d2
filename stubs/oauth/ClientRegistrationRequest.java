// Stand-in for the sign-in library's dynamic client registration request.
package oauth;

import android.net.Uri;

import java.util.List;

public class ClientRegistrationRequest {
    public final ServiceConfiguration configuration;
    public final List<Uri> redirectUris;

    private ClientRegistrationRequest(ServiceConfiguration configuration, List<Uri> redirectUris) {
        this.configuration = configuration;
        this.redirectUris = redirectUris;
    }

    public static class Builder {
        private final ServiceConfiguration configuration;
        private final List<Uri> redirectUris;

        public Builder(ServiceConfiguration configuration, List<Uri> redirectUris) {
            this.configuration = configuration;
            this.redirectUris = redirectUris;
        }

        /**
         * No check here that the redirect list is non-empty, unlike the library's builder.
         */
        public ClientRegistrationRequest build() {
            return new ClientRegistrationRequest(configuration, redirectUris);
        }
    }
}
