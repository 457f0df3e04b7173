/*
 * Encrypts with AES-CBC and then authenticates IV and ciphertext with HMAC-SHA256, deriving both
 * working keys from one master key by HMAC with a label. encryptWithHmac and decryptWithHmac are
 * the stateless core; Encrypter binds them to one key and adds UTF-8 and Base64 for strings.
 * getDefaultEncrypter builds the one shared Encrypter lazily from the key that readOrCreateKey
 * reads, or first writes, under the class lock.
 */
package com.vmware.ssdc.util.crypto;

import org.apache.commons.codec.binary.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of stored secrets and login tokens: AES-128/CBC with a random IV, followed
 * by an HMAC-SHA256 over IV and ciphertext. The output is IV (16 bytes) + ciphertext + MAC (32
 * bytes). The AES and MAC keys are derived from the given key with HMAC-SHA256, so any key length
 * works.
 * <p>
 * The default encrypter uses the key in the file named by the system property
 * "encryption.key.file" (default {@code ~/.security/encryption.key}: 32 random bytes in Base64,
 * readable by the owner only). The file is created on first use if it does not exist. Secrets
 * stored with one key cannot be read with another, so the file must be kept with the database.
 */
public class EncryptionManager {

   private static final String KEY_FILE_PROPERTY = "encryption.key.file";

   /**
    * Used only when a key file is created; a key read from a file may have any non-zero length.
    */
   private static final int KEY_LENGTH = 32;
   private static final int IV_LENGTH = 16;
   private static final int MAC_LENGTH = 32;

   /**
    * Shared source for IVs and new key bytes.
    */
   private static final SecureRandom random = new SecureRandom();

   /**
    * Guarded by the class lock through getDefaultEncrypter; stays null after a failed key load, so
    * the next call tries again.
    */
   private static Encrypter defaultEncrypter;

   public static synchronized Encrypter getDefaultEncrypter() {
      if (defaultEncrypter == null) {
         defaultEncrypter = new Encrypter(readOrCreateKey());
      }
      return defaultEncrypter;
   }

   /**
    * Encrypts the data and authenticates the result with an HMAC.
    */
   public static byte[] encryptWithHmac(byte[] key, byte[] data) throws IOException {
      try {
         byte[] iv = new byte[IV_LENGTH];
         // A fresh IV on every call makes the same data encrypt to different outputs.
         random.nextBytes(iv);
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
         byte[] cipherText = cipher.doFinal(data);

         // PKCS5 padding always adds 1 to 16 bytes: 5 bytes of data give 16 bytes of ciphertext
         // and 64 in all, and exactly 16 bytes give 32 of ciphertext and 80 in all.
         byte[] result = new byte[IV_LENGTH + cipherText.length + MAC_LENGTH];
         System.arraycopy(iv, 0, result, 0, IV_LENGTH);
         System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
         // The MAC is taken over the IV and ciphertext already copied into result, before its own
         // slot is filled.
         byte[] mac = mac(key, result, IV_LENGTH + cipherText.length);
         System.arraycopy(mac, 0, result, IV_LENGTH + cipherText.length, MAC_LENGTH);
         return result;
      } catch (GeneralSecurityException e) {
         throw new IOException("Encryption failed", e);
      }
   }

   /**
    * Checks the HMAC and decrypts. Data that is too short, was changed or was encrypted with
    * another key throws IOException.
    */
   public static byte[] decryptWithHmac(byte[] key, byte[] data) throws IOException {
      // 48 bytes is IV plus MAC with no ciphertext; anything shorter cannot hold both.
      if (data == null || data.length < IV_LENGTH + MAC_LENGTH) {
         throw new IOException("Encrypted data is too short");
      }
      try {
         int macStart = data.length - MAC_LENGTH;
         // The MAC is checked before any decryption, so changed data or data under another key
         // fails with the integrity message and never reaches the padding check.
         byte[] expectedMac = mac(key, data, macStart);
         if (!MessageDigest.isEqual(expectedMac, Arrays.copyOfRange(data, macStart, data.length))) {
            throw new IOException("Encrypted data failed the integrity check");
         }
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         // The IV is the first 16 bytes, and the ciphertext is everything between it and the MAC.
         cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
         return cipher.doFinal(data, IV_LENGTH, macStart - IV_LENGTH);
      } catch (GeneralSecurityException e) {
         throw new IOException("Decryption failed", e);
      }
   }

