/*
 * Configures Jetty's CORS filter for the hub: createFilterHolder wraps a fresh instance with the
 * settings from initParameters, and getCorsHeaders lists the CORS response header names.
 */
package com.philips.tasy.agent.hub.filter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;

public class PreflightFilter
        extends CrossOriginFilter {

    public static FilterHolder createFilterHolder() {

        FilterHolder filter = new FilterHolder(new PreflightFilter());
        filter.setInitParameters(initParameters());
        return filter;
    }

    public static Map initParameters() {

        Map params = new HashMap();
        params.put(CrossOriginFilter.ALLOWED_METHODS_PARAM, "DELETE, GET, HEAD, OPTIONS, POST, PUT");
        // Headers a cross-origin request may carry; a preflight asking for any other header is not
        // granted.
        params.put(CrossOriginFilter.ALLOWED_HEADERS_PARAM, "Accept, Content-Type, Origin, X-Requested-With, idSessao, X-User, X-User-Alternative, X-User-ID");
        // With chaining off, the filter answers a preflight OPTIONS request itself instead of
        // passing it on down the chain.
        params.put(CrossOriginFilter.CHAIN_PREFLIGHT_PARAM, "false");
        return params;
    }

    public static Collection getCorsHeaders() {

        return Arrays.asList(
                "Access-Control-Allow-Origin",
                "Access-Control-Allow-Methods",
                "Access-Control-Allow-Headers",
                "Access-Control-Max-Age",
                "Access-Control-Allow-Credentials",
                "Access-Control-Expose-Headers",
                "Timing-Allow-Origin"
        );
    }
}
