/*
 * Wraps HttpURLConnection in a small client. open applies the timeouts, redirect following,
 * User-Agent and JSON Accept header to every request. get and postJson set the method, an optional
 * bearer header and, for POST, a UTF-8 body, then hand off to read. read returns the status code
 * with the response text. join builds a URL from a base and a relative path, percent-encoding each
 * segment.
 */
package dalvonix.launcher.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Минимальный HTTP-клиент (GET/POST application/json) поверх HttpURLConnection. */
public final class Http {

    /**
     * Sent as User-Agent on every connection made through open.
     */
    public static final String USER_AGENT = "DalvoNixLauncher/2.6.0";

    private Http() {}

    /** Код ответа и тело как UTF-8 строка. */
    public static final class Response {
        public final int code;
        public final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    public static Response get(String url) throws IOException {
        HttpURLConnection c = open(url);
        c.setRequestMethod("GET");
        return read(c);
    }

    public static Response postJson(String url, String json) throws IOException {
        return postJson(url, json, null);
    }

    /** GET с заголовком Authorization: Bearer, если токен задан. */
    public static Response get(String url, String bearerToken) throws IOException {
        HttpURLConnection c = open(url);
        c.setRequestMethod("GET");
        if (bearerToken != null) {
            c.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        return read(c);
    }

    public static Response postJson(String url, String json, String bearerToken) throws IOException {
        HttpURLConnection c = open(url);
        if (bearerToken != null) {
            c.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        c.setRequestMethod("POST");
        // Required before getOutputStream can be used to send the JSON body; read runs only after
        // the output stream is closed.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        return read(c);
    }

    /**
     * Connect timeout is 10 s and read timeout 30 s; callers may override after opening, as the
     * jar download raises the read timeout to 60 s.
     */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", USER_AGENT);
        c.setRequestProperty("Accept", "application/json");
        return c;
    }

    private static Response read(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        // For codes 400 and above getInputStream throws, so the error stream is read instead; it
        // can be null, and then the body stays empty.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String body = "";
        if (in != null) {
            try (InputStream stream = in; ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                byte[] tmp = new byte[8192];
                int n;
                while ((n = stream.read(tmp)) > 0) {
                    buf.write(tmp, 0, n);
                }
                body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        c.disconnect();
        return new Response(code, body);
    }

    /**
     * Добавляет относительный путь (разделители / или \) к базовому URL, кодируя каждый сегмент пути.
     */
    public static String join(String base, String relative) {
        StringBuilder url = new StringBuilder(base);
        if (!base.endsWith("/")) {
            url.append('/');
        }
        String[] parts = relative.replace('\\', '/').split("/");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                url.append('/');
            }
            url.append(encodeSegment(parts[i]));
        }
        return url.toString();
    }

    private static String encodeSegment(String segment) {
        StringBuilder out = new StringBuilder();
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            // Masking makes the byte unsigned, so non-ASCII bytes compare and format as 80–FF
            // instead of negative values.
            int c = b & 0xFF;
            // Letters, digits and -_.~+ stay literal; every other UTF-8 byte is escaped, e.g. "é"
            // (C3 A9) becomes "%C3%A9".
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '~' || c == '+') {
                out.append((char) c);
            } else {
                out.append('%').append(String.format("%02X", c));
            }
        }
        return out.toString();
    }
}