   private static SecretKeySpec aesKey(byte[] key) throws GeneralSecurityException {
      // The first 16 of the 32 derived bytes, so the cipher is AES-128.
      return new SecretKeySpec(Arrays.copyOf(derive(key, "aes"), 16), "AES");
   }

   private static byte[] mac(byte[] key, byte[] data, int length) throws GeneralSecurityException {
      Mac mac = Mac.getInstance("HmacSHA256");
      // The MAC uses the full 32-byte key derived under its own label.
      mac.init(new SecretKeySpec(derive(key, "mac"), "HmacSHA256"));
      mac.update(data, 0, length);
      return mac.doFinal();
   }

   /**
    * HMAC of the label under the master key: "aes" and "mac" give unrelated keys, and a master key
    * of any non-empty length yields 32 bytes.
    */
   private static byte[] derive(byte[] key, String purpose) throws GeneralSecurityException {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(purpose.getBytes(StandardCharsets.UTF_8));
   }

   private static byte[] readOrCreateKey() {
      String defaultPath = System.getProperty("user.home") + File.separator + ".security"
            + File.separator + "encryption.key";
      // The system property, when set, replaces the path under the user's home.
      File file = new File(System.getProperty(KEY_FILE_PROPERTY, defaultPath));
      try {
         // Created only when missing; an existing file is never overwritten, so its key stays the
         // same.
         if (!file.exists()) {
            byte[] key = new byte[KEY_LENGTH];
            random.nextBytes(key);
            // getAbsoluteFile gives even a bare relative name a parent directory to create.
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
               dir.mkdirs();
            }
            Files.write(file.toPath(), Base64.encodeBase64(key));
            // Each pair first clears the permission for everyone and then grants it to the owner
            // alone; in the other order the second call would take it from the owner as well.
            file.setReadable(false, false);
            file.setReadable(true, true);
            file.setWritable(false, false);
            file.setWritable(true, true);
         }
         byte[] key = Base64.decodeBase64(new String(Files.readAllBytes(file.toPath()),
               StandardCharsets.US_ASCII).trim());
         // A file that decodes to no bytes fails here, with the file named in the message.
         if (key.length == 0) {
            throw new IllegalStateException("The encryption key file " + file + " is empty");
         }
         return key;
      } catch (IOException e) {
         // Unchecked because getDefaultEncrypter declares nothing; the field stays null, as noted
         // above.
         throw new IllegalStateException("Cannot read or create the encryption key file " + file, e);
      }
   }

   /**
    * Encrypts and decrypts with one fixed key. Strings are encrypted as their UTF-8 bytes and
    * the result is Base64 text.
    */
   public static class Encrypter {

      /**
       * Held as given for the encrypter's whole life.
       */
      private final byte[] key;

      private Encrypter(byte[] key) {
         this.key = key;
      }

      public String Encrypt(String plainText) {
         // Strings go UTF-8 bytes, then encryptWithHmac, then Base64; Decrypt reverses the same
         // steps.
         return Base64.encodeBase64String(Encrypt(plainText.getBytes(StandardCharsets.UTF_8)));
      }

      public String Decrypt(String cipherText) {
         return new String(Decrypt(Base64.decodeBase64(cipherText)), StandardCharsets.UTF_8);
      }

      public byte[] Encrypt(byte[] plain) {
         try {
            return encryptWithHmac(key, plain);
         } catch (IOException e) {
            // The checked IOException becomes IllegalStateException with the same message, so
            // tampered or wrong-key input surfaces as this unchecked exception.
            throw new IllegalStateException(e.getMessage(), e);
         }
      }

      public byte[] Decrypt(byte[] encrypted) {
         try {
            return decryptWithHmac(key, encrypted);
         } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
         }
      }
   }
}
