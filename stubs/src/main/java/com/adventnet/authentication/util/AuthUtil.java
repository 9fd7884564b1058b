/* Stand-in for the outside sign-in framework (no registry serves it): the credential of the request's
   thread and the salted password hash that the sign-in filter checks. */
package com.adventnet.authentication.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class AuthUtil {
	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();

	public static Credential getUserCredential() {
		return CREDENTIAL.get();
	}

	public static void setUserCredential(Credential credential) {
		CREDENTIAL.set(credential);
	}

	public static String hashPassword(String password, String salt) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
