/*
 * Makes fresh signing keys: each call builds a new RSA generator, sets it to 2048 bits and returns
 * a new pair, and the class holds no state and cannot be instantiated.
 */
package com.vmware.vcloud.common.crypt;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * Key material for signing.
 */
public class Crypt {

   private static final String KEY_ALGORITHM = "RSA";
   private static final int KEY_SIZE = 2048;

   private Crypt() {
   }

   /**
    * A new RSA key pair of 2048 bits.
    */
   public static KeyPair generateKeyPair() {
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
         generator.initialize(KEY_SIZE);
         return generator.generateKeyPair();
      } catch (NoSuchAlgorithmException e) {
         // The checked NoSuchAlgorithmException becomes an unchecked one, so callers need no
         // catch.
         throw new IllegalStateException("No RSA key pair generator.", e);
      }
   }
}
