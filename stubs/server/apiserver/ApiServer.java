/*
 * Stand-in for the app's API server (served by no registry): plain Java on the JDK's
 * com.sun.net.httpserver with Gson, state in memory, seeded from the data files in
 * stubs/server/data. It answers from the request it gets, in the reply shapes the app parses.
 * Each area's endpoints live in a class of their own that registers its routes here.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiServer {

    /** An endpoint: returns the object to send as JSON, or a {@link Reply}. */
    public interface Route {
        Object handle(Req req) throws Exception;
    }

    /** A reply with its own status, type and body. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Thrown by a route to answer with a status and body of its own (401 for an unknown token). */
    public static class Fail extends RuntimeException {
        final int status;
        final Object body;

        public Fail(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    /** What a route gets: method, path, query and form fields, the JSON body and the headers. */
    public static class Req {
        public String method, path, body;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> form = new HashMap<>();
        public Map<String, java.util.List<String>> headers;
        public Store store;

        public String param(String name) {
            String v = query.get(name);
            return v != null ? v : form.get(name);
        }

        public JsonObject json() {
            JsonElement e = body == null || body.isEmpty() ? null : JsonParser.parseString(body);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        public String token() {
            java.util.List<String> auth = headers.get("Authorization");
            if (auth == null || auth.isEmpty()) return null;
            String a = auth.get(0);
            return a.startsWith("Bearer ") ? a.substring(7).trim() : null;
        }

        /** The signed-in member that the bearer token names; a 401 when there is none. */
        public Store.Member member() {
            Store.Member m = store.memberByToken(token());
            if (m == null) throw new Fail(401, ApiServer.fail("Authorization has been denied for this request."));
            return m;
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Map<String, Route> routes = new HashMap<>();
    public final Store store;
    private HttpServer http;
    private String base;

    public ApiServer(Store store) {
        this.store = store;
        AuthApi.register(this);
        VersionApi.register(this);
        MemberApi.register(this);
        HotelApi.register(this);
        ShopApi.register(this);
        OrderApi.register(this);
        StartApi.register(this);
    }

    /** Registers a route by method ("GET"/"POST") and path; paths match case-insensitively. */
    public void route(String method, String path, Route route) {
        routes.put(method + " " + path.toLowerCase(), route);
    }

    /**
     * Runs a route in-process for the member of the request given, for a route that needs data that
     * another area's routes keep. Returns the reply as JSON, or null when there is no such route.
     */
    public JsonElement call(String method, String pathAndQuery, Req from) throws Exception {
        Req req = new Req();
        req.store = store;
        req.method = method;
        req.headers = from.headers;
        req.body = "";
        int q = pathAndQuery.indexOf('?');
        req.path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        if (q >= 0) parse(pathAndQuery.substring(q + 1), req.query);
        Route route = routes.get(method + " " + req.path.toLowerCase());
        return route == null ? null : GSON.toJsonTree(route.handle(req));
    }

    public static Map<String, Object> ok(Object data, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", true);
        r.put("message", message);
        r.put("data", data);
        return r;
    }

    public static Map<String, Object> ok(Object data) {
        return ok(data, "操作成功");
    }

    public static Map<String, Object> fail(String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", false);
        r.put("message", message);
        r.put("data", null);
        return r;
    }

    /** The server's own address, for the image and page URLs it hands out. */
    public String url(String path) {
        return base + path;
    }

    public ApiServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        store.baseUrl = base;
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.store = store;
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        req.headers = ex.getRequestHeaders();
        parse(ex.getRequestURI().getRawQuery(), req.query);
        req.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(req.body, req.form);
        Route route = routes.get(req.method + " " + req.path.toLowerCase());
        int status = 200;
        Object out;
        try {
            if (route == null) throw new Fail(404, fail("没有找到 " + req.path));
            out = route.handle(req);
        } catch (Fail f) {
            status = f.status;
            out = f.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = fail(e.toString());
        }
        Reply reply = out instanceof Reply ? (Reply) out : new Reply(status, "application/json; charset=utf-8",
                GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        System.out.println(req.method + " " + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    static void parse(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Starts the server on 127.0.0.1 at the port given (default 8080; 0 takes a free one). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer server = new ApiServer(new Store()).start(port);
        System.out.println("API stand-in listening on " + server.url("") + " (set -Dchotel.server=" + server.url("") + ")");
    }
}
