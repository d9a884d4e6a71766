package com.philips.tasy.healthcheck.client.template;

/**
 * This enum represents how check the proxy configuration in the system
 * See {@link ProxyCallServer}
 */
enum EnProxy {

    /**
     * Read the configuration for the proxy from JVM
     */
    JVM,
    /**
     * Read the configuration for the proxy from arguments of the tool
     */
    ARGUMENTS,
    /**
     * The system connects directly, without a proxy
     */
    DIRECT;
}
