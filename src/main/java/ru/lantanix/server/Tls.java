/*
 * Sets up the server side of TLS. configure limits a server socket to TLS 1.2 with ECDHE GCM
 * suites. keys builds a key manager that offers only the given key and chain. Before returning, it
 * reports the leaf certificate's SHA-256 through the callback, as URL-safe Base64 without padding.
 */
package ru.lantanix.server;

import java.net.Socket;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.X509ExtendedKeyManager;

final class Tls {
    static void configure(SSLServerSocket server) {
        server.setEnabledProtocols(new String[]{"TLSv1.2"});
        List<String> suites = new ArrayList<>();
        for (String suite : server.getSupportedCipherSuites())
            if (suite.startsWith("TLS_ECDHE_") && suite.contains("_GCM_")) suites.add(suite);
        server.setEnabledCipherSuites(suites.toArray(new String[0]));
    }

    static KeyManager[] keys(PrivateKey key, X509Certificate[] chain,
                             Consumer<String> fingerprint) throws Exception {
        String algorithm = key.getAlgorithm();
        // Only chain[0], the leaf, is fingerprinted; an empty chain throws here.
        fingerprint.accept(Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())));
        return new KeyManager[] { new X509ExtendedKeyManager() {
            // The client methods return null because this manager serves only the server role.
            @Override public String[] getClientAliases(String type, Principal[] issuers) { return null; }
            @Override public String chooseClientAlias(String[] types, Principal[] issuers, Socket socket) { return null; }
            @Override public String[] getServerAliases(String type, Principal[] issuers) {
                // The single alias is offered only when the requested key type equals the key's
                // algorithm ignoring case, e.g. "RSA" for an RSA key; null lets the engine try
                // other types.
                return algorithm.equalsIgnoreCase(type) ? new String[]{"gp-direct-v3"} : null;
            }
            @Override public String chooseServerAlias(String type, Principal[] issuers, Socket socket) {
                return algorithm.equalsIgnoreCase(type) ? "gp-direct-v3" : null;
            }
            @Override public String chooseEngineServerAlias(String type, Principal[] issuers, SSLEngine engine) {
                return chooseServerAlias(type, issuers, null);
            }
            // Hands out a copy on each call, so the captured array stays unchanged; the alias
            // argument is ignored.
            @Override public X509Certificate[] getCertificateChain(String alias) { return chain.clone(); }
            @Override public PrivateKey getPrivateKey(String alias) { return key; }
        } };
    }
}
