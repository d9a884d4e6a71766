/*
 * Builds URIs from separate parts and an optional query map. The constructor throws, so the class
 * is only used through its static methods.
 */
package com.philips.tasy.agent.commons.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.stream.Collectors;

public final class SimpleUniformResource {
    private SimpleUniformResource() {
        throw new UnsupportedOperationException();
    }

    public static URI buildURI(String scheme, String host, int port, String context, String path)
    throws URISyntaxException {
        return buildURI(scheme, host, port,context,path,null);
    }

    public static URI buildURI(String scheme, String host, int port, String context, String path, Map<String, String> query)
            throws URISyntaxException {
        // Context and path are concatenated as they are, so slashes come from the caller: "/app"
        // and "/status" give "/app/status". The URI constructor quotes characters that are illegal
        // in each part.
        return new URI(scheme, null, host, port, context + path, buildQuery(query), null);
    }

    private static String buildQuery(Map<String, String> query) {
        // Pairs are joined with commas in the map's iteration order, so {a=1, b=2} gives
        // "a=1,b=2". A null or empty map yields null, and the URI then has no query.
        if (query != null && !query.isEmpty()) {
            return query.entrySet().stream()
                    .map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
                    .collect(Collectors.joining(","));
        }
        return null;
    }
}
