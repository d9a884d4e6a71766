/*
 * Lazily created process-wide entry point that loads Tomcat information once and hands out
 * validators and fixers over it. getInstance uses double-checked locking on a volatile field.
 * close drops the instance, so the next getInstance builds a new one with empty caches.
 * getValidate calls getInfo first, so the validator works on the cached info.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

import java.util.logging.Logger;

public final class TomcatCheck {
	private static volatile TomcatCheck tomcatCheck;
	private TomcatInfo tomcatInfo;
	private TomcatValidate tomcatValidate;

	private static final Logger LOG = Logger.getLogger(TomcatCheck.class.getName());

	private TomcatCheck() {
		LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
	}

	public static TomcatCheck getInstance() {
		if (tomcatCheck == null) {
			synchronized (TomcatCheck.class) {
				if (tomcatCheck == null) {
					tomcatCheck = new TomcatCheck();
				}
			}
		}

		return tomcatCheck;
	}

	/**
	 * Callers that still hold the old instance keep it and its cached info.
	 */
	public static synchronized void close() {
		tomcatCheck = null;
	}

	public TomcatInfo getInfo() {
		if (tomcatInfo == null) {
			tomcatInfo = new TomcatLoadInfo().getTomcatInfo();
		}

		return tomcatInfo;
	}

	public TomcatValidate getValidate() {
		if (tomcatValidate == null) {
			tomcatValidate = new TomcatValidate(getInfo());
		}

		return tomcatValidate;
	}

	public TomcatBasicDatasourceValidate getDatasourceValidate(TomcatBasicDatasourceInfo datasourceInfo) {
		return new TomcatBasicDatasourceValidate(datasourceInfo);
	}

	public TomcatPoolDatasourceValidate getDatasourceValidate(TomcatPoolDatasourceInfo datasourceInfo) {
		return new TomcatPoolDatasourceValidate(datasourceInfo);
	}

	public TomcatFix getFix() {
		return new TomcatFix();
	}
}
