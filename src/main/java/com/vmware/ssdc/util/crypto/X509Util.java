/*
 * Certificate and key-store helpers over JCA, plus a small DER encoder used to build self-signed
 * certificates. generateCertificate assembles the to-be-signed structure from der, derOid and
 * derTime pieces joined by concat, signs it with the key pair's private key, wraps it with the
 * signature and parses the result back through CertificateFactory. Key stores are written by
 * getKeyStoreBytes and read back by createKeyStore with the same password;
 * generateKeyStorePassword draws passwords from Crypto's shared SecureRandom.
 */
package com.vmware.ssdc.util.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/**
 * X.509 certificates and key stores. Key stores are of the JVM default type
 * (KeyStore.getDefaultType()) on both writing and reading.
 */
public class X509Util {

   /**
    * 62 letters and digits to draw from.
    */
   private static final char[] PASSWORD_CHARS =
         "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
   private static final int PASSWORD_LENGTH = 32;

   /** Signature algorithm names (upper case) to their object identifiers. */
   private static final Map<String, String> SIGNATURE_OIDS = new HashMap<String, String>();
   static {
      // Only these seven names are accepted by generateCertificate; a new one also needs a
      // Signature algorithm of the same name.
      SIGNATURE_OIDS.put("SHA1WITHRSA", "1.2.840.113549.1.1.5");
      SIGNATURE_OIDS.put("SHA256WITHRSA", "1.2.840.113549.1.1.11");
      SIGNATURE_OIDS.put("SHA384WITHRSA", "1.2.840.113549.1.1.12");
      SIGNATURE_OIDS.put("SHA512WITHRSA", "1.2.840.113549.1.1.13");
      SIGNATURE_OIDS.put("SHA256WITHECDSA", "1.2.840.10045.4.3.2");
      SIGNATURE_OIDS.put("SHA384WITHECDSA", "1.2.840.10045.4.3.3");
      SIGNATURE_OIDS.put("SHA512WITHECDSA", "1.2.840.10045.4.3.4");
   }

   /**
    * A ByteArrayOutputStream for key store and certificate bytes.
    */
   public static class ThinByteArrayOutputStream extends ByteArrayOutputStream {
   }

