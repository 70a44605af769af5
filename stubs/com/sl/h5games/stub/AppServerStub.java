// Stands in for the app's own server: answers app/system/appinit.do (form POST) with the JSON
// that Result<AppInit> reads, built from the request's fields, and serves the splash image.
// Binds 127.0.0.1 on an ephemeral port and records what it received.
package com.sl.h5games.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class AppServerStub {
    public static final String INIT_PATH = "app/system/appinit.do";
    public static final String IMG_PATH = "img/splash.png";

    private HttpServer server;
    private volatile int status = 0;
    private volatile String startImg;
    private volatile int startTime = 3;
    private volatile String noDataMessage;
    private final List<Map<String, String>> initRequests = new CopyOnWriteArrayList<>();
    private final AtomicInteger imageRequests = new AtomicInteger();

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/" + INIT_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
                initRequests.add(form);
                send(exchange, 200, "application/json; charset=utf-8", initReply(form).getBytes("UTF-8"));
            }
        });
        server.createContext("/" + IMG_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                imageRequests.incrementAndGet();
                send(exchange, 200, "image/png", splashPng());
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** "http://127.0.0.1:port/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The image URL in the reply; null (the default) means this server's own image. */
    public void setStartImg(String startImg) {
        this.startImg = startImg;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    /** A non-null message makes the reply carry that message and no data. */
    public void setNoData(String message) {
        this.noDataMessage = message;
    }

    public List<Map<String, String>> getInitRequests() {
        return initRequests;
    }

    public int getImageRequests() {
        return imageRequests.get();
    }

    private String initReply(Map<String, String> form) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        if (noDataMessage != null) {
            reply.put("code", 400);
            reply.put("msg", noDataMessage);
            return new Gson().toJson(reply);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", status);
        data.put("url", baseUrl() + "game/index.html?app_id=" + enc(form.get("app_id"))
                + "&agentgame=" + enc(form.get("agentgame")));
        data.put("start_img", startImg != null ? startImg : baseUrl() + IMG_PATH);
        data.put("start_time", startTime);
        reply.put("code", 200);
        reply.put("msg", "ok");
        reply.put("data", data);
        return new Gson().toJson(reply);
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static Map<String, String> parseForm(byte[] body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String text = new String(body, "UTF-8");
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A small generated PNG (an 8x8 square of one colour). */
    static byte[] splashPng() throws IOException {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                img.setRGB(x, y, new Color(30, 120, 200).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
