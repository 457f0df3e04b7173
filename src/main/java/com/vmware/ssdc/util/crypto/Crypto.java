/*
 * Hashes passwords with PBKDF2 and verifies them against stored strings that carry their own
 * iteration count and salt. ComputeHash draws a fresh salt, derives the hash and writes the four
 * $-separated fields; CheckHash parses those fields back and derives again with the stored values.
 * The shared SecureRandom is also handed out, for example to X509Util's password generator.
 */
package com.vmware.ssdc.util.crypto;

import org.apache.commons.codec.binary.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password hashing: PBKDF2 with HMAC-SHA256 and a random 16-byte salt. A hash is stored as
 * "pbkdf2-sha256$&lt;iterations&gt;$&lt;salt, Base64&gt;$&lt;hash, Base64&gt;" (under 100 characters).
 */
public class Crypto {

   private static final String PREFIX = "pbkdf2-sha256";
   private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
   private static final int ITERATIONS = 100000;
   private static final int SALT_BYTES = 16;
   private static final int HASH_BITS = 256;

   private static final SecureRandom secureRandom = new SecureRandom();

   public static SecureRandom getSecureRandom() {
      return secureRandom;
   }

   public static String ComputeHash(String plainText) {
      byte[] salt = new byte[SALT_BYTES];
      // A fresh salt on every call makes two hashes of the same password differ, so they can only
      // be compared through CheckHash.
      secureRandom.nextBytes(salt);
      byte[] hash = pbkdf2(plainText, salt, ITERATIONS);
      // Length for the defaults: 13 prefix chars, 6 for 100000, 24 Base64 chars for the 16-byte
      // salt, 44 for the 32-byte hash and 3 separators make 90.
      return PREFIX + "$" + ITERATIONS + "$" + Base64.encodeBase64String(salt) + "$"
            + Base64.encodeBase64String(hash);
   }

   /**
    * True when the plain text hashes to the stored hash. A null on either side, or a stored value
    * not in the ComputeHash form, gives false.
    */
   public static boolean CheckHash(String plainText, String hash) {
      if (plainText == null || hash == null) {
         return false;
      }
      // split drops trailing empty fields, so a value ending in "$" has fewer than four parts and
      // is refused below.
      String[] parts = hash.split("\\$");
      if (parts.length != 4 || !PREFIX.equals(parts[0])) {
         return false;
      }
      int iterations;
      try {
         // The count comes from the stored string, so hashes written with a different ITERATIONS
         // value still verify.
         iterations = Integer.parseInt(parts[1]);
      } catch (NumberFormatException e) {
         return false;
      }
      // Zero or negative counts are refused before they reach PBEKeySpec.
      if (iterations <= 0) {
         return false;
      }
      byte[] salt = Base64.decodeBase64(parts[2]);
      byte[] expected = Base64.decodeBase64(parts[3]);
      // MessageDigest.isEqual compares whole arrays, so the time taken does not depend on where
      // the bytes differ.
      return MessageDigest.isEqual(expected, pbkdf2(plainText, salt, iterations));
   }

   private static byte[] pbkdf2(String plainText, byte[] salt, int iterations) {
      PBEKeySpec spec = new PBEKeySpec(plainText.toCharArray(), salt, iterations, HASH_BITS);
      try {
         return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
      } catch (GeneralSecurityException e) {
         // A missing algorithm becomes unchecked, so neither public method declares a checked
         // exception.
         throw new IllegalStateException("Password hashing is not available", e);
      } finally {
         // Runs after success and failure alike, clearing the password chars held by the spec.
         spec.clearPassword();
      }
   }
}
