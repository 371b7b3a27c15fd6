package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for Tidal's OAuth server, on this machine, with one client registered: the app's
 * client id (AppSettings' tId, as the app sends it) with its redirect URI (res/raw/auth_config.json).
 * GET /authorize asks for a code (response_type=code) for that client and redirect_uri with a
 * PKCE challenge (code_challenge_method=S256); anything else gets 400. It shows the login page,
 * whose answer (POST /authorize with username, password and the state the page carries) is
 * checked against the account the server holds (the renderer stand-in's Tidal account) and
 * redirected to the redirect_uri with a one-time code and the state, or refused with 401. POST
 * /token exchanges the code (grant_type=authorization_code, with the client_id and redirect_uri
 * of its authorization and the code_verifier whose SHA-256, Base64url without padding, is the
 * challenge) or a refresh token (grant_type=refresh_token, its client_id) for an access token,
 * as JSON; another client_id gets 401 invalid_client, any other mismatch 400 invalid_grant.
 * {@link #issued} tells the API stand-in which access tokens it handed out.
 */
public class TidalOAuthServer {
    static final String USER_ID = "4711";
    static final String CLIENT_ID = "Nk82R3pRTmVMYnpRM0h4YQ", REDIRECT_URI = "upnpcontroller://auth";
    /** The access tokens every instance issued; numbers count on across instances. */
    static final Set<String> ACCESS_TOKENS = ConcurrentHashMap.newKeySet();
    static final AtomicInteger ISSUED = new AtomicInteger();
    final HttpServer server;
    /** The code_challenge of each login page shown, by its state. */
    final Map<String, String> pending = new HashMap<>();
    /** Each code's user and code_challenge. */
    final Map<String, String[]> codes = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();

    public TidalOAuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether an instance of this server issued the access token. */
    public static boolean issued(String token) {
        return ACCESS_TOKENS.contains(token);
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized void authorize(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (!"code".equals(query.get("response_type")) || !CLIENT_ID.equals(query.get("client_id"))
                    || !REDIRECT_URI.equals(query.get("redirect_uri")) || !"S256".equals(query.get("code_challenge_method"))
                    || query.getOrDefault("code_challenge", "").isEmpty()) {
                send(exchange, 400, "text/html", "<html><body>Invalid authorization request</body></html>");
                return;
            }
            String state = query.getOrDefault("state", "");
            pending.put(state, query.get("code_challenge"));
            send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/authorize\">"
                    + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<input type=\"hidden\" name=\"state\" value=\"" + state + "\">"
                    + "<input type=\"submit\" value=\"Log in\"></form></body></html>");
            return;
        }
        Map<String, String> answer = form(body(exchange));
        String[] account = SimulatedRenderer.SERVICE_USERS.get("tidalhifi.com");
        String challenge = pending.get(answer.getOrDefault("state", ""));
        if (challenge == null) {
            send(exchange, 400, "text/html", "<html><body>No login in progress</body></html>");
            return;
        }
        if (!account[0].equals(answer.get("username")) || !account[1].equals(answer.get("password"))) {
            send(exchange, 401, "text/html", "<html><body>Wrong user name or password</body></html>");
            return;
        }
        pending.remove(answer.getOrDefault("state", ""));
        String code = "code-" + ISSUED.incrementAndGet();
        codes.put(code, new String[]{account[0], challenge});
        exchange.getResponseHeaders().set("Location", REDIRECT_URI + "?code=" + code
                + "&state=" + URLEncoder.encode(answer.getOrDefault("state", ""), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** The PKCE S256 challenge of a verifier: its SHA-256, Base64url without padding. */
    static String challenge(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void token(HttpExchange exchange) throws IOException {
        Map<String, String> request = form(body(exchange));
        if (!CLIENT_ID.equals(request.get("client_id"))) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        String user = null;
        if ("refresh_token".equals(request.get("grant_type"))) {
            user = refreshTokens.get(request.get("refresh_token"));
        } else if ("authorization_code".equals(request.get("grant_type"))) {
            String[] code = codes.remove(request.get("code"));
            if (code != null && REDIRECT_URI.equals(request.get("redirect_uri"))
                    && code[1].equals(challenge(request.getOrDefault("code_verifier", "")))) {
                user = code[0];
            }
        }
        if (user == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refresh = "refresh-" + ISSUED.incrementAndGet(), access = "access-" + ISSUED.incrementAndGet();
        refreshTokens.put(refresh, user);
        ACCESS_TOKENS.add(access);
        send(exchange, 200, "application/json", "{\"access_token\":\"" + access + "\",\"refresh_token\":\""
                + refresh + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"user_id\":" + USER_ID
                + ",\"user\":{\"userId\":" + USER_ID + ",\"username\":\"" + user + "\",\"countryCode\":\"US\"}}");
    }
}
