/*
 * Stand-in for the 4399 platform's servers (account, config, user center, anti-addiction, coupons, statistics, pay):
 * a plain in-memory HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver). Each area registers its routes
 * (platform.*Routes); answers are computed from the request and this server's own state. Billing answers unpaid:
 * only a test's own call marks an order paid. start() binds a free port and points cn.m4399.operate.ApiUrls at it
 * through the system property m4399.server.root (read once, so start() runs before ApiUrls is first used).
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class PlatformServer {
    public static final String ROOT_PROPERTY = "m4399.server.root";

    /** One route: answers a call with a JSONObject/JSONArray/String (sent as text) or byte[]. */
    public interface Route {
        Object handle(Call call) throws Exception;
    }

    /** A request as a route sees it, and the few reply settings a route may change. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers = new HashMap<>();
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public String location;

        Call(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    private static PlatformServer instance;

    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public final Accounts accounts = new Accounts();

    private PlatformServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the server once per class loader and points ApiUrls at it. */
    public static synchronized PlatformServer start() {
        if (instance == null) {
            try {
                instance = new PlatformServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            instance.http.start();
            System.setProperty(ROOT_PROPERTY, instance.root());
            Routes.registerAll(instance);
        }
        return instance;
    }

    public String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Registers a route by the path of a full URL or a bare path; returns the route it replaces (a test puts it back). */
    public Route route(String urlOrPath, Route route) {
        return routes.put(pathOf(urlOrPath), route);
    }

    /** "METHOD path?query" of every request received so far, oldest first. */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void clearRequests() {
        log.clear();
    }

    /** The platform's usual answer {code, message, result}; without result when it is null. */
    public static JSONObject reply(int code, String message, Object result) throws JSONException {
        JSONObject reply = new JSONObject().put("code", code).put("message", message);
        if (result != null) {
            reply.put("result", result);
        }
        return reply;
    }

    /** MD5 of the UTF-8 text, lower-case hex. */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the call carries the sign RequestSigner makes for this signed URL (see ApiUrls.SIGN_KEYS). */
    public static boolean signed(Call c, String url) {
        StringBuilder values = new StringBuilder();
        for (String key : new java.util.TreeSet<>(c.params.keySet())) {
            if (!key.equals("time") && !key.equals("sign")) {
                values.append(values.length() == 0 ? "" : "&").append(key).append('=').append(c.params.get(key));
            }
        }
        String origin = url.substring(url.lastIndexOf('/')).toLowerCase() + "&" + c.param("time") + "&"
                + cn.m4399.operate.ApiUrls.SIGN_KEYS.get(url) + "&" + values;
        return md5(origin).substring(10, 20).equals(c.param("sign"));
    }

    static String pathOf(String url) {
        String p = url.replaceFirst("^[a-z]+://[^/]+", "");
        int q = p.indexOf('?');
        return q >= 0 ? p.substring(0, q) : p;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(query, params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded"))) {
            parseForm(new String(body, "UTF-8"), params);
        }
        log.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        Call call = new Call(ex.getRequestMethod(), path, params);
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            call.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        Route route = routes.get(path);
        byte[] out;
        if (route == null) {
            call.status = 404;
            call.contentType = "text/plain";
            out = ("no route " + path).getBytes("UTF-8");
        } else {
            try {
                Object answer = route.handle(call);
                out = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes("UTF-8");
            } catch (Exception e) {
                call.status = 500;
                call.contentType = "text/plain";
                out = String.valueOf(e).getBytes("UTF-8");
            }
        }
        ex.getResponseHeaders().set("Content-Type", call.contentType);
        if (call.location != null) {
            ex.getResponseHeaders().set("Location", call.location);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(call.status, head ? -1 : out.length);
        if (!head) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
        }
        ex.close();
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            String v = eq >= 0 ? pair.substring(eq + 1) : "";
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
