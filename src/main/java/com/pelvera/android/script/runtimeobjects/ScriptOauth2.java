/*
 * Exposes OAuth2 and OpenID Connect sign-in to Rhino scripts. A script first calls withOptions to
 * store endpoints and client settings, then authenticate builds an authorization intent and
 * launches it through the app's activity launcher. The result comes back in onActivityResult. That
 * method dispatches on the response's id_token, code or access_token field; a code is exchanged
 * for tokens asynchronously. Every outcome reaches the script's onSuccess or onError callback
 * through ScriptCallTask. Per-client SharedPreferences hold the raw id token and a logout-pending
 * flag, which tie logout to the next authenticate.
 */
package com.pelvera.android.script.runtimeobjects;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import intents.IntentExtras;
import util.JsonUtils;
import util.JwtDecoder;
import utils.StringUtils;

import errors.ExceptionWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import activitysupport.ActivityLauncher;
import activitysupport.ActivityResultListener;
import activitysupport.AppContext;
import activitysupport.ErrorReporter;
import activitysupport.ExecutionContext;
import activitysupport.ScreenController;
import activitysupport.NamedNode;

import oauth.AuthRequest;
import oauth.BrowserFinder;
import oauth.BrowserInfo;
import oauth.BrowserMatchers;
import oauth.ClientAuth;
import oauth.ClientRegistrationRequest;
import oauth.ClientSecretAuth;
import oauth.DiscoveryDocument;
import oauth.DiscoveryException;
import oauth.NoClientAuth;
import oauth.OAuthService;
import oauth.ServiceConfiguration;

import app.callbacks.ScriptCallTask;

import app.http.HttpClient;
import app.http.HttpRequest;

/**
 * Works three ways: as a Rhino function whose call yields a fresh instance, as the runtime object
 * named Oauth2, and as the listener for the authorization activity's result.
 */
