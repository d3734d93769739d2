package helpers;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneDataCommon;
import com.pelvera.interfaces.IXoneObject;

import activitysupport.ScreenController;

/**
 * Handles the "##LOGIN_START##" reply of a node run on the login screen: the screen closes with
 * result 10 and hands the entry activity the new user, password and the index of the login
 * object, which it reads from the "##LOGIN_NEWUSER##", "##LOGIN_NEWPASS##" and
 * "##LOGIN_COLL_OBJECT_INDEX##" extras (mainEntry.handleCustomLogin).
 * An instance holds the secure-connection settings of an HTTP client: the TLS context, its trust
 * managers and the host name verifiers by host ("##ALL##" for every host).
 */
public class LoginHelper {

    /** Result code of a login screen that asks the entry activity to log in. */
    public static final int RESULT_LOGIN = 10;

    private SSLContext sslContext;
    private TrustManager[] trustManagers;
    private final Map<String, HostnameVerifier> hostVerifiers = new LinkedHashMap<>();

    public LoginHelper() {
    }

    public synchronized void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public synchronized SSLContext getSslContext() {
        return sslContext;
    }

    public synchronized void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    public synchronized TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    public synchronized void addHostVerifier(String host, HostnameVerifier verifier) {
        hostVerifiers.put(host, verifier);
    }

    /** The verifier of the host, else the one set for every host ("##ALL##"), else null. */
    public synchronized HostnameVerifier getHostVerifier(String host) {
        HostnameVerifier verifier = host == null ? null : hostVerifiers.get(host);
        return verifier != null ? verifier : hostVerifiers.get("##ALL##");
    }

    public static void startLogin(IXoneObject dataObject, String description, ScreenController screen) {
        final IXoneCollection collection = dataObject == null ? null : dataObject.getOwnerCollection();
        final int index = collection == null ? -1 : collection.ObjectIndex(dataObject);
        finishLogin(dataObject, collection, index, screen);
    }

    public static void startLogin(IXoneCollection collection, String description, ScreenController screen) {
        finishLogin(null, collection, -1, screen);
    }

    public static void handleLoginStart(IXoneObject dataObject, String description, ScreenController screen) {
        startLogin(dataObject, description, screen);
    }

    private static void finishLogin(IXoneObject dataObject, IXoneCollection collection, int index, ScreenController screen) {
        if (screen == null) {
            return;
        }
        final Intent data = new Intent();
        data.putExtra("##LOGIN_NEWUSER##", variable("##LOGIN_NEWUSER##", dataObject, collection));
        data.putExtra("##LOGIN_NEWPASS##", variable("##LOGIN_NEWPASS##", dataObject, collection));
        data.putExtra("##LOGIN_COLL_OBJECT_INDEX##", index);
        screen.setResult2(RESULT_LOGIN, data);
    }

    /** The variable of the object, or else of its collection. */
    private static String variable(String name, IXoneDataCommon first, IXoneDataCommon second) {
        Object value = first == null ? null : first.getVariables(name);
        if (value == null && second != null) {
            value = second.getVariables(name);
        }
        return value == null ? null : String.valueOf(value);
    }
}
