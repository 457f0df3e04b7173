package com.vmware.ssdc.backendbase.ldap;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

import sun.security.krb5.EncryptionKey;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.RealmException;
import sun.security.krb5.internal.ktab.KeyTab;
import sun.security.krb5.internal.ktab.KeyTabInputStream;

/**
 * Static helpers that read a SPNEGO token from the Authorization header and accept it with service
 * keys read from a caller-supplied keytab stream.
 */
public final class SspiUtility {
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";
    private static final String DUMMY_KEYTAB = "etc/krb5.keytab";
    /**
     * Path handed to KeyTab.getInstance only to get a KeyTab object, which is then filled from the
     * caller's stream. An AtomicReference so a value set on one thread is seen by later calls on
     * others.
     */
    private static AtomicReference<String> KEYTAB_LOCATION = new AtomicReference<String>(DUMMY_KEYTAB);
    /**
     * Case-insensitive. Needs whitespace after the scheme and a non-empty token, and matches()
     * must cover the whole header: "negotiate YII..." matches, "Basic abc" does not.
     */
    private static Pattern NEGOTIATE_HEADER = Pattern.compile("^Negotiate\\s+(.+)", Pattern.CASE_INSENSITIVE);

    private static final Logger log = LoggerHelper.getLogger(SspiUtility.class.getName());

    private SspiUtility() {
    }

    /**
     * Applies to every later keytab load in this JVM.
     */
    public static void setDummyKeytabLocation(String location) {
        KEYTAB_LOCATION.set(location);
    }

    private static String getDummyKeytabLocation() {
        return KEYTAB_LOCATION.get();
    }

    /**
     * Returns null when no Negotiate token is present or it cannot be accepted. Keytab or
     * principal-name problems propagate as SspiException.
     */
    public static String getUsernameFromSspi(HttpServletRequest request, String servicePrincipal, InputStream keytab) {
        byte[] kerberosToken = getKrb5Token(request);
        if (kerberosToken != null) {
            return decodeKerberosToken(kerberosToken, servicePrincipal, keytab);
        } else {
            return null;
        }
    }

    /**
     * Extracts the Kerberos token, if present, from the Authorization header.
     * @param request The HTTP request received by the servlet.
     * @return Returns the Kerberos token if found, else null.
     */
    public static byte[] getKrb5Token(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (StringUtils.isBlank(header)) {
            return null;
        }

        Matcher negotiate = NEGOTIATE_HEADER.matcher(header);
        if (negotiate.matches()) {
            try {
                byte[] base64Token = negotiate.group(1).getBytes("UTF-8");
                return Base64.decodeBase64(base64Token);
            } catch (UnsupportedEncodingException e) {
                // Java implementations must implement UTF-8
                throw new SspiException(e, "SSPI_HEADER_DECODE");
            }
        } else {
            // Authorization header did not contain a Negotiate token
            return null;
        }
    }

    public static String decodeKerberosToken(byte[] kerberosToken, String servicePrincipal, byte[] keytab) {
       return decodeKerberosToken(kerberosToken, servicePrincipal, new ByteArrayInputStream(keytab));
    }

    /**
     * Returns the client principal name on success and null on any GSS failure. SspiException from
     * building the subject is not caught here.
     */
    public static String decodeKerberosToken(byte[] kerberosToken, String servicePrincipal, InputStream keytab) {
        try {
            // Generate subject information required by the JGSS API
            final Subject sub = createKerberosSubject(servicePrincipal, keytab);

            // Now generate the accepting credentials of Oid 1.3.6.1.5.5.2
            final PrivilegedExceptionAction<GSSCredential> action = new PrivilegedExceptionAction<GSSCredential>() {

                @Override
                public GSSCredential run() throws GSSException {
                    // With a null name, JGSS takes the acceptor identity from the Subject passed
                    // to doAs, which holds only the service principal and its keys.
                    return GSSManager.getInstance().createCredential(null, // use the
                                                                            // default name
                                                                            // for both
                            GSSCredential.INDEFINITE_LIFETIME, // no expiration
                            new Oid(SPNEGO_OID), // GSS Mech ID for SPNEGO
                            GSSCredential.ACCEPT_ONLY // for acceptance only
                            );

                }
            };

            // Any subject operations are done with the specified subject as follows...
            GSSCredential credential = Subject.doAs(sub, action);
            // Use the client token to generate a security context...
            GSSContext context = GSSManager.getInstance().createContext(credential);
            // The reply token this returns is discarded, and a context that is not established
            // after this single call is not accepted.
            context.acceptSecContext(kerberosToken, 0, kerberosToken.length);
            if (!context.isEstablished()) {
                return null;
            }

            // Extract username
            return context.getSrcName().toString();

        } catch (PrivilegedActionException e) {
            // Credential creation failed inside the privileged action; not expected
            assert false;
        } catch (GSSException e) {
            // Malformed or unacceptable tokens end here and give null, logged only at trace level.
            log.trace(e, "Failed to decode Kerberos token.");
        }

        // Also reached for a failed privileged action when assertions are disabled.
        return null;
    }

