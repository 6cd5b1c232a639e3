/*
 * Signs a player in against the site's /auth/login endpoint and turns the JSON reply into a
 * Session. login sends the credentials with an optional 2FA code and any device key stored for
 * that login; a reply carrying a new device key is stored so later sign-ins can skip the code.
 * Failures become AuthException, flagged as transient for network errors, unparsable replies and
 * 5xx statuses, and as codeNeeded when the site asks for a code.
 */
package dalvonix.launcher.auth;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;

/** Вход на сайте: логин, пароль, код 2FA и ключ устройства, который избавляет от кода. */
public final class AuthClient {
    private final String baseUrl;
    private final DeviceKeys keys;

    public AuthClient(String baseUrl, DeviceKeys keys) {
        // Trailing slashes are stripped so appending /auth/login never yields a double slash; a
        // base ending in two slashes loses both.
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.keys = keys;
    }

    /** Ошибка входа или кошелька; transientError — стоит повторить позже (нет связи, 5xx). */
    public static final class AuthException extends Exception {
        public final boolean transientError;
        /** Сайт просит код 2FA. */
        public final boolean codeNeeded;

        public AuthException(String message, boolean transientError) {
            this(message, transientError, false);
        }

        AuthException(String message, boolean transientError, boolean codeNeeded) {
            super(message);
            this.transientError = transientError;
            this.codeNeeded = codeNeeded;
        }
    }

    /** code may be null or empty when the site has not asked for one. */
    public Session login(String login, String password, String code) throws AuthException {
        String key = keys.get(login);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("login", login);
        body.put("password", password);
        if (code != null && !code.isEmpty()) body.put("code", code);
        if (key != null) body.put("deviceKey", key);
        Http.Response resp;
        try {
            resp = Http.postJson(baseUrl + "/auth/login", Json.writeCompact(body));
        } catch (IOException e) {
            throw new AuthException("Сайт недоступен. Проверьте интернет.", true);
        }
        Map<String, Object> r;
        try {
            r = Json.parseObject(resp.body);
        } catch (RuntimeException e) {
            throw new AuthException("Сайт ответил некорректно (HTTP " + resp.code + ")", true);
        }
        if (!Json.bool(r, "ok", false)) {
            boolean codeNeeded = Json.bool(r, "needCode", false);
            // A key that was sent and still leaves a code to ask for is one the site refuses.
            if (codeNeeded && key != null) keys.forget(key);
            // The site's error text is shown when present; only 5xx statuses count as transient,
            // so 503 suggests retrying while 401 does not.
            throw new AuthException(Json.str(r, "error", "Ошибка (HTTP " + resp.code + ")"),
                    resp.code >= 500, codeNeeded);
        }
        // When the reply omits username, the typed login is used.
        String username = Json.str(r, "username", login);
        String deviceKey = Json.str(r, "deviceKey", null);
        if (deviceKey != null) keys.put(login, username, deviceKey);
        return new Session(username, Json.str(r, "uuid", ""), Json.str(r, "accessToken", ""), false, deviceKey);
    }
}
