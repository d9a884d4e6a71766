/*
 * Builds and sends one HTTP request through HttpURLConnection. The URL is fixed at construction,
 * and the method and media type are set by chained calls. go or go(body) then opens a fresh
 * connection and wraps it in a SimpleResponse, so one builder can issue several requests. The
 * plain go sets no headers and sends no body. go(body) sets Accept and Content-Type to the media
 * type and writes the body as UTF-8.
 */
package com.philips.tasy.agent.commons.http;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class SimpleRequest {
    private static final String MISSING_HTTP_METHOD_MESSAGE = "Missing http method";
    private static final String MISSING_MEDIA_TYPE_MESSAGE = "Missing media type";
    private static final String MISSING_URI_OR_URL_MESSAGE = "Missing URI/URL";

    private final URL url;
    private String method;
    private String mediaType;

    public SimpleRequest(String url) throws MalformedURLException {
        // Null or empty input fails here with IllegalArgumentException before new URL is reached.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(url), MISSING_URI_OR_URL_MESSAGE);
        this.url = new URL(url);
    }

    public SimpleRequest(URI uri) throws MalformedURLException {
        Preconditions.checkArgument(Objects.nonNull(uri), MISSING_URI_OR_URL_MESSAGE);
        // toURL throws IllegalArgumentException for a relative URI and MalformedURLException when
        // no handler exists for the scheme.
        this.url = uri.toURL();
    }

    public SimpleRequest method(String method) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(method), MISSING_HTTP_METHOD_MESSAGE);

        this.method = method;

        return this;
    }

    public SimpleRequest mediaType(String mediaType) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(mediaType), MISSING_MEDIA_TYPE_MESSAGE);

        this.mediaType = mediaType;

        return this;
    }

    public SimpleResponse go() throws IOException {
        // The method is checked here rather than at construction because it is set later through
        // method(). No media type is needed without a body.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(method), MISSING_HTTP_METHOD_MESSAGE);

        // Opening does not contact the server. For this variant the request is only made when
        // SimpleResponse first reads the status, headers or content.
        HttpURLConnection connection = openConnection();

        // Only connecting is bounded, to 5000 ms. No read timeout is set.
        connection.setConnectTimeout(5000);
        connection.setRequestMethod(method);

        return new SimpleResponse(connection);
    }

    public SimpleResponse go(String body) throws IOException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(body), "Missing body");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(method), MISSING_HTTP_METHOD_MESSAGE);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(mediaType), MISSING_MEDIA_TYPE_MESSAGE);

        HttpURLConnection connection = openConnection();

        connection.setConnectTimeout(5000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", mediaType);
        connection.setRequestProperty("Content-Type", mediaType);
        // This must come before getOutputStream, which refuses output on a connection without it.
        connection.setDoOutput(true);

        // Closing the writer and stream completes the body before any response is read.
        try (OutputStream stream = connection.getOutputStream();
             OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8.name())) {
            writer.write(body);
            writer.flush();
        }

        return new SimpleResponse(connection);
    }

    private HttpURLConnection openConnection() throws IOException {
        return (HttpURLConnection) this.url.openConnection();
    }
}
