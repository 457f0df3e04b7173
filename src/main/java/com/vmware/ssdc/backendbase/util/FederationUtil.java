package com.vmware.ssdc.backendbase.util;

import com.vmware.ssdc.library.Branding;
import com.vmware.ssdc.util.crypto.X509Util;
import com.vmware.vcloud.common.crypt.Crypt;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

/**
 * Utility class for various operations in the context of federation.
 */
public class FederationUtil {

    private static final Logger logger = LoggerHelper.getLogger(FederationUtil.class.getName());

    /**
     * This one password, the setting federation.keystore.password, protects both the key store and
     * the private key entry. deserializeKeyStore and getPrivateKey depend on it, so changing it
     * makes stored key stores unreadable.
     */
    public static final String KEY_STORE_PASSWORD_STRING = System.getProperty("federation.keystore.password", "signingkey");
    private static final char[] KEY_STORE_PASSWORD = KEY_STORE_PASSWORD_STRING.toCharArray();

    public static final String SIGNING_KEY_ALIAS = "signingkey";

    /**
     * generateKeyStore and deserializeKeyStore must use the same type, or stored bytes will not
     * load.
     */
    private static final String KEY_STORE_TYPE = "JCEKS";

    // Digest algorithm is used by the keystore operations such as to generate
    // certificates
    private static final String DIGEST_ALGORITHM = "SHA1WithRSA";
    /**
     * All certificates share this subject; the organization name only affects the serial number.
     */
    private static final String CERTIFICATE_SUBJECT = "CN=" + Branding.PRODUCT_NAME + " " + Branding.ORGANIZATION + " Certificate";

    /**
     * Generates keystore by constructing key pair, certificate and inserting
     * those into .jceks keystore.
     *
     * @param orgName
     *            the name for which to generate a new keystore.
     * @return the serialized generated keystore
     */
    public static byte[] generateKeyStore(String orgName) {

        // Any failure is wrapped in a RuntimeException, so a normal return always carries the
        // serialized bytes.
        byte[] keyStoreBytes = null;

        ByteArrayOutputStream outputStream = null;

        try {
            KeyPair keyPair = Crypt.generateKeyPair();
            Certificate certificate = generateCertificate(keyPair, orgName);
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            // A KeyStore must be loaded before entries are added; setKeyEntry throws
            // KeyStoreException on a store that was never loaded.
            keyStore.load(null); // Initialize empty keystore
            // The chain holds this single generated certificate.
            keyStore.setKeyEntry(SIGNING_KEY_ALIAS, keyPair.getPrivate(), KEY_STORE_PASSWORD, new Certificate[] { certificate });

            outputStream = new X509Util.ThinByteArrayOutputStream();
            keyStore.store(outputStream, KEY_STORE_PASSWORD);
            keyStoreBytes = outputStream.toByteArray();

        } catch (Exception e) {
            throw new RuntimeException("Error generating keystore.", e);
        } finally {
            // A failure to close is only logged, so bytes already taken from the stream are still
            // returned.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                logger.warn(e, "Error closing output stream.");
            }
        }

        return keyStoreBytes;
    }

    private static Certificate generateCertificate(KeyPair keyPair, String orgName) {

        Date issueDate = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(issueDate);
        // The certificate is valid from the moment of creation for one calendar year.
        calendar.add(Calendar.YEAR, 1);

        Date expiryDate = calendar.getTime();

        // The serial mixes the name's hash with the key pair's hash in int arithmetic, which wraps
        // silently on overflow.
        int hashCode = 17;
        hashCode = 37 * hashCode + orgName.hashCode();
        hashCode = 37 * hashCode + keyPair.hashCode();

        // Keep the serial number non-negative
        int positiveInt = Math.abs(hashCode);
        // The decimal string goes through BigInteger, so 12345 becomes serial 12345.
        BigInteger serialNumber = new BigInteger(Integer.toString(positiveInt));
        try {

            return X509Util.generateCertificate(serialNumber, DIGEST_ALGORITHM, keyPair, issueDate, expiryDate,
                    CERTIFICATE_SUBJECT);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create certificate.", e);
        }

    }

    /**
     * Converts an SAML federation settings's raw data (byte array) to the
     * corresponding instance of {@link java.security.KeyStore}. This is
     * essentially the inverse of
     * {@link FederationUtil#generateKeyStore(String orgName)}.
     *
     * @param data
     *            byte array containing serialized keystore in JCEKS format
     * @return deserialized {@link java.security.KeyStore} created from data
     */
    public static KeyStore deserializeKeyStore(byte[] data) {

        KeyStore keyStore = null;
        ByteArrayInputStream inputStream = null;

        try {

            keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            inputStream = new ByteArrayInputStream(data);
            // Data of the wrong type, or with another password, fails here. A null array fails in
            // the stream constructor. Both come out as RuntimeException.
            keyStore.load(inputStream, KEY_STORE_PASSWORD);

        } catch (Exception e) {
            throw new RuntimeException("Error converting federation settings model to data.", e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                logger.warn("Exception closing input stream: {0}", e);
            }
        }
        return keyStore;
    }

    /**
     * Returns the certificate in the keystore under the default alias.
     *
     * @param keyStore
     *            keystore containing certificate.
     *
     * @return the certificate in keystore under the default signature alias.
     */
    public static X509Certificate getCertificate(KeyStore keyStore) {

        // A null store gives null. KeyStore.getCertificate also returns null when the alias is
        // missing.
        if (keyStore == null) {
            return null;
        }

        try {
            return (X509Certificate) keyStore.getCertificate(SIGNING_KEY_ALIAS);
        } catch (KeyStoreException e) {
            throw new RuntimeException("Error retrieving certificate.", e);
        }

    }

    public static PrivateKey getPrivateKey(KeyStore keyStore) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        // Unlike the other methods, this one lets checked exceptions through unwrapped. It returns
        // null when no key sits under the alias, and a null store throws NullPointerException.
        return (PrivateKey) keyStore.getKey(SIGNING_KEY_ALIAS, FederationUtil.KEY_STORE_PASSWORD_STRING.toCharArray());
    }
}
