// Stand-in for Toway's backend (which exists nowhere): REST (JDK HttpServer) and WAMP v1 (Java-WebSocket) plumbing over Model.
package com.dalsarex.towayserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Usage in tests: {@code TowayServer s = new TowayServer(18080, 18081, 1500, null); s.start(); ... s.lastSms(phone); s.stop();}
 * Command line: {@code TowayServer [restPort [wsPort [timeoutSeconds [photoDir]]]]}, or system properties
 * toway.restPort, toway.wsPort, toway.timeoutSec, toway.photoDir (defaults 18080, 18081, 120, a temp dir).
 */
public class TowayServer {
    static final String PROC = "http://toway/";

    private final int restPort, wsPort;
    private final File photoDir;
    private final Model model;
    private HttpServer http;
    private ExecutorService httpPool;
    private Wamp wamp;

    /** @param photoDir where uploaded photos go; null = a new temp dir. */
    public TowayServer(int restPort, int wsPort, long timeoutMillis, File photoDir) throws IOException {
        this.restPort = restPort;
        this.wsPort = wsPort;
        this.photoDir = photoDir != null ? photoDir : Files.createTempDirectory("toway-photos").toFile();
        this.photoDir.mkdirs();
        this.model = new Model(timeoutMillis);
    }

    /** Last SMS text sent to this phone (any formatting; compared by digits), or null. */
    public String lastSms(String phone) { return model.lastSms(phone); }

    /** Push token the device of this phone registered (request_reg_device), "" if none, or null for an unknown phone. */
    public String deviceToken(String phone) { return model.deviceToken(phone); }

