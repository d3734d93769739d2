/*
 * Holds the OAuth2 token, authorize and redirect URIs, each parsed once when the class loads; the
 * redirect uses a custom scheme instead of https.
 */
package app.settings;

import android.net.Uri;

//	============ Endpoints OAuth2 de autenticación ===========
public abstract class AuthEndpoints
{
	public static final Uri tokenUri = Uri.parse("https://identity.example/IDS/connect/token");
	public static final Uri authorizeUri = Uri.parse("https://identity.example/IDS/connect/authorize");
	public static final Uri redirectUri = Uri.parse("com.pelvera.oauth2:/oauth2redirect");
}
