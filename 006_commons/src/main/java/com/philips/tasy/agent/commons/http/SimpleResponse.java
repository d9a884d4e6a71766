/*
 * Reads the outcome of a request from its HttpURLConnection. The first read of status, headers or
 * content sends the request if it is not yet sent. Everything comes from the same connection, so
 * contentAsString consumes the stream that contentAsInputStream returns.
 */
package com.philips.tasy.agent.commons.http;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class SimpleResponse {
    private final HttpURLConnection connection;

    public SimpleResponse(HttpURLConnection connection) {
        Preconditions.checkArgument(Objects.nonNull(connection), "Missing connection");

        this.connection = connection;
    }

    public int getStatusCode() throws IOException {
        return connection.getResponseCode();
    }

    public String getStatusMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public String getHeaderString(String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Missing header name");
        // This returns null when the response has no such header.
        return connection.getHeaderField(name);
    }

    public InputStream contentAsInputStream() throws IOException {
        // For status codes of 400 and above, HttpURLConnection throws an IOException here instead
        // of returning the error body.
        return this.connection.getInputStream();
    }

    public String contentAsString() throws IOException {
        StringBuilder result = new StringBuilder();

        try (InputStream inputStream = contentAsInputStream();
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(inputStreamReader)) {

            String line = reader.readLine();

            while (line != null) {
                // Lines are joined without their line breaks, so a body "a\nb" reads as "ab".
                result.append(line);
                line = reader.readLine();
            }
        }

        return result.toString();
    }
}