    /** Binds both ports on the loopback address; returns when both accept connections. */
    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, restPort), 0);
        http.createContext("/", new Rest());
        httpPool = Executors.newCachedThreadPool();
        http.setExecutor(httpPool);
        http.start();
        wamp = new Wamp(new InetSocketAddress(lo, wsPort));
        wamp.setReuseAddr(true);
        wamp.start();
        try {
            if (!wamp.started.await(10, TimeUnit.SECONDS) || wamp.failure != null) {
                Exception cause = wamp.failure;
                stop();
                throw new IOException("WebSocket server could not start on port " + wsPort, cause);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Frees both ports. */
    public synchronized void stop() {
        if (wamp != null) {
            try { wamp.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            wamp = null;
        }
        if (http != null) {
            http.stop(0);
            httpPool.shutdownNow();
            http = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int rest = Integer.parseInt(setting(args, 0, "toway.restPort", "18080"));
        int ws = Integer.parseInt(setting(args, 1, "toway.wsPort", "18081"));
        double timeoutSec = Double.parseDouble(setting(args, 2, "toway.timeoutSec", "120"));
        String dir = setting(args, 3, "toway.photoDir", null);
        TowayServer server = new TowayServer(rest, ws, (long) (timeoutSec * 1000), dir == null ? null : new File(dir));
        server.start();
        System.out.println("Toway stand-in: REST http://localhost:" + rest + "/  WAMP ws://localhost:" + ws + "/  order timeout "
                + timeoutSec + " s  photos in " + server.photoDir.getAbsolutePath());
    }

    private static String setting(String[] args, int i, String property, String def) {
        return args.length > i ? args[i] : System.getProperty(property, def);
    }

    // ---------------- REST ----------------
    private class Rest implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String path = ex.getRequestURI().getPath();
                byte[] body = readAll(ex.getRequestBody());
                if (path.startsWith("/api/")) {
                    String token = query(ex.getRequestURI().getRawQuery(), "token");
                    JSONObject answer;
                    try {
                        answer = path.equals("/api/photo") ? photo(token, ex.getRequestHeaders().getFirst("Content-Type"), body)
                                : route(ex.getRequestMethod(), path.substring(5).split("/"), token, body);
                    } catch (Exception e) {
                        answer = Model.err("BAD_REQUEST", "Неверный запрос");
                    }
                    send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/uploads/") && path.substring(9).matches("[\\w.-]+")) {
                    File f = new File(photoDir, path.substring(9));
                    if (f.isFile()) send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
                    else send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                } else if (path.matches("/pages/(offer|help|complaint)\\.html")) {
                    String name = path.substring(7, path.length() - 5);
                    String title = name.equals("offer") ? "Публичная оферта" : name.equals("help") ? "Помощь" : "Жалоба";
                    String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                            + title + "</h1><p>Toway.</p></body></html>";
                    send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                ex.close();
            }
        }
    }

    private JSONObject route(String method, String[] parts, String token, byte[] raw) throws Exception {
        boolean get = method.equalsIgnoreCase("GET");
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        String resource = parts[0], p1 = parts.length > 1 ? parts[1] : null;
        if (parts.length == 1 && resource.equals("check")) return model.check(body);
        if (parts.length == 1 && resource.equals("login")) return model.login(body);
        if (parts.length == 1 && resource.equals("device")) return model.regDevice(token, body);
        if (parts.length == 1 && resource.equals("busy")) return model.busyState(token, get ? null : Integer.valueOf(body.optInt("state", 0)));
        if (parts.length == 2 && resource.equals("push")) {
            if (p1.equals("on") || p1.equals("off")) return model.push(token, p1.equals("on"), body);
            if (p1.equals("radius")) return model.push(token, null, body);
        }
        if (parts.length == 2 && resource.equals("drivers") && p1.equals("search")) return model.getDrivers(token, body, false);
        if (resource.equals("user")) {
            if (parts.length == 3 && p1.equals("role")) return model.setRole(token, Integer.parseInt(parts[2]));
            if (parts.length == 2) return get ? model.getProfile(token, Integer.parseInt(p1)) : model.setProfile(token, Integer.parseInt(p1), body);
            if (parts.length == 4 && parts[2].equals("rating")) return model.rate(token, Integer.parseInt(p1), Integer.parseInt(parts[3]));
        }
        if (resource.equals("order")) {
            if (parts.length == 1) return model.createOrder(token, body);
            if (parts.length == 2 && p1.equals("reject")) return model.reject(token, body);
            if (parts.length == 2 && p1.equals("self")) return model.selfOrder(token);
            int id = parts.length > 2 ? Integer.parseInt(p1) : 0;
            if (parts.length == 4 && parts[2].equals("confirm")) return model.confirm(token, id, Integer.parseInt(parts[3]));
            if (parts.length == 3) {
                String op = parts[2];
                if (op.equals("call")) return model.callOrder(token, id);
                if (op.equals("cancel")) return model.cancelByDriver(token, id);
                if (op.equals("error")) return model.cancelByPassenger(token, id);
                if (op.equals("close")) return model.close(token, id);
                if (op.equals("drivers")) return model.orderDrivers(token, id, false);
                if (op.equals("start")) return Model.err("NOT_SUPPORTED", "Операция не поддерживается");
            }
        }
        return Model.err("UNKNOWN_REQUEST", "Неизвестный запрос");
    }

    /** multipart/form-data with a part named "file": stored as photoDir/<userId>_<n>.png, served at uploads/<name>. */
    private JSONObject photo(String token, String contentType, byte[] body) throws IOException {
        String name = model.newPhotoName(token);
        if (name == null) return Model.err("AUTH_REQUIRED", "Требуется авторизация");
        int bi = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (bi < 0) return Model.err("BAD_REQUEST", "Ожидался файл (multipart/form-data)");
        String boundary = "--" + contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1); // 1 char = 1 byte
        for (int at = all.indexOf(boundary); at >= 0; ) {
            int headEnd = all.indexOf("\r\n\r\n", at);
            int next = all.indexOf("\r\n" + boundary, Math.max(headEnd, at));
            if (headEnd < 0 || next < 0) break;
            if (Pattern.compile("(?i)[;\\s]name=\"?file\"?(;|\\s|$)").matcher(all.substring(at, headEnd)).find()) {
                Files.write(new File(photoDir, name).toPath(), all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                String path = "uploads/" + name;
                model.setPhoto(token, path);
                return Model.ok("data", Model.obj("path", path));
            }
            at = next + 2;
        }
        return Model.err("BAD_REQUEST", "Файл не найден в запросе");
    }

    private static String query(String rawQuery, String key) throws IOException {
        if (rawQuery == null) return "";
        for (String kv : rawQuery.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(key)) return URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
        }
        return "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    // ---------------- WAMP v1 ----------------
    private class Wamp extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Wamp(InetSocketAddress address) {
            super(address, Collections.<Draft>singletonList(new Draft_6455(Collections.<IExtension>emptyList(),
                    Arrays.<IProtocol>asList(new Protocol("wamp"), new Protocol(""))))); // "wamp" preferred, none tolerated
        }

        @Override public void onStart() { started.countDown(); }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(new HashMap<String, String>()); // WAMP prefixes of this session
            conn.send(new JSONArray(Arrays.asList(0, UUID.randomUUID().toString(), 1, "toway")).toString());
        }

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) { failure = ex; started.countDown(); } // the server socket itself failed (e.g. port in use)
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            String callId = null;
            try {
                JSONArray m = new JSONArray(message);
                Map<String, String> prefixes = conn.getAttachment();
                if (m.getInt(0) == 1) { prefixes.put(m.getString(1), m.getString(2)); return; } // PREFIX
                if (m.getInt(0) != 2) return;                                                 // only CALL is served
                callId = m.getString(1);
                String proc = m.getString(2);
                int colon = proc.indexOf(':');
                if (colon > 0 && prefixes.containsKey(proc.substring(0, colon))) proc = prefixes.get(proc.substring(0, colon)) + proc.substring(colon + 1);
                JSONObject args = m.getJSONObject(3);                                          // the app's one argument, a map
                JSONObject result = call(proc, args);
                if (result == null) conn.send(new JSONArray(Arrays.asList(4, callId, PROC + "error#unknown", "Unknown procedure " + proc)).toString());
                else conn.send("[3," + JSONObject.quote(callId) + "," + result + "]");
            } catch (Exception e) {
                if (callId != null) conn.send(new JSONArray(Arrays.asList(4, callId, PROC + "error#bad_call", String.valueOf(e))).toString());
            }
        }
    }

    private JSONObject call(String proc, JSONObject args) {
        String token = args.optString("token", "");
        if (proc.equals(PROC + "get_order")) return model.orderState(token, args.optInt("id", -1));
        if (proc.equals(PROC + "get_orders")) return model.openOrders(token, args.optInt("radius", 0));
        if (proc.equals(PROC + "set_place")) return model.setPlace(token, args);
        if (proc.equals(PROC + "get_drivers")) return model.getDrivers(token, args, true);
        if (proc.equals(PROC + "get_drivers_by_order")) return model.orderDrivers(token, args.optInt("id", -1), true);
        return null;
    }
}
