/*
 * Runs one local HTTP server for the tests and hands out URLs on it. The first url() call creates
 * and starts the server and routes every path to serve(), which reads the whole request body and
 * builds the JSON echo first. It then picks the status and body from the path, adds a cookie, and
 * gzips the body when asked before sending it. The server is held in a static field, so every
 * later call reuses the same server and port.
 */
package cn.m4399.operate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

/**
 * A JDK HttpServer on 127.0.0.1 for the HTTP helpers: /echo answers the request as JSON (method, query, body,
 * content-type, accept-encoding), gzipped when the client accepts gzip, and sets a cookie named after the method;
 * /moved redirects to /echo; /text answers plain text; any other path answers 404.
 */
public final class LoopbackServer {
    /**
     * Created on the first url() call and never stopped, so all tests in the JVM share one server;
     * url() is synchronized so two first calls cannot both create it.
     */
    private static HttpServer http;

    public static synchronized String url(String path) throws IOException {
        if (http == null) {
            // Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    serve(ex);
                }
            });
            http.start();
        }
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    private static void serve(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[1024];
        // The body is read until end of stream, 1024 bytes at a time, before any reply is written.
        for (int n; (n = in.read(b)) != -1; ) {
            body.write(b, 0, n);
        }
        String path = ex.getRequestURI().getPath();
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        byte[] out;
        int status = 200;
        try {
            // The echo is built for every path; missing query or headers show as the text "null"
            // through String.valueOf rather than failing the put.
            out = new JSONObject().put("method", ex.getRequestMethod())
                    .put("query", String.valueOf(ex.getRequestURI().getRawQuery()))
                    .put("body", body.toString("UTF-8"))
                    .put("type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")))
                    .put("accept", String.valueOf(accept)).toString().getBytes("UTF-8");
        } catch (org.json.JSONException e) {
            // Wrapped so the handler keeps its IOException signature.
            throw new IOException(e);
        }
        if (path.equals("/moved")) {
            // The redirect still carries the JSON echo as its body.
            status = 302;
            ex.getResponseHeaders().set("Location", "/echo");
        } else if (path.equals("/text")) {
            out = "plain text".getBytes("UTF-8");
        } else if (!path.equals("/echo")) {
            // Unknown paths still send the JSON echo, only with status 404.
            status = 404;
        }
        // Added on every path, 302 and 404 included, so a client can see which method reached the
        // server.
        ex.getResponseHeaders().add("Set-Cookie", "via=" + ex.getRequestMethod() + "; Path=/");
        // Any header value containing "gzip" turns this on, and it applies to /text and error
        // replies alike.
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(zipped);
            gz.write(out);
            // Closing writes the gzip trailer; reading the bytes before this would give a
            // truncated stream.
            gz.close();
            out = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        // The length is taken after compression so it matches the bytes actually written.
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        ex.close();
    }
}
