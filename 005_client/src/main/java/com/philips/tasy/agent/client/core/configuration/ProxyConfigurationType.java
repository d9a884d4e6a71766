/*
 * Names the three proxy modes that ProxyConfiguration.apply() acts on; orDefault() maps a null
 * type to NO_PROXY.
 */
package com.philips.tasy.agent.client.core.configuration;

public enum ProxyConfigurationType {
    NO_PROXY,
    SYSTEM_PROXY,
    CUSTOM_PROXY;

    public static ProxyConfigurationType getDefault(){
        return NO_PROXY;
    }

    public static ProxyConfigurationType orDefault(ProxyConfigurationType type){
        if (type == null){
            return getDefault();
        }

        return type;
    }
}
