package de.vw.exam.client.utilities.util.user;

/**
 * The logged-in user: the operating system's user.
 */
public class Login {

	private static final Login INSTANCE = new Login();

	private final UserInfo userInfo = new UserInfo(System.getProperty("user.name")); //$NON-NLS-1$

	private Login() {
	}

	public static Login instance() {
		return INSTANCE;
	}

	public UserInfo getUserInfo() {
		return new UserInfo(userInfo);
	}
}
