// Stand-in for the maker's encryption library (not served): AES-GCM with a key shared with the
// user server stand-in (stubs/server), Base64 output so it travels in XML-RPC strings.
package se.netwise.mmx.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {

	private static final SecretKeySpec KEY = new SecretKeySpec(
		"mymmxtc-user-key".getBytes(StandardCharsets.UTF_8), "AES");

	/**
	 * Base64 of a random 12-byte IV followed by the AES-GCM cipher text of the UTF-8 text.
	 */
	public static String encrypt(String text) throws Exception {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/**
	 * The reverse of encrypt; throws when the text was not made by encrypt.
	 */
	public static String decrypt(String encrypted) throws Exception {
		byte[] in = Base64.getDecoder().decode(encrypted);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, in, 0, 12));
		return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
	}
}
