package com.adventnet.passtrix.ed;

import com.adventnet.passtrix.PMPUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The product key and the cipher keyed by it. The key is kept in conf/pmp_key.key under server.home; a
 * new random key is written there when the file is absent.
 */
public class PMPAPI {

	/** The password of the database user is kept encrypted with the product key. */
	public static void updateDatabaseUserPassword() throws Exception {
		PMPUtils.encryptConfiguration("DB_USER_PASSWORD");
	}

	private static final PMPAPI INSTANCE = new PMPAPI();

	private static PMPED pmped;

	public static PMPAPI getInstance() {
		return INSTANCE;
	}

	public static synchronized String getPMPKey() throws IOException {
		File keyFile = new File(System.getProperty("server.home", ".."), "conf/pmp_key.key");
		if (!keyFile.isFile()) {
			byte[] key = new byte[32];
			new SecureRandom().nextBytes(key);
			keyFile.getParentFile().mkdirs();
			Files.write(keyFile.toPath(), Base64.getEncoder().encodeToString(key).getBytes(StandardCharsets.US_ASCII));
		}
		return new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim();
	}

	public static synchronized void initializePMPED() throws IOException {
		pmped = new PMPED(Base64.getDecoder().decode(getPMPKey()));
	}

	public synchronized PMPED getPMPED() throws IOException {
		if (pmped == null) {
			initializePMPED();
		}
		return pmped;
	}

}
