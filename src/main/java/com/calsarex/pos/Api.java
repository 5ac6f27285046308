/*
 * Talks to the server whose base address is a string resource, appending each request path to it.
 * Two request methods use the same steps: call sends an optional JSON body, and uploadPhoto sends
 * one picked image as multipart form data. Both go through open, which sets timeouts, the JSON
 * Accept header and the saved bearer token. Both then go through answer, which reads and judges
 * the reply. call and uploadPhoto block on the network, so Android callers must run them off the
 * main thread.
 */
package com.calsarex.pos;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

// The app's HTTP client for the shop server: JSON in and out, with the signed-in user's bearer token
final class Api {
    private Api() {}

    /**
     * Returns the saved token. The empty default means no one is signed in, and open then sends no
     * Authorization header.
     */
    static String token(Context context) {
        return context.getSharedPreferences("tt", Context.MODE_PRIVATE).getString("token", "");
    }

    static String base(Context context) {
        return context.getString(R.string.server_url);
    }

    /**
     * Returns the parsed reply for a 2xx status and throws for any other. A null body sends no
     * payload and no Content-Type.
     */
    static JSONObject call(Context context, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = open(context, path);
        // HttpURLConnection has no PATCH: the server reads the override header
        connection.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        if (method.equals("PATCH")) connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        if (body != null) {
            // Headers must be set before the output stream is opened, because writing the body
            // commits the request.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return answer(connection);
    }

    /**
     * The whole image is read into memory before connecting, so an unreadable photo throws before
     * any request is made.
     */
    static JSONObject uploadPhoto(Context context, String path, Uri photo) throws Exception {
        byte[] bytes;
        try (InputStream input = context.getContentResolver().openInputStream(photo)) {
            if (input == null) throw new Exception("Cannot read the chosen photo");
            bytes = readAll(input);
        }
        // The resolver's MIME type labels the part; when it is unknown, the part falls back to
        // application/octet-stream.
        String type = context.getContentResolver().getType(photo);
        // A random UUID with its hyphens removed forms a boundary that is unlikely to appear
        // inside the image bytes.
        String boundary = "pos" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = open(context, path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream output = connection.getOutputStream()) {
            // There is a single part named image. The body ends with the boundary followed by two
            // dashes, which closes the multipart payload.
            output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"product\"\r\n"
                    + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            output.write(bytes);
            output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return answer(connection);
    }

    private static HttpURLConnection open(Context context, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base(context) + path).openConnection();
        // Connecting may take 10 s and reading 20 s; past that, the call throws.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        String token = token(context);
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    private static JSONObject answer(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        // A status below 400 reads the normal stream and anything else reads the error stream. The
        // error stream can be null, which leaves the text empty, and empty text parses as {}.
        InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = "";
        if (stream != null) try (InputStream input = stream) {
            text = new String(readAll(input), StandardCharsets.UTF_8).trim();
        }
        connection.disconnect();
        JSONObject response;
        // A body that is not JSON throws "Server error N" even for a 2xx status. For example, an
        // HTML 502 page gives "Server error 502".
        try {
            response = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception error) {
            throw new Exception("Server error " + status);
        }
        // Any status outside 200 to 299 throws, including 3xx replies read above. The message is
        // the server's error field if present, otherwise the generic one.
        if (status < 200 || status > 299)
            throw new Exception(response.optString("error", "Server error " + status));
        return response;
    }

    /**
     * Reads 8 KiB at a time until end of stream. It never closes the stream; callers do that with
     * try-with-resources.
     */
    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
        return bytes.toByteArray();
    }
}
