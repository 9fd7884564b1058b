package com.adventnet.passtrix;

import java.util.Properties;
import java.util.Iterator;
import com.adventnet.persistence.Row;

import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.persistence.DataAccessException;


public class AMPPMPIntegUtil {

	/** The gateway settings an administrator stored in the database (Ptrx_GatewaySettings). */
	public static Properties getGatewaySettingsFromDB() throws DataAccessException {
		Properties props = new Properties();
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_GatewaySettings", null).getRows("Ptrx_GatewaySettings"); it.hasNext();) {
			Row row = it.next();
			props.setProperty((String) row.get("PARAMNAME"), (String) row.get("PARAMVALUE"));
		}
		return props;
	}

	/** The connection users the licence allows. */
	public static Long getAllowedConnectionUserCount() {
		return FeatureEditionMapper.getAllowedConnectionUsers();
	}

	/** Whether the role is the connection-user role, whose users only open remote connections. */
	public static boolean isConnectionTypeRole(Long ptrxRoleId) throws DataAccessException {
		return "Connection User".equals(RoleUtil.getUserRoleName(ptrxRoleId));
	}

}
