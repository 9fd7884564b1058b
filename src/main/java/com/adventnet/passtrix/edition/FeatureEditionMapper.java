package com.adventnet.passtrix.edition;

import com.adventnet.tools.license.LicenseChecker;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

/**
 * The edition and product model the licence grants. The licence checker refuses every licence, so the product
 * runs as the free edition of the password manager, with the free edition's administrator quota.
 */
public class FeatureEditionMapper {

	/** Whether the licence grants the add-on of this name (its term set to true). */
	public static boolean isAddOnLicensed(String addOn) {
		return LICENCE != null && Boolean.parseBoolean(LICENCE.getProperty(addOn));
	}

	public static final byte FREE_EDITION = 0;
	public static final byte STANDARD_EDITION = 1;
	public static final byte PREMIUM_EDITION = 2;
	public static final byte ENTERPRISE_EDITION = 3;
	public static final byte STANDARD_NG_EDITION = 4;
	private static final String[] EDITIONS = { "Free", "Standard", "Premium", "Enterprise", "StandardNG" };

	/** The administrators the free edition allows. */
	public static final int FREE_EDITION_ADMINISTRATORS = 2;

	/** What the product is licensed for: password management, remote access management, or both. */
	public enum ProductModel {
		PMP((byte) 1), RAM((byte) 2), PAM((byte) 3);

		public final byte productComponents;

		ProductModel(byte productComponents) {
			this.productComponents = productComponents;
		}
	}

	/** The terms of the installed licence, null when the licence checker refuses it. */
	private static final Properties LICENCE = LicenseChecker.check(new File(System.getProperty("server.home", "."), "conf/License.xml"));

	public static byte getEditionNumber(String edition) {
		int index = Arrays.asList(EDITIONS).indexOf(edition);
		return (byte) (index < 0 ? FREE_EDITION : index);
	}

	public static String getEditionName(byte edition) {
		return EDITIONS[edition];
	}

	public static byte getCurrentEdition() {
		return LICENCE == null ? FREE_EDITION : getEditionNumber(LICENCE.getProperty("Edition"));
	}

	public static ProductModel getCurrentProductModel() {
		return LICENCE == null ? ProductModel.PMP : ProductModel.valueOf(LICENCE.getProperty("ProductModel"));
	}

	public static byte getProductModelFromString(String productModel) {
		return ProductModel.valueOf(productModel).productComponents;
	}

	/** The administrators the licence allows. */
	public static int getAllowedAdministrators() {
		return LICENCE == null ? FREE_EDITION_ADMINISTRATORS : Integer.parseInt(LICENCE.getProperty("Administrators"));
	}

	/** The connection users the licence allows; the free edition allows none. */
	public static long getAllowedConnectionUsers() {
		return LICENCE == null ? 0L : Long.parseLong(LICENCE.getProperty("ConnectionUsers", "0"));
	}

	public static boolean isRAMOnly() {
		return getCurrentProductModel() == ProductModel.RAM;
	}

	public static boolean isPAM() {
		return getCurrentProductModel() == ProductModel.PAM;
	}

	public static boolean isStandardEdition() {
		return getCurrentEdition() == STANDARD_EDITION;
	}

	public static boolean isStandardNGEdition() {
		return getCurrentEdition() == STANDARD_NG_EDITION;
	}

	public static boolean isEnterpriseEdition() {
		return getCurrentEdition() == ENTERPRISE_EDITION;
	}
}
