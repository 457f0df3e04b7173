/*
 * Reuses all of SslSocketFactory's socket delegation but builds the TLS context around a trust
 * manager whose checks return without throwing, so every certificate chain is accepted. The base
 * class's static keystore is never read. JNDI gets a fresh instance for each connection through
 * getDefault, which hides the parent's method of the same name.
 */
package com.vmware.ssdc.backendbase.ldap;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The LDAPS socket factory for settings that accept any server certificate ("SSL accept all"):
 * neither the certificate chain nor the host name is checked.
 */
public class NoVerificationSslSocketFactory extends SslSocketFactory
{
    /**
     * Private, so instances come only from getDefault, the method JNDI calls by class name.
     */
    private NoVerificationSslSocketFactory()
    {
        super(new TrustManager[] {new AcceptAllTrustManager()});
    }

    /**
     * Called by JNDI for each new connection.
     */
    public static SocketFactory getDefault()
    {
        return new NoVerificationSslSocketFactory();
    }

    /**
     * An extended trust manager, so that JSSE does not add its own host name check.
     */
    private static class AcceptAllTrustManager extends X509ExtendedTrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        /**
         * A trust manager accepts a chain by returning normally and rejects it by throwing
         * CertificateException, so these empty bodies accept every chain.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // No issuer is offered, yet the check methods still accept any chain.
            return new X509Certificate[0];
        }
    }
}