   /**
    * Reads one certificate, DER or PEM encoded.
    */
   public static X509Certificate createCertificate(byte[] bytes) throws CertificateException {
      // Only the first certificate in the bytes is read.
      return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(bytes));
   }

   /**
    * The DER encoding of a certificate given DER or PEM encoded.
    */
   public static byte[] getEncodedBytes(byte[] bytes) throws CertificateException {
      // Parsing and re-encoding turns PEM text into DER bytes; DER input comes back as the
      // certificate's own encoding.
      return createCertificate(bytes).getEncoded();
   }

   /**
    * Loads the bytes as a key store of the default type with the password.
    */
   public static KeyStore createKeyStore(byte[] bytes, char[] password)
         throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Bytes of another store type, or a wrong password, make load throw.
      keyStore.load(new ByteArrayInputStream(bytes), password);
      return keyStore;
   }

   /**
    * A new key store of the default type that trusts the one certificate, under the alias.
    */
   public static KeyStore createKeyStore(X509Certificate certificate, String alias)
         throws GeneralSecurityException, IOException {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // A key store must be loaded before entries can be set; load(null, null) makes it empty.
      keyStore.load(null, null);
      keyStore.setCertificateEntry(alias, certificate);
      return keyStore;
   }

   public static byte[] getKeyStoreBytes(KeyStore keyStore, char[] password)
         throws GeneralSecurityException, IOException {
      ThinByteArrayOutputStream out = new ThinByteArrayOutputStream();
      // The password protects the written bytes, and createKeyStore(byte[], char[]) needs the same
      // one to read them.
      keyStore.store(out, password);
      return out.toByteArray();
   }

   /**
    * A random password of 32 letters and digits.
    */
   public static char[] generateKeyStorePassword() {
      char[] password = new char[PASSWORD_LENGTH];
      for (int i = 0; i < password.length; i++) {
         // Each character is drawn independently and uniformly from the 62, giving 62^32 possible
         // passwords; a char[] lets the caller clear it afterwards.
         password[i] = PASSWORD_CHARS[Crypto.getSecureRandom().nextInt(PASSWORD_CHARS.length)];
      }
      return password;
   }

   /**
    * The SHA-1 digest of the DER certificate as upper-case hex pairs joined by colons
    * ("AB:01:...").
    */
   public static String calculateThumbprintString(X509Certificate certificate)
         throws CertificateEncodingException {
      byte[] digest;
      try {
         // The digest covers the DER encoding, so PEM and DER sources of one certificate give the
         // same thumbprint.
         digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
         if (sb.length() > 0) {
            sb.append(':');
         }
         // Masking gives 0 to 255, so each byte prints as exactly two digits and a byte of -1
         // prints FF; 20 digest bytes make 59 characters.
         sb.append(String.format("%02X", b & 0xff));
      }
      return sb.toString();
   }

   /**
    * A self-signed X.509 (version 1) certificate for the key pair, with the subject as issuer.
    * The signature algorithm is a JCA name such as "SHA256withRSA" (RSA and ECDSA with SHA-1
    * (RSA only) or SHA-2 are supported).
    */
   public static Certificate generateCertificate(BigInteger serialNumber, String signatureAlgorithm,
         KeyPair keyPair, Date notBefore, Date notAfter, String subjectDn)
         throws GeneralSecurityException, IOException {
      // Locale.ENGLISH makes the upper-casing match the map keys whatever the default locale is.
      String oid = SIGNATURE_OIDS.get(signatureAlgorithm.toUpperCase(Locale.ENGLISH));
      if (oid == null) {
         throw new NoSuchAlgorithmException("Unsupported signature algorithm " + signatureAlgorithm);
      }
      // RSA OIDs carry an explicit NULL parameter (05 00) in the algorithm identifier, ECDSA OIDs
      // carry none.
      byte[] algorithmId = oid.startsWith("1.2.840.113549")
            ? der(0x30, concat(derOid(oid), new byte[] { 0x05, 0x00 }))
            : der(0x30, derOid(oid));
      // The same DER name serves as issuer and subject, which makes the certificate self-signed.
      byte[] name = new X500Principal(subjectDn).getEncoded();

      // TBSCertificate fields in order, with no version field, so parsers read it as version 1:
      // serial INTEGER, algorithm, issuer, validity SEQUENCE, subject, and the public key's X.509
      // encoding; toByteArray gives DER integer content, so serial 128 becomes 00 80.
      byte[] tbs = der(0x30, concat(
            der(0x02, serialNumber.toByteArray()),
            algorithmId,
            name,
            der(0x30, concat(derTime(notBefore), derTime(notAfter))),
            name,
            keyPair.getPublic().getEncoded()));

      Signature signer = Signature.getInstance(signatureAlgorithm);
      signer.initSign(keyPair.getPrivate());
      // The signature covers exactly the DER bytes of tbs that go into the certificate.
      signer.update(tbs);
      byte[] signature = signer.sign();

      // BIT STRING contents start with the count of unused bits, 0 here, so the signature is
      // copied in at offset 1.
      byte[] bitString = new byte[signature.length + 1];
      System.arraycopy(signature, 0, bitString, 1, signature.length);
      // Certificate SEQUENCE: tbs, the same algorithm identifier again, and the signature BIT
      // STRING.
      byte[] certificate = der(0x30, concat(tbs, algorithmId, der(0x03, bitString)));

      // Parsing back gives a provider Certificate and throws CertificateException if the encoding
      // is malformed.
      return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
   }

   /** A DER element: tag, definite length, contents. */
   private static byte[] der(int tag, byte[] contents) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(tag);
      int length = contents.length;
      // Lengths below 128 take the one-byte short form.
      if (length < 0x80) {
         out.write(length);
      } else {
         // Long form: 0x80 plus the count of length bytes, then the length big-endian; 300 gives
         // 82 01 2C.
         int bytes = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
         out.write(0x80 | bytes);
         for (int i = bytes - 1; i >= 0; i--) {
            out.write((length >>> (8 * i)) & 0xff);
         }
      }
      out.write(contents, 0, contents.length);
      return out.toByteArray();
   }

   private static byte[] derOid(String oid) {
      String[] arcs = oid.split("\\.");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The first two arcs share one byte: 1.2 gives 1 * 40 + 2 = 42.
      out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
      for (int i = 2; i < arcs.length; i++) {
         long arc = Long.parseLong(arcs[i]);
         int groups = 1;
         // Counts the 7-bit groups the arc needs: 840 >>> 7 is 6 and 840 >>> 14 is 0, so two
         // groups.
         while ((arc >>> (7 * groups)) != 0) {
            groups++;
         }
         for (int g = groups - 1; g >= 0; g--) {
            int septet = (int) ((arc >>> (7 * g)) & 0x7f);
            // Every group but the last has its high bit set: 840 becomes 0x86 (6 | 0x80) then 0x48
            // (840 & 0x7f = 72).
            out.write(g > 0 ? septet | 0x80 : septet);
         }
      }
      return der(0x06, out.toByteArray());
   }

   /** UTCTime for the years 1950 to 2049, GeneralizedTime otherwise (RFC 5280). */
   private static byte[] derTime(Date date) {
      // The year is read in UTC, the zone used for formatting, so a date near the new year is
      // judged by the same year that is written.
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      calendar.setTime(date);
      int year = calendar.get(Calendar.YEAR);
      // 1949 and 2050 fall outside, so they are written as GeneralizedTime with a four-digit year.
      boolean utcTime = year >= 1950 && year < 2050;
      // Locale.ENGLISH keeps the digits ASCII.
      SimpleDateFormat format = new SimpleDateFormat(utcTime ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'",
            Locale.ENGLISH);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      // 0x17 is the UTCTime tag and 0x18 the GeneralizedTime tag.
      return der(utcTime ? 0x17 : 0x18, format.format(date).getBytes(StandardCharsets.US_ASCII));
   }

   private static byte[] concat(byte[]... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Parts are joined in argument order with nothing between them.
      for (byte[] part : parts) {
         out.write(part, 0, part.length);
      }
      return out.toByteArray();
   }
}
