/*
 * Holds one realm name together with its default authenticator and identity asserter names, as
 * read by WeblogicLoadInfo, which stores an empty string for any name it could not read; toString
 * lists all three.
 */
package com.philips.tasy.healthcheck.client.collector.weblogic;

public final class WeblogicSecurityInfo {

	private final String realmName;
	private final String defaultAuthenticator;
	private final String defaultIdentityAsserter;

	/**
	 * Package-private, so only code in this package creates instances.
	 */
	WeblogicSecurityInfo(final String realmName,
			final String defaultAuthenticator,
			final String defaultIdentityAsserter) {
		super();

		this.realmName = realmName;
		this.defaultAuthenticator = defaultAuthenticator;
		this.defaultIdentityAsserter = defaultIdentityAsserter;
	}

	public String getRealmName() {
		return realmName;
	}

	public String getDefaultAuthenticator() {
		return defaultAuthenticator;
	}

	public String getDefaultIdentityAsserter() {
		return defaultIdentityAsserter;
	}

	@Override
	public String toString() {
		return "WeblogicSecurityInfo"
				+ " [realmName=" + realmName
				+ ", defaultAuthenticator=" + defaultAuthenticator
				+ ", defaultIdentityAsserter=" + defaultIdentityAsserter
				+ "]";
	}

}
