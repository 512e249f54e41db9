/*
 * Stand-in for the offerwall's ad server, for runs and tests on this machine only; it is not the
 * real service. It records the taps and installs that offers report (POST /tap, POST /install,
 * form fields app_id, campaign_id, package_name) and answers POST /result from what it recorded:
 * "finished" for an install whose tap it recorded, "refused" for one whose tap it never saw,
 * "pending" while no install is reported. Listens on 127.0.0.1.
 *
 * Start: java stubs/AdServer.java <port>
 */
package com.cyvenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer {
    private final Set<String> taps = ConcurrentHashMap.newKeySet();
    private final Set<String> installs = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String offer = form.get("app_id") + "/" + form.get("campaign_id") + "/" + form.get("package_name");
        int code = 200;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod()) || !form.keySet().containsAll(List.of("app_id", "campaign_id", "package_name"))) {
            code = 400;
            answer = "bad request";
        } else if (path.equals("/tap")) {
            taps.add(offer);
            answer = "ok";
        } else if (path.equals("/install")) {
            installs.add(offer);
            answer = "ok";
        } else if (path.equals("/result")) {
            answer = !installs.contains(offer) ? "pending" : taps.contains(offer) ? "finished" : "refused";
        } else {
            code = 404;
            answer = "not found";
        }
        System.out.println("ad server: " + path + " " + offer + " -> " + code + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(Integer.parseInt(args[0]));
        System.out.println("ad server stand-in listening on 127.0.0.1:" + server.getPort());
    }
}
