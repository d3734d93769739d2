/*
 * Supplies one fixed certificate chain and private key for a TLS client handshake. Every
 * client-alias query answers the single alias, and the chain and key lookups return the stored
 * pair whatever alias they are given. Server-alias queries answer null, so the class offers
 * nothing when used on the server side.
 */
package app.tls;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Offers one client certificate chain and its private key for TLS client authentication.
 */
public final class ClientKeyManager implements X509KeyManager {
    /**
     * This is the only alias ever reported. getCertificateChain and getPrivateKey ignore their
     * argument, so this value only has to be returned consistently.
     */
    private static final String ALIAS = "client";

    public final X509Certificate[] certChain;
    public final PrivateKey privateKey;

    public ClientKeyManager(X509Certificate[] certChain, PrivateKey privateKey) {
        this.certChain = certChain;
        this.privateKey = privateKey;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[]{ALIAS};
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return ALIAS;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return certChain;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return privateKey;
    }
}
