/*
 * Posts text to a hastebin-style paste server and turns the answer into a link. The constructor
 * fixes the base URL, bearer key and timeout. upload sends the content as UTF-8 to /documents and
 * accepts only a 2xx status. It then finds the document key in the body and appends it to the base
 * URL. Every outcome, I/O failures included, comes back as an UploadResult rather than as an
 * exception.
 */
package com.quabevan.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uploads text to HasteLog (hastebin protocol): POST {apiUrl}/documents
 * answers {"key":"<id>"}, and the document is then at {apiUrl}/<id>.
 */
public class HasteLogClient {

    /**
     * Finds the first "key":"..." pair anywhere in the body without parsing JSON; group 1 is the
     * key, which cannot contain a quote.
     */
    private static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]+)\"");

    /** Outcome of one upload. */
    public static final class UploadResult {
        public final boolean success;
        public final String  url;
        public final String  errorMessage;

        UploadResult(boolean success, String url, String errorMessage) {
            this.success      = success;
            this.url          = url;
            this.errorMessage = errorMessage;
        }
    }

    private final String apiUrl;
    private final String apiKey;
    private final int    timeoutMs;

    public HasteLogClient(String apiUrl, String apiKey, int timeoutMs) {
        this.apiUrl    = apiUrl;
        this.apiKey    = apiKey;
        this.timeoutMs = timeoutMs;
    }

    public UploadResult upload(String content) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl + "/documents").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            conn.setRequestProperty("Authorization", "Bearer " + apiKey);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }

            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                return new UploadResult(false, null, "HTTP " + status);
            }
            try (InputStream in = conn.getInputStream();
                 Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                // The \A delimiter makes next() return the whole body as one token; an empty body
                // has no token, so "" is searched and the upload counts as failed.
                Matcher m = KEY.matcher(body.hasNext() ? body.next() : "");
                return m.find() ? new UploadResult(true, apiUrl + "/" + m.group(1), null)
                                : new UploadResult(false, null, "No document key in the answer");
            }
        } catch (IOException e) {
            return new UploadResult(false, null, e.getMessage());
        }
    }
}
