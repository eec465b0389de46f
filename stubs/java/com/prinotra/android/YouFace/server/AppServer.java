/*
 * Serves four routes on the loopback address. /version returns version.json only when its
 * "version" number exceeds the code query value, else 204. /launch records the raw query, echoed
 * by main, and answers an empty 200. /news returns news.json for type=0, else 404. /images/ serves
 * a file from images/ when its name is only word characters, dots and dashes. stop needs a prior
 * start.
 */
package com.prinotra.android.YouFace.server;

// Replacement of the maker's app server (the real one cannot be had): a small HTTP server on
// 127.0.0.1 that answers LibNet and NewsMgr from the data files in stubs/server.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    public static final int DEFAULT_PORT = 8765;
    private final File dir;
    private final List<String> launches = new ArrayList<>();
    private HttpServer server;
    private boolean echo;

    public AppServer(File dataDir) {
        dir = dataDir;
    }

    /** Starts on 127.0.0.1 at port (0 = any free port); returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version", this::version);
        server.createContext("/launch", this::launch);
        server.createContext("/news", this::news);
        server.createContext("/images/", this::image);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Query strings of the logged launches, oldest first. */
    public synchronized List<String> launches() {
        return new ArrayList<>(launches);
    }

    // The data file's message, link and force when its version is above the client's code.
    private void version(HttpExchange ex) throws IOException {
        byte[] json = Files.readAllBytes(new File(dir, "version.json").toPath());
        Matcher m = Pattern.compile("\"version\"\\s*:\\s*(\\d+)").matcher(new String(json, "UTF-8"));
        String code = query(ex).get("code");
        boolean newer = m.find() && code != null && Integer.parseInt(m.group(1)) > Integer.parseInt(code);
        send(ex, newer ? json : null);
    }

    private void launch(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        synchronized (this) {
            launches.add(q);
        }
        if (echo) {
            System.out.println("launch: " + q);
        }
        send(ex, new byte[0]);
    }

    // Config type 0 is the only one: news banners, popups and the red sign.
    private void news(HttpExchange ex) throws IOException {
        boolean known = "0".equals(query(ex).get("type"));
        sendFile(ex, known ? new File(dir, "news.json") : null);
    }

    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        sendFile(ex, name.matches("[\\w.-]+") ? new File(dir, "images/" + name) : null);
    }

    private void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        } else {
            send(ex, Files.readAllBytes(f.toPath()));
        }
    }

    // null body = 204 No Content
    private static void send(HttpExchange ex, byte[] body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(204, -1);
        } else {
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                map.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** Arguments: [port [data folder]]; defaults 8765 and stubs/server. Runs until killed. */
    public static void main(String[] args) throws IOException {
        AppServer s = new AppServer(new File(args.length > 1 ? args[1] : "stubs/server"));
        s.echo = true;
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("AppServer on http://127.0.0.1:" + port + "/");
    }
}
