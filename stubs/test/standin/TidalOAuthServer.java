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
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Tidal's OAuth server, on this machine. GET /authorize shows the login page; its
 * answer (POST /authorize with username, password, redirect_uri and state) is checked against the
 * account the server holds (the renderer stand-in's Tidal account) and redirected to redirect_uri
 * with a one-time code and the state, or refused with 401. POST /token exchanges the code
 * (grant_type=authorization_code) or a refresh token (grant_type=refresh_token) for an access
 * token, as JSON.
 */
public class TidalOAuthServer {
    static final String USER_ID = "4711";
    final HttpServer server;
    final Map<String, String> codes = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    int issued;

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
            send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/authorize\">"
                    + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + query.getOrDefault("redirect_uri", "") + "\">"
                    + "<input type=\"hidden\" name=\"state\" value=\"" + query.getOrDefault("state", "") + "\">"
                    + "<input type=\"submit\" value=\"Log in\"></form></body></html>");
            return;
        }
        Map<String, String> answer = form(body(exchange));
        String[] account = SimulatedRenderer.SERVICE_USERS.get("tidalhifi.com");
        if (!account[0].equals(answer.get("username")) || !account[1].equals(answer.get("password"))) {
            send(exchange, 401, "text/html", "<html><body>Wrong user name or password</body></html>");
            return;
        }
        String code = "code-" + (++issued);
        codes.put(code, account[0]);
        exchange.getResponseHeaders().set("Location", answer.get("redirect_uri") + "?code=" + code
                + "&state=" + URLEncoder.encode(answer.getOrDefault("state", ""), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    synchronized void token(HttpExchange exchange) throws IOException {
        Map<String, String> request = form(body(exchange));
        String user = "refresh_token".equals(request.get("grant_type"))
                ? refreshTokens.get(request.get("refresh_token")) : codes.remove(request.get("code"));
        if (user == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refresh = "refresh-" + (++issued);
        refreshTokens.put(refresh, user);
        send(exchange, 200, "application/json", "{\"access_token\":\"access-" + (++issued) + "\",\"refresh_token\":\""
                + refresh + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"user_id\":" + USER_ID
                + ",\"user\":{\"userId\":" + USER_ID + ",\"username\":\"" + user + "\",\"countryCode\":\"US\"}}");
    }
}
