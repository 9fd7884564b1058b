package com.adventnet.passtrix.db;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * The password of the superuser of the bundled PostgreSQL server, kept in the configuration encrypted with the product key.
 */
public class HandlePostgresSuperUserPassword {

	public static String getSuperUserPasswordFromDB() throws Exception {
		String stored = PMPUtils.getConfiguration("DB_SUPERUSER_PASSWORD");
		return stored != null && stored.startsWith("ENC:") ? PMPAPI.getInstance().getPMPED().decryptPassword(stored.substring(4)) : stored;
	}

	/** Applies the password to the superuser of the bundled PostgreSQL server. */
	public static void setSuperUserPassword(String password) throws Exception {
		try (java.sql.Connection con = PersistenceInitializer.getConnection(); java.sql.PreparedStatement ps = con.prepareStatement("ALTER USER postgres WITH PASSWORD ?")) {
			ps.setString(1, password);
			ps.execute();
		}
	}

	/** A new installation gets a random superuser password; it is kept only encrypted. */
	public static void encryptSuperUserPassword() throws Exception {
		if (PMPUtils.getConfiguration("DB_SUPERUSER_PASSWORD") == null) {
			byte[] password = new byte[16];
			new SecureRandom().nextBytes(password);
			PMPUtils.updateConfiguration("DB_SUPERUSER_PASSWORD", HexFormat.of().formatHex(password));
		}
		PMPUtils.encryptConfiguration("DB_SUPERUSER_PASSWORD");
	}
}
