package com.adventnet.passtrix.ed;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the secrets the product stores (AES-256-GCM, keyed by the product key). The text
 * form is Base64 of a random 12-byte IV followed by the cipher text and its tag.
 */
public class PMPED {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKeySpec key;

	PMPED(byte[] keyBytes) {
		this.key = new SecretKeySpec(keyBytes, "AES");
	}

	public String encryptPassword(String plainText) throws Exception {
		if (plainText == null) {
			return null;
		}
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public String decryptPassword(String cipherText) throws Exception {
		if (cipherText == null) {
			return null;
		}
		byte[] in = Base64.getDecoder().decode(cipherText);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
		return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
	}
}
