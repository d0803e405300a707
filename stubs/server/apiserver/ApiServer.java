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

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

    /** Registers a route by method ("GET"/"POST") and path; paths match case-insensitively. Returns the route it replaces. */
    public Route route(String method, String path, Route route) {
        return routes.put(method + " " + path.toLowerCase(), route);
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

    /** One page of rows as {total, rows}, by pageIndex (from 1) and pageSize. */
    public static Map<String, Object> page(Req req, List<?> all, int defaultSize) {
        int index = Math.max(1, intParam(req, "pageIndex", 1)), size = Math.max(1, intParam(req, "pageSize", defaultSize));
        Map<String, Object> r = new LinkedHashMap<>();
        synchronized (all) {
            int from = Math.min(all.size(), (index - 1) * size);
            r.put("total", all.size());
            r.put("rows", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
        }
        return r;
    }

    public static int intParam(Req req, String name, int otherwise) {
        try {
            return Integer.parseInt(req.param(name).trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    public static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A PNG of one solid colour (0xRRGGBB): the pictures the server hands out. */
    public static Reply png(int width, int height, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    static final String WX_APP_ID = "YOUR_WEIXIN_APP_ID", ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID";

    /**
     * Pays a goods order or hotel booking: by balance (checking the member's pay password, then running paid),
     * or hands out the WeChat or Alipay pay parameters (those services are not rebuilt, so such a payment stays unpaid).
     */
    public static Object pay(Req req, String mode, String tradeNo, String subject, double amount, Runnable paid) throws IOException {
        Store.Member member = req.member();
        switch (mode) {
            case "balance":
                synchronized (member) {
                    if (member.payPassword == null || member.payPassword.isEmpty()) return fail("请先设置支付密码");
                    if (!member.payPassword.equalsIgnoreCase(String.valueOf(req.param("payPassword")))) return fail("支付密码错误");
                    if (member.money < amount) return fail("余额不足");
                    member.money = round(member.money - amount);
                    paid.run();
                }
                return ok(null, "支付成功");
            case "alipay": {
                JsonObject biz = new JsonObject();
                biz.addProperty("out_trade_no", tradeNo);
                biz.addProperty("total_amount", String.format("%.2f", amount));
                biz.addProperty("subject", subject);
                biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
                // Unlike an order string from a server that places real Alipay orders, this one
                // carries no sign or sign_type field, so the Alipay SDK will not accept it.
                return ok("app_id=" + ALIPAY_APP_ID + "&biz_content=" + URLEncoder.encode(biz.toString(), "UTF-8")
                        + "&charset=utf-8&method=alipay.trade.app.pay&timestamp=" + URLEncoder.encode(now(), "UTF-8")
                        + "&version=1.0");
            }
            case "weixinapp": {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("appId", WX_APP_ID);
                r.put("partnerId", "YOUR_WEIXIN_MCH_ID");
                // Unlike a server that gets its prepay id from WeChat Pay's unified order, this
                // stub makes up a random one. Its sign is an MD5 over these camel-case fields in
                // insertion order, without the merchant key that WeChat Pay's signing appends. So
                // the WeChat SDK cannot complete the payment.
                r.put("prepayId", "wx" + UUID.randomUUID().toString().replace("-", ""));
                r.put("packageValue", "Sign=WXPay");
                r.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
                r.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
                StringBuilder sign = new StringBuilder();
                for (Map.Entry<String, Object> e : r.entrySet()) sign.append(e.getKey()).append('=').append(e.getValue()).append('&');
                r.put("sign", AuthApi.md5(sign.toString()).toUpperCase());
                return ok(r);
            }
            default:
                return fail("不支持的支付方式");
        }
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
