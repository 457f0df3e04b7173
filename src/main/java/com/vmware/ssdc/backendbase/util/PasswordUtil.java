package com.vmware.ssdc.backendbase.util;

import com.vmware.ssdc.util.crypto.Crypto;

/**
 * Set of password utility methods, designed to be used as static ones if
 * needed.
 * 
 */
public final class PasswordUtil {

	/** Key size in bytes for token */
	private static final int TOKEN_KEY_SIZE_BYTES = 16; // 128-bit key

	/**
	 * Certain authentication mechanisms (SAML, etc) don't have a password in
	 * any sense that we can reasonably expect. To get around this, such users
	 * are stored with a pseudo password that will never itself match anything
	 * as would a normal password.
	 */
	private static final String PSEUDO_PASSWORD = "PSEUDO-秘{D9819108-825A-491f-89CC-41AD1B70F82A}";

	/** Never creatable */
	private PasswordUtil() {
	} // util class

	/**
	 * Checks that the hash of a <code>givenPlainTextPasswd</code> matches the
	 * <code>havePasswdHash</code>.
	 * 
	 * @param havePasswdHash
	 *            the stored password hash
	 * @param givenPlainTextPasswd
	 *            the plain text one to compare to the 'have'
	 * @return True if there's a match, else false.
	 */
	public static boolean checkPassword(final String havePasswdHash, final String givenPlainTextPasswd) {
		// Crypto.CheckHash takes the plain text first and the stored hash second, the reverse of
		// this method's parameter order.
		return Crypto.CheckHash(givenPlainTextPasswd, havePasswdHash);
	}

	/**
	 * Generates a random user token.
	 * 
	 * @return byte array which can be used for generating a user ticket.
	 */
	public static byte[] generateUserToken() {
		// Each call fills a new 16-byte array from the secure random source, so callers never
		// share a token.
		byte[] tokenKey = new byte[TOKEN_KEY_SIZE_BYTES];
		Crypto.getSecureRandom().nextBytes(tokenKey);

		return tokenKey;
	}

	/**
	 * Get the 'pseudo-password', which acts more like a maximally-strong
	 * password in some ways, but can't be used to authenticate (or, rather, the
	 * theoretical likelihood of randomly matching the pseudo-password is so low
	 * as to make it improbable enough to never account for; likewise, the
	 * pseudo-password will never be typed in, etc.).
	 * 
	 * @return Pseudo password
	 */
	public static String getPseudoPassword() {
		// Every call returns the same constant, so all such users are stored with an identical
		// value.
		return PSEUDO_PASSWORD;
	}

	/**
	 * Is a given password a pseudo password?
	 * 
	 * @param password
	 *            possible pseudo-password
	 * 
	 * @return true if the passed pseudo password is one; false if a regular
	 *         password or...something else.
	 */
	public static boolean isPseudoPassword(String password) {
		// This is an exact string comparison; a null argument returns false.
		return PSEUDO_PASSWORD.equals(password);
	}
}
