/* Stand-in for the outside sign-in framework (no registry serves it): HTTP Basic against the stored logins
   and password hashes of enabled accounts whose user is not disabled. The principal is the login name; the roles are the user's role
   and the feature roles granted to it. */
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authentication.util.Credential;
import com.adventnet.persistence.PersistenceInitializer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class LoginFilter implements Filter {
	public void init(FilterConfig config) {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		Credential credential = null;
		String header = request.getHeader("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			if (colon > 0) {
				credential = signIn(pair.substring(0, colon), pair.substring(colon + 1), request.getRemoteAddr());
			}
		}
		if (credential == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"PassTrix\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		final Credential signedIn = credential;
		AuthUtil.setUserCredential(signedIn);
		try {
			chain.doFilter(new HttpServletRequestWrapper(request) {
				public Principal getUserPrincipal() {
					return signedIn::getLoginName;
				}

				public String getRemoteUser() {
					return signedIn.getLoginName();
				}

				public boolean isUserInRole(String role) {
					return signedIn.getRoles().contains(role);
				}
			}, response);
		} finally {
			AuthUtil.setUserCredential(null);
		}
	}

	static Credential signIn(String loginName, String password, String host) throws ServletException {
		try (Connection con = PersistenceInitializer.getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT l.USER_ID, a.ACCOUNT_ID, a.PASSWORD, a.SALT, l.DOMAINNAME, r.ROLENAME, r.ROLEID"
						+ " FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN Ptrx_UserDetails d ON d.USERID = l.USER_ID"
						+ " LEFT JOIN Ptrx_Roles r ON r.ROLEID = d.ROLEID LEFT JOIN Ptrx_UserStatus s ON s.USERID = l.USER_ID"
						+ " WHERE l.NAME = ? AND a.STATUS = 'ACTIVE' AND (s.STATUS IS NULL OR s.STATUS = 'ACTIVE')")) {
			ps.setString(1, loginName);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next() || !AuthUtil.hashPassword(password, rs.getString("SALT")).equals(rs.getString("PASSWORD"))) {
					return null;
				}
				List<String> roles = new ArrayList<String>();
				roles.add(rs.getString("ROLENAME"));
				try (PreparedStatement features = con.prepareStatement("SELECT FEATURENAME FROM Ptrx_RoleFeatures WHERE ROLEID = ?")) {
					features.setLong(1, rs.getLong("ROLEID"));
					try (ResultSet frs = features.executeQuery()) {
						while (frs.next()) {
							roles.add(frs.getString(1));
						}
					}
				}
				return new Credential(rs.getLong("USER_ID"), rs.getLong("ACCOUNT_ID"), loginName, rs.getString("DOMAINNAME"), host, roles);
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
