package servers;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * What the stand-ins of the streaming services' HTTP APIs share: a JDK HTTP server on this
 * machine's loopback address and a free port, requests read into path segments and parameters
 * (query and form body), and JSON answers written with Gson. Each subclass answers one API from
 * the small catalogue it holds; answers are made one at a time.
 */
abstract class ServiceServer {
    static final Gson GSON = new Gson();

    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /** Tokens the service no longer accepts. */
    final Set<String> expired = new HashSet<>();
    /** The user's favourites of each kind ("tracks", "albums", ...), ids in the order added. */
    final Map<String, List<String>> favorites = new LinkedHashMap<>();

    ServiceServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(threads);
        http.start();
    }

    /** The server's address, with the given path (which ends in "/"). */
    String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    /** From now on the service refuses the token as expired. */
    public synchronized void expire(String token) {
        expired.add(token);
    }

    /** The ids of the user's favourites of a kind. */
    public synchronized List<String> favorites(String kind) {
        return new ArrayList<>(favorites.get(kind));
    }

    /** One request: its method, the path segments after the API's prefix, its parameters and headers. */
    static final class Call {
        final String method;
        final List<String> path;
        final Map<String, String> params;
        final Map<String, String> headers = new HashMap<>();

        Call(String method, List<String> path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        String seg(int i) {
            return i < path.size() ? path.get(i) : null;
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        int intParam(String name, int fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        }

        boolean is(String method, int size) {
            return this.method.equals(method) && path.size() == size;
        }
    }

    /** An answer: status, JSON body (none when null) and extra headers. */
    static final class Reply {
        final int status;
        final Object body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static Reply ok(Object body) {
        return new Reply(200, body);
    }

    static Reply error(int status, String message) {
        return new Reply(status, obj("status", status, "userMessage", message));
    }

    /** The path prefix of the API, for example "v1". */
    abstract String prefix();

    abstract Reply answer(Call call);

    private void exchange(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawPath();
        List<String> path = new ArrayList<>();
        for (String segment : raw.split("/")) {
            if (!segment.isEmpty()) {
                path.add(URLDecoder.decode(segment, "UTF-8"));
            }
        }
        Reply reply;
        if (path.size() < 2 || !path.get(0).equals(prefix())) {
            reply = error(404, "Not found");
        } else {
            Map<String, String> params = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            Call call = new Call(exchange.getRequestMethod(), path.subList(1, path.size()), params);
            exchange.getRequestHeaders().forEach((name, values) -> call.headers.put(name.toLowerCase(Locale.ROOT), values.get(0)));
            synchronized (this) {
                try {
                    reply = answer(call);
                } catch (NumberFormatException e) {
                    reply = error(400, "Bad parameter: " + e.getMessage());
                } catch (RuntimeException e) {
                    reply = error(500, e.toString());
                }
            }
        }
        // a byte array goes out as it is, with the Content-Type the reply names
        byte[] body = reply.body == null ? new byte[0]
                : reply.body instanceof byte[] ? (byte[]) reply.body : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static void parse(String encoded, Map<String, String> into) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A JSON object from name, value pairs, in order. */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** The items from offset on, at most limit of them. */
    static <T> List<T> slice(List<T> all, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), all.size());
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(limit, 0))));
    }

    static <T> List<T> where(Collection<T> all, Predicate<T> test) {
        List<T> result = new ArrayList<>();
        for (T item : all) {
            if (test.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** Whether the object's title or name holds the query, ignoring case. */
    static boolean matches(Map<String, Object> item, String query) {
        if (query == null || query.isEmpty()) {
            return false;
        }
        Object text = item.containsKey("title") ? item.get("title") : item.get("name");
        return text != null && text.toString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /** A comma-separated list of ids. */
    static List<String> ids(String joined) {
        return joined == null || joined.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(joined.split(",")));
    }
}
