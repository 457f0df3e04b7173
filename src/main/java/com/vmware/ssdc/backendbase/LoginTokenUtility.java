package com.vmware.ssdc.backendbase;

import com.vmware.ssdc.library.exceptions.LoginTokenException;
import com.vmware.ssdc.util.Convert;
import com.vmware.ssdc.util.crypto.EncryptionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Methods to serialize, encrypt, and deserialize LoginTokens. 
 *
 */
public class LoginTokenUtility
{
   /**
    * Layout is byte 0 for the version, followed by the ciphertext from encryptWithHmac.
    */
   private static final int VERSION_POS = 0;
   private static final int VERSION_LENGTH = 1;
   private static final byte VERSION_V1 = 1;

   /**
    * Serializes and encrypts a login token with an HMAC, and prepends a version byte. 
    * 
    * @param token The LoginToken
    * @param key The encryption key
    * @return An encrypted, base64-encoded LoginToken string
    * @throws IOException If an error occurs during serializing
    */
   public static String serializeEncrypted(LoginToken token, byte[] key) throws IOException
   {
      String serializedToken;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(token);
      oos.flush();
      oos.close();
      byte[] cipherText = EncryptionManager.encryptWithHmac(key, baos.toByteArray());
      byte[] versionedCipherText = prependVersionString(VERSION_V1, cipherText);
      serializedToken = Convert.toBase64String(versionedCipherText);

      return serializedToken;
   }

   private static byte[] prependVersionString(byte version, byte[] cipherText)
   {
      byte[] versionedCipherText = new byte[VERSION_LENGTH + cipherText.length];
      versionedCipherText[VERSION_POS] = version;
      System.arraycopy(cipherText, 0, versionedCipherText, VERSION_LENGTH, cipherText.length);
      return versionedCipherText;
   }

   private static byte[] extractCipherText(byte[] versionedCipherText)
   {
      byte[] cipherText = new byte[versionedCipherText.length - VERSION_LENGTH];
      System.arraycopy(versionedCipherText, VERSION_LENGTH, 
            cipherText, 0, versionedCipherText.length - VERSION_LENGTH);
      return cipherText;
   }

   private static byte getCipherTextVersion(byte[] versionedCipherText)
   {
      return versionedCipherText[VERSION_POS];
   }

   /**
    * Decrypts and deserializes a login token. Throws a LoginTokenException if the token
    * string is blank, too long, too short, or has an unknown version. 
    * 
    * @param tokenStr The serialized, encrypted LoginToken string
    * @param key The encryption key
    * @return A deserialized token
    * @throws IOException If an error occurs during decryption or deserialization
    * @throws ClassNotFoundException If the token cannot be deserialized into a LoginToken
    */
   public static LoginToken deserializeEncrypted(String tokenStr, byte[] key)
         throws IOException, ClassNotFoundException
   {
      LoginToken token;

      // The 4096-character cap is checked before base64 decoding, so oversized input is refused
      // before any decoding or decryption.
      if (StringUtils.isBlank(tokenStr)
            || tokenStr.length() > 4096)
      {
         throw new LoginTokenException();
      }

      byte[] versionedCipherText = Convert.fromBase64String(tokenStr);
      // At least one byte must follow the version byte. A lone version byte throws.
      if (versionedCipherText.length <= VERSION_LENGTH)
      {
         throw new LoginTokenException();
      }

      byte version = getCipherTextVersion(versionedCipherText);
      // Only version 1 is accepted. Any other first byte throws LoginTokenException.
      if (version == VERSION_V1)
      {
         byte[] cipherText = extractCipherText(versionedCipherText);
         byte[] tokenBytes = EncryptionManager.decryptWithHmac(key, cipherText);
         ByteArrayInputStream bais = new ByteArrayInputStream(tokenBytes);
         ObjectInputStream ois = new ObjectInputStream(bais);
         // Deserializing LoginToken goes through its proxy's readResolve, so the field checks run
         // here. A stream holding another class fails the cast.
         token = (LoginToken) ois.readObject();
         ois.close();
      }
      else
      {
         throw new LoginTokenException();
      }

      return token;
   }

}
