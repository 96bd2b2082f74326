package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import support.TestSupport;

/**
 * Stands in for the backend HTTP API on loopback: an api call (POST, form body "data={...}")
 * is answered ok with its own method and first param as data[0]; answers queued by a test
 * (http code and body) are given first. Every request is kept.
 */
public class BackendStandIn implements AutoCloseable {
    public static class Call {
        public final String method;
        public final String path;
        public final String body;

        Call(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        /** The "data" JSON of an api call's form body. */
        public JSONObject data() throws Exception {
            return new JSONObject(body.substring(body.indexOf('=') + 1));
        }
    }

    private final HttpServer server;
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private final Deque<Object[]> queued = new ArrayDeque<>();
    private final java.util.Map<String, Deque<Object[]>> queuedByMethod = new java.util.HashMap<>();
    private final java.util.Map<String, Object[]> standing = new java.util.HashMap<>();
    /** Answers of the http dns query (GET /d?ttl=1&dn=<domain>): domain to ip. */
    public final java.util.Map<String, String> dnsRecords = new java.util.concurrent.ConcurrentHashMap<>();

    public BackendStandIn() throws IOException {
        server = TestSupport.serve("/", this::handle);
    }

    public String baseUrl() {
        return TestSupport.url(server, "");
    }

    public synchronized void queue(int httpCode, String body) {
        queued.add(new Object[]{httpCode, body});
    }

    /** An answer for the next call of the api method given (before the answers queued for any call). */
    public synchronized void queue(String apiMethod, int httpCode, String body) {
        queuedByMethod.computeIfAbsent(apiMethod, m -> new ArrayDeque<>()).add(new Object[]{httpCode, body});
    }

    /**
     * The answer to every call of the api method given, when no answer is queued for it or for
     * any call (a late or repeated fetch gets it too).
     */
    public synchronized void answer(String apiMethod, int httpCode, String body) {
        standing.put(apiMethod, new Object[]{httpCode, body});
    }

    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().toString(), body);
        calls.add(call);
        String path = exchange.getRequestURI().getPath();
        if ("/d".equals(path)) {
            String query = exchange.getRequestURI().getQuery();
            String domain = query.substring(query.indexOf("dn=") + 3);
            String ip = dnsRecords.get(domain);
            reply(exchange, ip == null ? 404 : 200, ip == null ? "" : ip + ",60");
            return;
        }
        Object[] answer;
        String apiMethod;
        try {
            apiMethod = call.data().optString("method");
        } catch (Exception notApi) {
            apiMethod = "";
        }
        synchronized (this) {
            Deque<Object[]> forMethod = queuedByMethod.get(apiMethod);
            answer = forMethod != null && !forMethod.isEmpty() ? forMethod.poll() : queued.poll();
            if (answer == null) answer = standing.get(apiMethod);
        }
        int code = 200;
        String text;
        if (answer != null) {
            code = (Integer) answer[0];
            text = (String) answer[1];
        } else {
            text = echo(body);
        }
        reply(exchange, code, text);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String echo(String body) {
        try {
            JSONObject data = new JSONObject(body.substring(body.indexOf('=') + 1));
            JSONArray params = data.optJSONArray("params");
            JSONObject item = new JSONObject()
                    .put("method", data.optString("method"))
                    .put("params", params != null && params.length() > 0 ? params.get(0) : JSONObject.NULL);
            return new JSONObject().put("status", "ok").put("data", new JSONArray().put(item)).toString();
        } catch (Exception e) {
            return "{\"status\":\"error\",\"code\":400,\"message\":\"not an api call\"}";
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
