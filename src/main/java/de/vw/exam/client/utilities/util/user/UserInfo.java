/*
 * An immutable user identity. The public constructors either set the SID and domain to empty
 * strings or copy another instance, so those two fields stay non-null, while the name may be null.
 */
package de.vw.exam.client.utilities.util.user;

import java.util.Objects;

/**
 * Who works: the user's name, security id and domain. SID and domain are never <code>null</code>.
 */
public class UserInfo {

	private final String name;
	private final String userSID;
	private final String domain;

	public UserInfo(String name) {
		this(name, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public UserInfo(UserInfo other) {
		this(other.name, other.userSID, other.domain);
	}

	private UserInfo(String name, String userSID, String domain) {
		this.name = name;
		this.userSID = userSID;
		this.domain = domain;
	}

	public String getName() {
		return name;
	}

	public String getUserSID() {
		return userSID;
	}

	public String getDomain() {
		return domain;
	}

	public String getNameAtDomain() {
		// With name "user" and domain "corp" this gives "user@corp". With an empty domain it gives
		// only "user".
		return domain.isEmpty() ? name : name + '@' + domain;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UserInfo)) {
			return false;
		}
		UserInfo other = (UserInfo) obj;
		// The name is compared null-tolerantly, while the SID and domain rely on being non-null.
		return Objects.equals(name, other.name) && userSID.equals(other.userSID) && domain.equals(other.domain);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, userSID, domain);
	}
}
