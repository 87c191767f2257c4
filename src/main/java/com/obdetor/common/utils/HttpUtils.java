package com.obdetor.common.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class HttpUtils {

    /**
     * POSTs the file's bytes as the request body. Returns the response body's stream when the
     * server answers 200, null for any other status; a connection failure throws.
     */
    public static InputStream postFile(String url, File file, Context context) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/zip");
        conn.setFixedLengthStreamingMode(file.length());
        try (OutputStream out = conn.getOutputStream()) {
            Files.copy(file.toPath(), out);
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            return null;
        }
        return conn.getInputStream();
    }
}
