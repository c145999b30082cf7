/*
 * Stand-in for the licence web service that the app posts its forms to (the real one cannot be had
 * here). It listens on loopback only and always refuses: every validation gets an unsigned refusal,
 * a release is refused, no install id is given, and the latest version is the one asked about, so
 * there is never a newer one. It signs nothing and holds no key.
 */
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LicenseServer implements AutoCloseable {
    private final HttpServer server;
    /** Each request's endpoint name, in order, for whoever wants to know what was asked. */
    public final List<String> calls = new ArrayList<>();

    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the app's licence-server setting; endpoint names follow it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/qlmLicenseServer/qlmservice.asmx/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (calls) {
            calls.add(endpoint);
        }
        String body;
        switch (endpoint) {
            case "ValidateLicenseHttp":
                body = "<status>8</status><error>The activation key was refused.</error>";
                break;
            case "ReleaseLicenseHttp":
                body = "<error>The release was refused.</error><errorCode>1</errorCode><result>The release was refused.</result>";
                break;
            case "AnalyticsAddInstallHttp":
                body = "<installid></installid>";
                break;
            case "GetLatestVersionHttp":
                body = "<latestVersion>" + form.getOrDefault("is_majorversion", "0") + "."
                        + form.getOrDefault("is_minorversion", "0") + "</latestVersion>"
                        + "<latestVersionNotes></latestVersionNotes><latestVersionUrl></latestVersionUrl>";
                break;
            default:
                body = "";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><QuickLicenseManager>" + body
                + "</QuickLicenseManager>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
