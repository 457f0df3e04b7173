/*
 * Every socket method forwards to a delegate taken from a TLS SSLContext built around the given
 * trust managers, so this class decides only which certificates are trusted. getDefault reads the
 * keystore again on every call, so setKeyStore must run before a connection is opened, and a later
 * change affects only later connections. Both static methods lock the class, so a keystore set on
 * one thread is seen by getDefault on another.
 */
package com.vmware.ssdc.backendbase.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The SSL socket factory that JNDI uses for LDAPS ("java.naming.ldap.factory.socket"). JNDI
 * only knows the class name and calls the static getDefault(), so the trusted certificates are
 * handed over beforehand through the static setKeyStore. Server certificates must chain to an
 * entry of that keystore; a null keystore means the JVM's default trust store.
 */
public class SslSocketFactory extends SSLSocketFactory
{
    /**
     * Shared by every instance, so all LDAPS connections made through getDefault trust the same
     * keystore at any moment.
     */
    private static KeyStore keyStore;

    private final SSLSocketFactory delegate;

    /**
     * Protected, so subclasses such as NoVerificationSslSocketFactory can supply their own trust
     * managers.
     */
    protected SslSocketFactory(TrustManager[] trustManagers)
    {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered, and the null random
            // source leaves the JSSE default in place.
            context.init(null, trustManagers, null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // LdapException must be unchecked, since this constructor declares no throws clause;
            // context setup failures surface to JNDI through it.
            throw new LdapException("Error creating the LDAP SSL socket factory.", e);
        }
    }

    public static synchronized void setKeyStore(KeyStore trustedKeyStore)
    {
        keyStore = trustedKeyStore;
    }

    /**
     * Called by JNDI for each new connection.
     */
    public static synchronized SocketFactory getDefault()
    {
        try {
            // Uses the platform's default trust manager algorithm, so the chain checks follow the
            // JVM's standard rules.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            return new SslSocketFactory(tmf.getTrustManagers());
        } catch (GeneralSecurityException e) {
            throw new LdapException("Error creating the LDAP SSL socket factory.", e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException
    {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        // Layers TLS over a socket that is already open; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException
    {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