@Keep
@ScriptAllowed
public final class ScriptOauth2
        extends BaseFunction
        implements IRuntimeObject,
        ActivityResultListener
{
    /**
     * Returned by getRequestCode so the launcher can route the authorization activity's result
     * back to onActivityResult.
     */
    private static final int REQUEST_CODE_AUTHENTICATE = 0x13e8;
    /**
     * Application context, used for SharedPreferences, browser lookup and reaching the AppContext.
     */
    private final Context context;
    /**
     * Read only by verifyJwt, to resolve the app path holding public key files.
     */
    private final IXoneApp appData;
    /**
     * Builds the authorization intent and runs token and registration requests, reporting back
     * through the lambdas passed to it.
     */
    private final OAuthService authService;
    /**
     * Required by authenticate; register also uses it as the only return URI.
     */
    private Uri redirectUri;
    /**
     * Null means unknown; logout and register run discovery when their endpoint is still null.
     */
    private Uri endSessionUri;
    private Uri oauthUri;
    private Uri tokenUri;
    private Uri registrationUri;
    /**
     * Base for discovery; retrieveConfiguration appends the well-known path to it.
     */
    private Uri authorityUri;

    /**
     * Also names the SharedPreferences file holding this client's id token and logout flag.
     */
    private String sClientId;
    /**
     * When non-empty, token requests authenticate with this secret; otherwise no client
     * authentication is sent.
     */
    private String sClientSecret;

    private String sScope;
    private String sResponseType;
    private String sResponseMode;
    /**
     * Built from an authorization code response and kept so requestToken can repeat the exchange;
     * null until a code arrives.
     */
    private TokenRequest tokenExchangeRequest;
    /**
     * Script "self" captured by authenticate or register and handed to each callback task.
     */
    private IXoneObject selfObject;

    /**
     * Both callbacks are overwritten by every authenticate or register call, so a later call
     * replaces the callbacks of an earlier pending one.
     */
    private Object jsOnSuccess;
    private Object jsOnError;

    /**
     * Hands the new instance to XOneJavascript.addFunctions.
     */
    public ScriptOauth2(Context context, IXoneApp appData) {
        this.context = context.getApplicationContext();
        this.appData = appData;
        this.authService = new OAuthService(this.context);

        XOneJavascript.addFunctions(this);
    }

    /**
     * Starts interactive sign-in and returns this for chaining; results arrive later in
     * onActivityResult. Client ID, response type and redirect URI come from an earlier withOptions
     * call, so calling authenticate first fails the client ID check. If no launcher is available,
     * nothing is launched and neither callback ever runs.
     */
    @ScriptAllowed
    @Keep
    public final ScriptOauth2 authenticate(Object... args) {
        final String sProcName = "Authenticate";

        Utils.checkArgsNotNull(sProcName, args);
        Utils.checkArgCount(sProcName, args, 1);

        NativeObject parms = (NativeObject) args[0];

        jsOnSuccess = ScriptObjectUtils.getValue(parms, "onSuccess", null);
        jsOnError = ScriptObjectUtils.getValue(parms, "onError", null);

        boolean bNoHistory = ScriptObjectUtils.getBoolean(parms, "noHistory", false);

        if (jsOnSuccess == null) {
            throw new IllegalArgumentException(sProcName + "(): Missing onSuccess callback");
        }

        if (jsOnError == null) {
            throw new IllegalArgumentException(sProcName + "(): Missing onError callback");
        }

        if (TextUtils.isEmpty(sClientId)) {
            throw new IllegalArgumentException(sProcName + "(): Client ID must not be empty");
        }

        if (TextUtils.isEmpty(sResponseType)) {
            throw new IllegalArgumentException(sProcName + "(): Response type must not be empty");
        }

        if (redirectUri == null) {
            throw new IllegalArgumentException(sProcName + "(): Redirect URI must not be empty");
        }

        selfObject = getSelfObject();

        // Discovery runs when either endpoint is missing and replaces all four endpoints,
        // including any set explicitly in withOptions.
        if (oauthUri == null || tokenUri == null) {
            retrieveConfiguration();
        }

        final ServiceConfiguration authEndpoints = new ServiceConfiguration(oauthUri, tokenUri);
        final AuthRequest.Builder authBuilder = new AuthRequest.Builder(authEndpoints, sClientId, sResponseType, redirectUri);

        authBuilder.setScope(sScope);

        if (!TextUtils.isEmpty(sResponseMode)) {
            authBuilder.setResponseMode(sResponseMode);
        }

        // The flag is set after a successful logout; prompt "login" asks the provider for fresh
        // credentials instead of reusing its session.
        if (getPendingLogout(sClientId)) {
            authBuilder.setPrompt("login");
        }

        authBuilder.setNoHistory(bNoHistory);

        final AuthRequest authRequest = authBuilder.build();
        final Intent authIntent = authService.createAuthorizationIntent(authRequest);

        // The launcher is the app's fragment manager cast to ActivityLauncher.
        ActivityLauncher activityLauncher = getLastEditView();

        if (activityLauncher == null) {
            return this;
        }

        // The listener is registered before launching so the result, tagged with getRequestCode,
        // can reach onActivityResult.
        activityLauncher.addActivityResultListener(this);
        activityLauncher.startActivityForResult(authIntent, getRequestCode());

        return this;
    }

    /**
     * Fetches a discovery document from the given URI and blocks on the future until it arrives.
     * Returns the parsed configuration as a script object and leaves this object's endpoints
     * unchanged. Failures surface as runtime exceptions through ExceptionWrapper.
     */
    @ScriptAllowed
    @Keep
    public final NativeObject fetchConfiguration(Object... args) {
        final String sProcName = "FetchConfiguration";

        Utils.checkArgsNotNull(sProcName, args);
        Utils.checkArgCount(sProcName, args, 1);

        String sUri = StringUtils.getString(args, 0, null);

        if (TextUtils.isEmpty(sUri)) {
            throw new IllegalArgumentException(sProcName + "(): Empty uri argument");
        }

        Uri uri = Uri.parse(sUri);

        Future<ServiceConfiguration> future = ServiceConfiguration.fetch(uri);

        try {
            return ScriptConverters.jsonToScriptObject(future.get().toJson());
        } catch (ExecutionException e) {
            throw ExceptionWrapper.unwrap(e);
        } catch (InterruptedException e) {
            throw ExceptionWrapper.toRuntimeException(e);
        }
    }

    // Discovers the endpoints from the authority's OpenID configuration document
    private void retrieveConfiguration() {
        // Precondition: withOptions must have set an authority.
        if (authorityUri == null) {
            throw new NullPointerException("Cannot retrieve OpenId configuration, authority uri is empty");
        }

        // Example: an authority path of /realm becomes /realm/.well-known/openid-configuration.
        Uri wellKnownUri = authorityUri.buildUpon().appendPath(".well-known").appendPath("openid-configuration").build();

        // Blocks the calling thread on future.get until the document is downloaded.
        Future<JSONObject> future = HttpClient.getInstance().getJson(new HttpRequest(wellKnownUri));

        try {
            JSONObject json = future.get();
            DiscoveryDocument docJson = new DiscoveryDocument(json);
            ServiceConfiguration doc = new ServiceConfiguration(docJson);

            // All four fields are replaced, with null for any endpoint the document lacks; logout
            // and register therefore recheck their endpoint after this call.
            oauthUri = doc.authorizationEndpoint;
            tokenUri = doc.tokenEndpoint;
            registrationUri = doc.registrationEndpoint;
            endSessionUri = doc.endSessionEndpoint;
        } catch (JSONException | DiscoveryException | ExecutionException | InterruptedException e) {
            throw ExceptionWrapper.toRuntimeException(e);
        }
    }

    /**
     * True for a null array or when every element is null. For example, (null, null, uri, null)
     * gives false.
     */
    private static boolean areAllUrisEmpty(Uri... uris) {
        if (uris == null) {
            return true;
        }

        for (Uri uri : uris) {
            if (uri != null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Merges script options into this object and returns this. Endpoints are replaced only by
     * non-empty values, so they persist across calls. Redirect URI, client ID, secret, scope,
     * response type and response mode are replaced on every call, and become null when absent.
     */
    @ScriptAllowed
    public final ScriptOauth2 withOptions(Object... args) {
        final String sProcName = "WithOptions";

        Utils.checkArgsNotNull(sProcName, args);
        Utils.checkArgCount(sProcName, args, 1);

        NativeObject parms = (NativeObject) args[0];

        String sAuthorityUri = ScriptObjectUtils.getString(parms, "authority", null);

        String sOAuthUri = ScriptObjectUtils.getString(parms, "oauthUri", null);
        String sTokenUri = ScriptObjectUtils.getString(parms, "tokenUri", null);
        String sRegistrationUri = ScriptObjectUtils.getString(parms, "registrationUri", null);
        String sEndSessionUri = ScriptObjectUtils.getString(parms, "endSessionUri", null);

        if (!TextUtils.isEmpty(sAuthorityUri)) {
            authorityUri = Uri.parse(sAuthorityUri);
        }

        if (!TextUtils.isEmpty(sOAuthUri)) {
            oauthUri = Uri.parse(sOAuthUri);
        }

        if (!TextUtils.isEmpty(sTokenUri)) {
            tokenUri = Uri.parse(sTokenUri);
        }

        if (!TextUtils.isEmpty(sRegistrationUri)) {
            registrationUri = Uri.parse(sRegistrationUri);
        }

        if (!TextUtils.isEmpty(sEndSessionUri)) {
            endSessionUri = Uri.parse(sEndSessionUri);
        }

        // Discovery runs here only when no endpoint is known at all. Example: giving just oauthUri
        // skips discovery, and authenticate later discovers because tokenUri is still null.
        if (areAllUrisEmpty(oauthUri, tokenUri, registrationUri, endSessionUri)) {
            if (authorityUri == null) {
                throw new IllegalArgumentException(sProcName + "(): Missing authority url for discovery, or no token and oauth url was specified");
            }

            retrieveConfiguration();
        }

        String sRedirectUri = ScriptObjectUtils.getString(parms, "redirectUri", null);

        redirectUri = sRedirectUri != null ? Uri.parse(sRedirectUri) : null;

        sClientId = ScriptObjectUtils.getString(parms, "clientId", null);

        if (TextUtils.isEmpty(sClientId)) {
            // Also accept the alternative spelling of the key
            sClientId = ScriptObjectUtils.getString(parms, "clientID", null);
        }

        sClientSecret = ScriptObjectUtils.getString(parms, "clientSecret", null);

        sScope = ScriptObjectUtils.getString(parms, "scope", null);
        sResponseType = ScriptObjectUtils.getString(parms, "responseType", null);
        sResponseMode = ScriptObjectUtils.getString(parms, "responseMode", null);

        return this;
    }

    @ScriptAllowed
    @Keep
    public final String logout(Object... args) {
        final String sProcName = "Logout";

        Utils.checkArgsNotNull(sProcName, args);
        Utils.checkArgCount(sProcName, args, 1);

        Object jsCallback = args[0];

        HttpClient httpClient = HttpClient.getInstance();

        String sIdToken = getIdToken(sClientId);

        if (TextUtils.isEmpty(sIdToken)) {
            return "";
        }

        if (endSessionUri == null) {
            retrieveConfiguration();

            if (endSessionUri == null) {
                throw new IllegalStateException(sProcName + "(): End session endpoint not found");
            }
        }

        Uri uri = endSessionUri.buildUpon().appendQueryParameter("id_token_hint", sIdToken).build();

        Future<String> future = httpClient.getString(new HttpRequest(uri), null);

        try {
            String response = future.get();

            // Set only after the request succeeds; the next authenticate then forces a login
            // prompt, and the flag is cleared on the next id token completion.
            setPendingLogout(sClientId, true);

            if (jsCallback != null) {
                invokeCallback(jsCallback, response);
            }

            return response;
        } catch (ExecutionException | InterruptedException e) {
            throw ExceptionWrapper.toRuntimeException(e);
        }
    }

    /**
     * Repeats the token exchange from the last code response, ignoring its arguments; the outcome
     * arrives in onTokenRequestCompleted.
     */
    @ScriptAllowed
    @Keep
    public final ScriptOauth2 requestToken(Object... args) {
        final String sProcName = "RequestToken";

        if (tokenExchangeRequest == null) {
            throw new IllegalArgumentException(sProcName + "(): Not yet authenticated");
        }

        requestTokenInternal();

        return this;
    }

    /**
     * Runs dynamic client registration asynchronously, with redirectUri as the single return URI.
     * Both callbacks are required. The registration endpoint is discovered when unset, and the
     * result is delivered to onRegistrationRequestCompleted.
     */
    @ScriptAllowed
    @Keep
    public final ScriptOauth2 register(Object... args) {
        final String sProcName = "Register";

        Utils.checkArgsNotNull(sProcName, args);
        Utils.checkArgCount(sProcName, args, 1);

        NativeObject parms = (NativeObject) args[0];

        jsOnSuccess = ScriptObjectUtils.getValue(parms, "onSuccess", null);
        jsOnError = ScriptObjectUtils.getValue(parms, "onError", null);

        if (jsOnSuccess == null) {
            throw new IllegalArgumentException(sProcName + "(): Missing onSuccess callback");
        }

        if (jsOnError == null) {
            throw new IllegalArgumentException(sProcName + "(): Missing onError callback");
        }

        selfObject = getSelfObject();

        if (registrationUri == null) {
            retrieveConfiguration();

            if (registrationUri == null) {
                throw new IllegalStateException(sProcName + "(): Registration endpoint not found");
            }
        }

        ServiceConfiguration authEndpoints = new ServiceConfiguration(oauthUri, tokenUri, registrationUri);

        List<Uri> returnUris = new ArrayList<>();

        returnUris.add(redirectUri);

        ClientRegistrationRequest request = new ClientRegistrationRequest.Builder(authEndpoints, returnUris).build();

        authService.performRegistrationRequest(request, (regResponse, ex) -> onRegistrationRequestCompleted(regResponse, ex));

        return this;
    }

    /**
     * Shared by requestToken and completeCodeRequest; picks client authentication from the secret
     * and reports to onTokenRequestCompleted.
     */
    private void requestTokenInternal() {
        ClientAuth clientAuth;

        clientAuth = !TextUtils.isEmpty(sClientSecret) ? new ClientSecretAuth(sClientSecret) : NoClientAuth.INSTANCE;

        authService.performTokenRequest(tokenExchangeRequest, clientAuth, (authorizationResponse, ex) -> onTokenRequestCompleted(authorizationResponse, ex));
    }

    @ScriptAllowed
    @Keep
    public final NativeObject parseJwt(Object... args) {
        final String sProcName = "ParseJwt";

        Utils.checkArgsNotNull(sProcName, args);
        Utils.checkArgCount(sProcName, args, 1);

        String sToken = StringUtils.valueOf(args[0], null);

        if (TextUtils.isEmpty(sToken)) {
            throw new IllegalArgumentException(sProcName + "(): Empty token parameter");
        }

        JwtDecoder decoder = new JwtDecoder(sToken);

        return ScriptConverters.jsonToScriptObject(decoder.toJson());
    }

    @ScriptAllowed
    @Keep
    public final boolean verifyJwt(Object... args) {
        final String sProcName = "VerifyJwt";

        Utils.checkArgsNotNull(sProcName, args);
        Utils.checkArgCount(sProcName, args, 1);

        NativeObject parms = (NativeObject) args[0];

        String sToken = ScriptObjectUtils.getString(parms, "token", null);

        String sKey = ScriptObjectUtils.getString(parms, "key", null);
        String sPublicKey = ScriptObjectUtils.getString(parms, "publicKey", null);

        if (TextUtils.isEmpty(sToken)) {
            throw new IllegalArgumentException(sProcName + "(): Empty token parameter");
        }

        if (TextUtils.isEmpty(sKey) && TextUtils.isEmpty(sPublicKey)) {
            throw new IllegalArgumentException(sProcName + "(): No key or publicKey parameter specified");
        }

        if (!TextUtils.isEmpty(sKey) && !TextUtils.isEmpty(sPublicKey)) {
            throw new IllegalArgumentException(sProcName + "(): Only one key or publicKey argument must be specified");
        }

        JwtDecoder decoder = new JwtDecoder(sToken);

        if (!TextUtils.isEmpty(sKey)) {
            return decoder.verifyWithKey(sKey);
        } else {
            String sAppPath = appData.getAppPath();

            return decoder.verifyWithPublicKey(new File(sAppPath, "files/" + sPublicKey));
        }
    }

    @ScriptAllowed
    @Keep
    public final boolean isBrowserPresent() {
        return BrowserFinder.findBrowser(context, BrowserMatchers.DEFAULT.getMatcher()) != null;
    }

    @ScriptAllowed
    @Keep
    public final NativeObject getBrowserInfo() {
        BrowserInfo customBrowser = BrowserFinder.findBrowser(context, BrowserMatchers.DEFAULT.getMatcher());

        if (customBrowser == null) {
            return null;
        }

        NativeObject objInfo = new NativeObject();

        ScriptObjectUtils.putString(objInfo, "packageName", customBrowser.packageName);
        ScriptObjectUtils.putString(objInfo, "version", customBrowser.version);
        ScriptObjectUtils.putArray(objInfo, "signatureHashes", ScriptConverters.toScriptArray(customBrowser.signatureHashes));

        return objInfo;
    }

    @Override
    @ScriptAllowed
    @Keep
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Oauth2 script object.\n");

        if (authorityUri != null) {
            sb.append("Authority URI: ").append(authorityUri.toString()).append('\n');
        }

        if (oauthUri != null) {
            sb.append("Oauth URI: ").append(oauthUri.toString()).append('\n');
        }

        if (tokenUri != null) {
            sb.append("Token URI: ").append(tokenUri.toString()).append('\n');
        }

        if (registrationUri != null) {
            sb.append("Registration URI: ").append(registrationUri.toString()).append('\n');
        }

        if (endSessionUri != null) {
            sb.append("End session URI: ").append(endSessionUri.toString()).append('\n');
        }

        if (redirectUri != null) {
            sb.append("Redirect URI: ").append(redirectUri.toString()).append('\n');
        }

        if (!TextUtils.isEmpty(sClientId)) {
            sb.append("Client ID: ").append(sClientId).append('\n');
        }

        if (!TextUtils.isEmpty(sClientSecret)) {
            sb.append("Client secret: ").append(sClientSecret).append('\n');
        }

        if (!TextUtils.isEmpty(sScope)) {
            sb.append("Scope: ").append(sScope).append('\n');
        }

        if (!TextUtils.isEmpty(sResponseType)) {
            sb.append("Response type: ").append(sResponseType).append('\n');
        }

        if (!TextUtils.isEmpty(sResponseMode)) {
            sb.append("Response mode: ").append(sResponseMode);
        }

        return sb.toString();
    }

    /**
     * Handles the asynchronous token exchange result. An exception reaches onError with its
     * message. A null response without an exception is only logged, so no callback runs. An id
     * token takes precedence and is decoded; failing that, an access token passes the whole token
     * response on. Exceptions raised while completing go to handleError, not onError.
     */
    private void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse, @Nullable net.openid.appauth.AuthorizationException ex) {
        if (ex != null) {
            ex.printStackTrace();

            String sMessage = ex.getMessage();

            if (jsOnError != null) {
                invokeCallback(jsOnError, sMessage);
            }

            return;
        }

        if (tokenResponse == null) {
            Utils.logMessage("XOneAndroidFramework", "onTokenRequestCompleted(): Error, no authException or response received. Cancelling");

            return;
        }

        try {
            String sIdToken = tokenResponse.idToken;

            if (!TextUtils.isEmpty(sIdToken)) {
                completeIdTokenRequest(sIdToken);

                return;
            }

            String sAccessToken = tokenResponse.accessToken;

            if (!TextUtils.isEmpty(sAccessToken)) {
                completeIdTokenRequest(tokenResponse);

                return;
            }

            Utils.logMessage("XOneAndroidFramework", "onTokenRequestCompleted(): Error, empty id token or access token. Cancelling");
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Reads a provider error from additional_parameters.error in the authorization response;
     * returns null when either is absent or the text is empty.
     */
    private static Exception getAdditionalErrors(JSONObject response) {
        JSONObject errors = JsonUtils.getObject(response, "additional_parameters", null);

        if (errors == null) {
            return null;
        }

        String sError = JsonUtils.getString(errors, "error", null);

        if (TextUtils.isEmpty(sError)) {
            return null;
        }

        return new IllegalArgumentException(sError);
    }

    /**
     * On success, onSuccess receives the registration response as a string, not an object; a null
     * response with no exception ends silently.
     */
    private void onRegistrationRequestCompleted(@Nullable net.openid.appauth.RegistrationResponse response, @Nullable net.openid.appauth.AuthorizationException ex) {
        String sMessage;

        if (ex != null) {
            sMessage = ex.getMessage();

            if (jsOnError != null) {
                invokeCallback(jsOnError, sMessage);
            }

            return;
        }

        if (response == null) {
            return;
        }

        sMessage = response.toString();

        if (jsOnSuccess != null) {
            invokeCallback(jsOnSuccess, sMessage);
        }
    }

    @Override
    public final void onActivityResult(final int nResultCode, @Nullable Intent data) {
        if (data == null) {
            return;
        }

        try {
            Exception ex = net.openid.appauth.AuthorizationException.fromIntent(data);
            String sJsonResponse = IntentExtras.getStringExtra(data, "net.openid.appauth.AuthorizationResponse", null);

            JSONObject jsonResponse = JsonUtils.parse(sJsonResponse);

            if (ex == null && jsonResponse != null) {
                ex = getAdditionalErrors(jsonResponse);
            }

            switch (nResultCode) {
                case Activity.RESULT_OK: {
                    if (jsonResponse == null) {
                        throw new IllegalStateException("Empty json response");
                    }

                    doCompleted(jsonResponse);

                    return;
                }

                case Activity.RESULT_CANCELED: {
                    doCancelled(ex);

                    return;
                }

                default: {
                    Utils.logMessage("XOneAndroidFramework", "Unknown result code: " + nResultCode);
                }
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * A cancellation without an exception still reaches onError, with an empty message.
     */
    private void doCancelled(Exception ex) {
        String sMessage;

        sMessage = ex != null ? ex.getMessage() : "";

        if (jsOnError != null) {
            invokeCallback(jsOnError, sMessage);
        }
    }

    /**
     * Checks fields in a fixed order: id_token, then code, then access_token. Example: a response
     * carrying both code and id_token takes the id token path, and the code is never exchanged.
     */
    private void doCompleted(JSONObject jResponse) {
        String sIdToken = JsonUtils.getString(jResponse, "id_token", null);

        if (!TextUtils.isEmpty(sIdToken)) {
            completeIdTokenRequest(sIdToken);

            return;
        }

        String sAuthorizationCode = JsonUtils.getString(jResponse, "code", null);

        if (!TextUtils.isEmpty(sAuthorizationCode)) {
            completeCodeRequest(jResponse);

            return;
        }

        String sAccessToken = JsonUtils.getString(jResponse, "access_token", null);

        if (!TextUtils.isEmpty(sAccessToken)) {
            completeAccessTokenRequest(jResponse);

            return;
        }

        throw new IllegalStateException("Unknown response received");
    }

    /**
     * Stores the exchange request for later requestToken calls before starting the exchange; its
     * outcome reaches onTokenRequestCompleted.
     */
    private void completeCodeRequest(JSONObject jResponse) {
        try {
            tokenExchangeRequest = net.openid.appauth.AuthorizationResponse.jsonDeserialize(jResponse).createTokenExchangeRequest();

            requestTokenInternal();
        } catch (JSONException e) {
            throw ExceptionWrapper.toRuntimeException(e);
        }
    }

    /**
     * Passes the full response JSON to onSuccess without touching the stored token or the logout
     * flag.
     */
    private void completeAccessTokenRequest(JSONObject jResponse) {
        NativeObject retValue = ScriptConverters.jsonToScriptObject(jResponse);

        if (jsOnSuccess != null) {
            invokeCallback(jsOnSuccess, retValue);
        }
    }

    /**
     * Used when a token response has an access token but no id token; clears the logout flag and
     * passes the whole serialized response to onSuccess.
     */
    private void completeIdTokenRequest(TokenResponse tokenResponse) {
        if (tokenResponse == null) {
            throw new IllegalArgumentException("No id_token field found on JSON response");
        }

        JSONObject idToken = tokenResponse.jsonSerialize();

        setPendingLogout(sClientId, false);

        NativeObject retValue = ScriptConverters.jsonToScriptObject(idToken);

        if (jsOnSuccess != null) {
            invokeCallback(jsOnSuccess, retValue);
        }
    }

    private void completeIdTokenRequest(String sRawIdToken) {
        if (TextUtils.isEmpty(sRawIdToken)) {
            throw new IllegalArgumentException("No id_token field found on JSON response");
        }

        // The token is stored before the claims check, so a token without claims is still saved
        // even though an exception follows; logout reads it later as id_token_hint.
        saveIdToken(sClientId, sRawIdToken);

        setPendingLogout(sClientId, false);

        // Decode the raw token; the decoded form must contain a claims object
        JwtDecoder idToken = new JwtDecoder(sRawIdToken);
        JSONObject idClaims = idToken.toJson();
        JSONObject claims = JsonUtils.getObject(idClaims, "claims", null);

        if (claims == null) {
            throw new NullPointerException("No claims object found in response");
        }

        NativeObject retValue = new NativeObject();

        // The whole decoded JSON is passed, not just the claims object checked above.
        ScriptObjectUtils.putObject(retValue, "idToken", ScriptConverters.jsonToScriptObject(idClaims));
        ScriptObjectUtils.putString(retValue, "idTokenRaw", sRawIdToken);

        if (jsOnSuccess != null) {
            invokeCallback(jsOnSuccess, retValue);
        }
    }

    private void saveIdToken(final String sClientId, final String sIdToken) {
        // One private preferences file per client ID; apply writes in the background.
        SharedPreferences sp = context.getSharedPreferences(sClientId, Context.MODE_PRIVATE);

        SharedPreferences.Editor e = sp.edit();

        e.putString("id_token", sIdToken);
        e.apply();
    }

    private boolean getPendingLogout(String sClientId) {
        SharedPreferences sp = context.getSharedPreferences(sClientId, Context.MODE_PRIVATE);

        // False when the flag was never written.
        return sp.getBoolean("logout_pending", false);
    }

    private void setPendingLogout(String sClientId, boolean bVal) {
        SharedPreferences sp = context.getSharedPreferences(sClientId, Context.MODE_PRIVATE);

        SharedPreferences.Editor e = sp.edit();

        e.putBoolean("logout_pending", bVal);
        e.apply();
    }

    @NonNull
    private String getIdToken(String sClientId) {
        // Returns "" when nothing is stored, which logout treats as already logged out.
        SharedPreferences sp = context.getSharedPreferences(sClientId, Context.MODE_PRIVATE);

        return sp.getString("id_token", "");
    }

    private AppContext getApp() {
        // Requires the application object to be an AppContext.
        return (AppContext) context.getApplicationContext();
    }

    private ActivityLauncher getLastEditView() {
        // The fragment manager is also treated as the activity launcher.
        return (ActivityLauncher) getApp().getFragmentManager();
    }

    @Override
    public final int getRequestCode() {
        return REQUEST_CODE_AUTHENTICATE;
    }

    private void handleError(Exception ex) {
        // A null exception is ignored. Otherwise the error is shown through the screen controller
        // when one exists, or printed.
        if (ex == null) {
            return;
        }

        ErrorReporter errorReporter = (ScreenController) getApp().getFragmentManager();

        if (errorReporter != null) {
            errorReporter.showError(ex);
        } else {
            ex.printStackTrace();
        }
    }

    private void invokeCallback(Object jsCallback, Object... args) {
        AppContext app = getApp();

        // Runs the script function with the captured self object through ScriptCallTask, queued by
        // runSeriallyAsyncTask.
        new ScriptCallTask(app, selfObject, false, jsCallback, args).runSeriallyAsyncTask();
    }

    @Override
    public final String getName() {
        // Name under which the runtime object is exposed.
        return "Oauth2";
    }

    @Override
    public final NamedNode GetTypeInfo(String interfaceName) {
        // This and the other IRuntimeObject lookups below return null.
        return null;
    }

    @Override
    public final ExecutionContext getScope() {
        return null;
    }

    @Override
    public final Object Invoke(String procName, int flags, Object[] args) {
        // Only scripts running in the JavaScript engine can use this object.
        throw new UnsupportedOperationException("Oauth2 object is not available on VBScript");
    }

    @Override
    public final Object GetPropertyManager(String name, Object[] keys) {
        return null;
    }

    @Override
    public final String getDefaultMethod() {
        return null;
    }

    private IXoneObject getSelfObject() {
        // Reads the global "self"; any value that is not an IXoneObject yields null.
        Object obj = XOneJavascript.getGlobalScope().get("self");

        if (obj instanceof IXoneObject) {
            return (IXoneObject) obj;
        }

        return null;
    }

    @Override
    public final Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a function yields a new instance sharing only context and app
        // data, with none of this instance's options, callbacks or tokens.
        return new ScriptOauth2(context, appData);
    }
}
