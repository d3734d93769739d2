/*
 * Wraps an Android WebView ClientCertRequest so scripts can read the requesting host, port and
 * accepted key types, and answer the request by cancelling, ignoring or proceeding with a key and
 * certificate chain. Null results from the request are turned into an empty string or an empty
 * array.
 */
package com.pelvera.android.framework.webview;

import app.script.ScriptConverters;

import android.webkit.ClientCertRequest;

import com.pelvera.android.javascript.objects.ScriptCertificate;
import com.pelvera.android.javascript.objects.ScriptPrivateKey;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.mozilla.javascript.NativeArray;

@ScriptAllowed
public final class ScriptClientCertRequest {
    public final ClientCertRequest request;

    public ScriptClientCertRequest(ClientCertRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request == null");
        }
        this.request = request;
    }

    @ScriptAllowed
    public void cancel() {
        request.cancel();
    }

    @ScriptAllowed
    public String getHost() {
        String host = request.getHost();
        return (host == null) ? "" : host;
    }

    @ScriptAllowed
    public NativeArray getKeyTypes() {
        String[] keyTypes = request.getKeyTypes();
        if (keyTypes == null) {
            keyTypes = new String[0];
        }
        return ScriptConverters.stringsToScriptArray(keyTypes);
    }

    @ScriptAllowed
    public int getPort() {
        return request.getPort();
    }

    @ScriptAllowed
    public void ignore() {
        request.ignore();
    }

    /**
     * Takes exactly two arguments: a ScriptPrivateKey and its certificates, given either as a
     * script array or as a Java ScriptCertificate array. Each certificate is unwrapped in order,
     * so the chain passed on keeps the script's order.
     */
    @ScriptAllowed
    public void proceed(Object... params) {
        Utils.checkArgCount("Proceed", params, 2);

        ScriptPrivateKey key = (ScriptPrivateKey) params[0];
        ScriptCertificate[] jsCertificates = (params[1] instanceof NativeArray)
                ? (ScriptCertificate[]) ((NativeArray) params[1]).toArray(new ScriptCertificate[0])
                : (ScriptCertificate[]) params[1];

        PrivateKey privateKey = key.getObject();
        int nCerts = jsCertificates.length;
        X509Certificate[] certificates = new X509Certificate[nCerts];
        for (int i = 0; i < nCerts; i++) {
            certificates[i] = jsCertificates[i].getObject();
        }
        request.proceed(privateKey, certificates);
    }
}
