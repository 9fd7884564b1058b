/* Stand-in for the outside sign-in framework's credential (no registry serves it): who signed in to this
   request, from where, with which roles. */
package com.adventnet.authentication.util;

import java.util.List;

public class Credential {
	private final Long userId;
	private final Long accountId;
	private final String loginName;
	private final String domainName;
	private final String hostName;
	private final List<String> roles;

	public Credential(Long userId, Long accountId, String loginName, String domainName, String hostName, List<String> roles) {
		this.userId = userId;
		this.accountId = accountId;
		this.loginName = loginName;
		this.domainName = domainName;
		this.hostName = hostName;
		this.roles = roles;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getAccountId() {
		return accountId;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getHostName() {
		return hostName;
	}

	public List<String> getRoles() {
		return roles;
	}
}
