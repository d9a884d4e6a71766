/*
 * Marker type with no methods, implemented by TomcatBasicDatasourceInfo.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

public interface ITomcatDatasourceInfo {
	
}
