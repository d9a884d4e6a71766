/*
 * Keeps one lazily created instance per process, made through double-checked locking. That
 * instance loads the WebLogic info on the first getInfo or getValidate call. After that it keeps
 * returning the same info and validation. Datasource and security validators and WeblogicFix
 * objects are built anew on each call and not kept.
 */
package com.philips.tasy.healthcheck.client.collector.weblogic;

import java.util.logging.Logger;

/**
 * Process-wide holder that caches the loaded WebLogic info and its validation after first use.
 */
public final class WeblogicCheck {
	/**
	 * volatile makes the instance written inside the lock visible to threads that read it without
	 * locking.
	 */
	private static volatile WeblogicCheck weblogicCheck;
	private WeblogicInfo weblogicInfo;
	private WeblogicValidate weblogicValidate;

	private static final Logger LOG = Logger.getLogger(WeblogicCheck.class.getName());

	private WeblogicCheck() {
		LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
	}

	public static WeblogicCheck getInstance() {
		if (weblogicCheck == null) {
			synchronized (WeblogicCheck.class) {
				if (weblogicCheck == null) {
					weblogicCheck = new WeblogicCheck();
				}
			}
		}

		return weblogicCheck;
	}

	public WeblogicInfo getInfo() {
		if (weblogicInfo == null) {
			weblogicInfo = new WeblogicLoadInfo().getWeblogicInfo();
		}

		return weblogicInfo;
	}

	public WeblogicValidate getValidate() {
		if (weblogicValidate == null) {
			// Builds on getInfo, so the first call here also loads the info.
			weblogicValidate = new WeblogicValidate(getInfo());
		}

		return weblogicValidate;
	}

	/**
	 * Not cached: every call wraps the given datasource info in a new validator.
	 */
	public WeblogicDatasourceValidate getDatasourceValidate(WeblogicDatasourceInfo datasourceInfo) {
		return new WeblogicDatasourceValidate(datasourceInfo);
	}

	public WeblogicSecurityValidate getSecurityValidate(WeblogicSecurityInfo securityInfo) {
		return new WeblogicSecurityValidate(securityInfo);
	}

	public WeblogicFix getFix(String user, String pass) {
		return new WeblogicFix(user, pass);
	}
}
