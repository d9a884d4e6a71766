/*
 * Checks a recorded WeblogicSecurityInfo against fixed expected names: each is* method returns
 * true only for an exact, case-sensitive match, and the matching get* method returns the expected
 * value, not the recorded one.
 */
package com.philips.tasy.healthcheck.client.collector.weblogic;

public final class WeblogicSecurityValidate {

	/**
	 * The loader also matches realms against this text and records it as the realm name, so
	 * isRealmName holds for every info that loader builds.
	 */
	public static final String REALM_NAME = "Philips WhebServidor";

	private final WeblogicSecurityInfo security;

	private static final String DEFAULT_AUTHENTICATOR = "DefaultAuthenticator";
	private static final String DEFAULT_IDENTITY_ASSERTER = "DefaultIdentityAsserter";

	WeblogicSecurityValidate(final WeblogicSecurityInfo security) {
		super();

		this.security = security;
	}

	public boolean isRealmName() {
		return REALM_NAME.equals(security.getRealmName());
	}

	public String getRealmName() {
		return REALM_NAME;
	}

	public boolean isDefaultAuthenticator() {
		return DEFAULT_AUTHENTICATOR.equals(security.getDefaultAuthenticator());
	}

	public String getDefaultAuthenticator() {
		return DEFAULT_AUTHENTICATOR;
	}

	public boolean isDefaultIdentityAsserter() {
		return DEFAULT_IDENTITY_ASSERTER.equals(security.getDefaultIdentityAsserter());
	}

	public String getDefaultIdentityAsserter() {
		return DEFAULT_IDENTITY_ASSERTER;
	}

}