    /**
     * <p>
     * Get an array of service encryption keys for the specified service principal name, read from the given keytab
     * stream.
     * </p>
     *
     * <p>
     * Loading the keytab from a stream requires invoking KeyTab::load() by reflection, which may not be permitted by
     * the security manager. So, if the security manager throws an exception when reflection access is attempted, fail.
     * <p>
     *
     * @param is
     * @param kerbPrincName
     * @return
     */
    private static EncryptionKey[] getEncryptionKeys(InputStream is, PrincipalName kerbPrincName) {
        try {
            // A null instance is reported as a keytab error before any loading is attempted.
            KeyTab keyTab = KeyTab.getInstance(getDummyKeytabLocation());
            if (keyTab == null) {
                throw new SspiException("SSPI_KEYTAB_ERROR");
            }

            Method load = KeyTab.class.getDeclaredMethod("load", KeyTabInputStream.class);
            // A security manager may refuse this, which surfaces as SecurityException and becomes
            // SSPI_KEYTAB_ERROR.
            load.setAccessible(true);
            KeyTabInputStream keyTabStream = new KeyTabInputStream(is);
            // Invoke keyTab.load(KeyTabInputStream) through reflection
            load.invoke(keyTab, keyTabStream);
            // Only a null result is rejected, by createKerberosSubject.
            return keyTab.readServiceKeys(kerbPrincName);
        } catch (SecurityException e) {
            // Every reflection or access failure maps to the same key, so callers see one keytab
            // error.
            throw new SspiException(e, "SSPI_KEYTAB_ERROR");
        } catch (NoSuchMethodException e) {
            throw new SspiException(e, "SSPI_KEYTAB_ERROR");
        } catch (IllegalArgumentException e) {
            throw new SspiException(e, "SSPI_KEYTAB_ERROR");
        } catch (IllegalAccessException e) {
            throw new SspiException(e, "SSPI_KEYTAB_ERROR");
        } catch (InvocationTargetException e) {
            throw new SspiException(e, "SSPI_KEYTAB_ERROR");
        }
    }

    /**
     * Builds a writable Subject holding the service principal and one KerberosKey per keytab
     * entry. The keytab stream is consumed.
     */
    private static Subject createKerberosSubject(String krb5ServiceName, InputStream keyTabStream) {
        // Populate the Subject with the service krb5 name and service keys
        KerberosPrincipal kerbPrinc = new KerberosPrincipal(krb5ServiceName);
        Set<Principal> princs = new HashSet<Principal>(1);
        princs.add(kerbPrinc);
        // Not read-only, so keys can be added to the private credentials below.
        Subject sub = new Subject(false, princs, new HashSet(), new HashSet());

        try {
            // A name whose realm cannot be resolved throws RealmException, reported as
            // SSPI_MALFORMED_SPN.
            PrincipalName krb5PrincipalName = new PrincipalName(krb5ServiceName, PrincipalName.KRB_NT_PRINCIPAL);
            EncryptionKey[] encryptionKeys = getEncryptionKeys(keyTabStream, krb5PrincipalName);

            // If there are no service encryption keys, we cannot allow this
            if (encryptionKeys == null) {
                throw new SspiException("SSPI_NO_ENCRYPTION_KEYS");
            }

            // Add the encryption keys to the service prinicipal name
            Set<Object> privateCredentials = sub.getPrivateCredentials();
            KerberosKey[] kerberosKeys = new KerberosKey[encryptionKeys.length];
            for (int i = 0; i < encryptionKeys.length; i++) {
                // A missing key version number becomes 0.
                Integer keyVersion = encryptionKeys[i].getKeyVersionNumber();
                kerberosKeys[i] = new KerberosKey(kerbPrinc, encryptionKeys[i].getBytes(),
                        encryptionKeys[i].getEType(), keyVersion == null ? 0 : keyVersion.intValue());
            }

            // Add the keys
            for (int i = 0; i < kerberosKeys.length; i++) {
                // Duplicate keytab entries yield equal keys, and only the first is added.
                if (!privateCredentials.contains(kerberosKeys[i])) {
                    privateCredentials.add(kerberosKeys[i]);
                }
                // After this loop, encryptionKeys holds only nulls and cannot be reused.
                encryptionKeys[i].destroy(); // clears internal key array for this entry
                encryptionKeys[i] = null; // Do not reuse cleared elements of this array
            }
        } catch (RealmException e) {
            throw new SspiException(e, "SSPI_MALFORMED_SPN");
        }
        return sub;
    }

    /**
     * Helper function to write the correct negotiate response
     */
    public static void writeSspiNegotiateResponse(HttpServletResponse response) throws IOException {
        // Initially, just write a blank negotiate message
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // A 401 with a bare "Negotiate" asks the client to resend with a SPNEGO token in
        // Authorization.
        response.addHeader("WWW-Authenticate", "Negotiate");
        // Commits the response, so headers and status cannot be changed afterwards.
        response.flushBuffer();
    }
}
