/*
 * Sends JSON requests to the configured HTTPS API and returns the parsed JSON reply. request gets
 * its connection from openConnection, which rejects paths outside "/v1/" and any resulting URL
 * that is not HTTPS or that carries user info. request then sends a GET when body is null, or a
 * POST with the JSON body, and adds a bearer token when one is given. It reads a reply of at most
 * about 64 KiB, and any status of 400 or more becomes an exception carrying the server's "detail"
 * text.
 */
package com.priravan.hoteldesk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AccountApi {
    static JSONObject request(Context context, String path, JSONObject body, String token) throws Exception {
        HttpsURLConnection connection = openConnection(path);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(65_000);
        // Redirects are not followed, so a 3xx reply is read and parsed like a success because its
        // status is below 400.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(body == null ? "GET" : "POST");
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the exact byte count up front, so the body is not
                // buffered again by the connection.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null, so the
            // null check below is needed.
            try (InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (stream != null) {
                    byte[] buffer = new byte[4_096];
                    int length;
                    while ((length = stream.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                        // The size is checked after each chunk, so reading stops once more than
                        // 65,536 bytes have arrived.
                        if (output.size() > 65_536) throw new IOException("Response too large");
                    }
                }
                // A missing stream parses as an empty object, and a body that is not JSON throws
                // from the JSONObject constructor.
                JSONObject result = new JSONObject(stream == null ? "{}" : output.toString("UTF-8"));
                if (status >= 400) {
                    Object detail = result.opt("detail");
                    // A "detail" value that is not a string falls back to the fixed message.
                    throw new Exception(detail instanceof String ? (String) detail : "입력 정보를 확인해 주세요.");
                }
                return result;
            }
        } finally {
            // Runs on every exit path, including thrown errors.
            connection.disconnect();
        }
    }

    static HttpsURLConnection openConnection(String path) throws Exception {
        // For example "/v1/me" passes, while "v1/me" or a path with a line break throws before any
        // URL is built.
        if (!path.startsWith("/v1/") || path.contains("\\") || path.contains("\r") || path.contains("\n")) {
            throw new IllegalArgumentException("Invalid API path");
        }
        URL url = new URL(BuildConfig.API_BASE_URL + path);
        // The check runs on the parsed URL, so the scheme of the configured base URL is enforced
        // too, and forms such as "user@host" are refused.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
            throw new IllegalArgumentException("HTTPS is required");
        }
        return (HttpsURLConnection) url.openConnection();
    }
}
