// Backend stand-in (the real backend can't be had): a small working one on the JDK's HttpServer/HttpsServer.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on the loopback address, port 80 (http) and 443 (https), for every host name of the app (the tests map
 * them to the loopback address with -Djdk.net.hosts.file=stubs/backend/hosts). Paths:
 * /v2/<name>            the API (Api's methods): HTTP 200, {"statusCode":int,"message":String,"data":...}
 * /img/<name>.png       a placeholder picture drawn from the name
 * /page/<name>          a small HTML page (shop details, banner and invite links)
 * /download/<file>      the latest app package (a placeholder)
 * /stub/sms-code?phone=&type=   test only: the kept verification code, as plain text
 * /stub/mark-paid?orderId=      test only: the payment provider's notice that an Alipay/WeChat order is paid
 * /stub/fail-next?path=<name>   test only: the next /v2/<name> call fails with HTTP 503, as a broken network would;
 *                               with &statusCode=<n> it answers that statusCode instead, as a failing server would
 * The API answers on https only: a /v2 call over http gets HTTP 403.
 * Start alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.Backend
 */
public class Backend {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    private static final String STORE_PASSWORD = "backend";
    /** /v2/get-current-citys -> Api.getCurrentCitys and so on for each public method of Api. */
    private static final Map<String, Method> ROUTES = new HashMap<>();
    private static State state;
    private static Api api;
    /** Paths whose next call fails (/stub/fail-next), with the statusCode to answer ("": HTTP 503). */
    private static final Map<String, String> FAIL_NEXT = new HashMap<>();

    static {
        for (Method m : Api.class.getDeclaredMethods()) {
            if (Modifier.isPublic(m.getModifiers())) {
                ROUTES.put(m.getName().replaceAll("([A-Z])", "-$1").toLowerCase(), m);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[backend stand-in] listening on ports 80 and 443 of the loopback address; Ctrl-C stops it");
    }

    /** Starts both servers once per JVM; data files from -Dbackend.dir (default stubs/backend, from the project root). */
    static synchronized void start() throws Exception {
        if (api != null) return;
        System.setProperty("java.awt.headless", "true");
        Path dir = Paths.get(System.getProperty("backend.dir", "stubs/backend"));
        state = State.load(dir.resolve("seed.json"));
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        };
        HttpHandler plain = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                if (ex.getRequestURI().getPath().startsWith("/v2/")) {
                    send(ex, 403, TEXT, "https only");
                } else {
                    serve(ex);
                }
            }
        };
        // under a hosts file (the tests), the address it gives the app's host names; else the loopback address
        InetAddress loopback = System.getProperty("jdk.net.hosts.file") == null
                ? InetAddress.getLoopbackAddress() : InetAddress.getByName("api.rebate-app.example");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", plain);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir.resolve("backend.p12"))));
        https.createContext("/", handler);
        https.start();
        api = new Api(state);
    }

    /** The server's TLS on Conscrypt: once Robolectric has put Conscrypt first, the JDK's own server TLS fails. */
    private static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/v2/")) {
                Method m = ROUTES.get(path.substring(4));
                String fail;
                synchronized (FAIL_NEXT) {
                    fail = FAIL_NEXT.remove(path.substring(4));
                }
                if ("".equals(fail)) {
                    send(ex, 503, TEXT, "failed for the test");
                } else if (fail != null) {
                    send(ex, 200, JSON, envelope(Integer.parseInt(fail), "failed for the test", null));
                } else if (m == null) {
                    send(ex, 404, JSON, envelope(404, "没有这个接口", null));
                } else {
                    send(ex, 200, JSON, call(m, q));
                }
            } else if (path.matches("/img/[\\w-]+\\.png")) {
                send(ex, 200, "image/png", png(path.substring(5, path.length() - 4)));
            } else if (path.startsWith("/page/")) {
                send(ex, 200, "text/html; charset=utf-8", page(path.substring(6)));
            } else if (path.startsWith("/download/")) {
                send(ex, 200, "application/vnd.android.package-archive", "backend stand-in: app package " + state.app.version);
            } else if (path.equals("/stub/sms-code")) {
                synchronized (state) {
                    State.Code c = state.codes.get(q.get("phone") + ":" + q.get("type"));
                    send(ex, c == null ? 404 : 200, TEXT, c == null ? "no code" : c.code);
                }
            } else if (path.equals("/stub/fail-next")) {
                synchronized (FAIL_NEXT) {
                    FAIL_NEXT.put(q.get("path"), q.get("statusCode") == null ? "" : q.get("statusCode"));
                }
                send(ex, 200, TEXT, "ok");
            } else if (path.equals("/stub/mark-paid")) {
                synchronized (state) {
                    State.Order o = state.order(Integer.parseInt(q.get("orderId")));
                    if (o == null || o.pendingChannel.isEmpty()) {
                        send(ex, 400, TEXT, "not an order waiting for Alipay/WeChat");
                    } else {
                        State.User u = state.user(o.userId);
                        o.balanceAmount = Math.min(o.balanceAmount, u.balance);
                        o.cashAmount = State.round(o.amount - o.balanceAmount, 2);
                        state.pay(o, o.pendingChannel, State.now());
                        send(ex, 200, TEXT, "paid");
                    }
                }
            } else {
                send(ex, 404, TEXT, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, TEXT, e.toString());
        }
    }

    /** Checks the sign, the token of a logged-in call (a handler with a User parameter), and runs the handler. */
    private static String call(Method m, Map<String, String> q) throws Exception {
        synchronized (state) {
            Req r = new Req(q);
            try {
                Map<String, String> signed = new HashMap<>(q);
                signed.remove("sign");
                signed.remove("userId");
                if (!sign(signed).equals(q.get("sign"))) throw new ApiError(400, "签名错误");
                Object data = m.getParameterTypes().length == 2 ? m.invoke(api, r, r.user()) : m.invoke(api, r);
                return envelope(200, "操作成功", data);
            } catch (ApiError e) {
                return envelope(e.code, e.getMessage(), null);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof ApiError) return envelope(((ApiError) e.getCause()).code, e.getCause().getMessage(), null);
                throw (Exception) e.getCause();
            }
        }
    }

    static String envelope(int code, String message, Object data) {
        return GSON.toJson(Api.map("statusCode", code, "message", message, "data", data));
    }

    /** GetSign's rule: entries sorted by key, "key=value" joined with "&", MD5 as lower-case hex. */
    static String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return md5(sb.toString());
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!q.containsKey(k)) q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** One solid shape on a light ground, its colour and form taken from the name. */
    private static byte[] png(String name) throws IOException {
        int h = name.hashCode();
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xf4f4f4));
        g.fillRect(0, 0, 400, 300);
        g.setColor(Color.getHSBColor((h & 0xff) / 255f, 0.55f, 0.85f));
        if ((h & 0x100) == 0) {
            g.fillOval(110, 60, 180, 180);
        } else {
            g.fillRect(110, 60, 180, 180);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String page(String name) {
        String title = name, text = "";
        synchronized (state) {
            State.Shop sh = name.matches("shop\\d+") ? state.shop(Integer.parseInt(name.substring(4))) : null;
            if (sh != null) {
                title = sh.shopName;
                text = sh.words + "<br>" + sh.address + "<br>" + sh.serviceTimes + "<br>" + sh.telephone;
            }
        }
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>" + text + "</p></body></html>";
    }

    private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An answer with a statusCode other than 200 (HTTP stays 200). */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The query parameters of one call. */
    static class Req {
        final Map<String, String> q;

        Req(Map<String, String> q) {
            this.q = q;
        }

        String p(String k) {
            String v = q.get(k);
            return v == null ? "" : v;
        }

        int i(String k, int def) {
            try {
                return p(k).trim().isEmpty() ? def : Integer.parseInt(p(k).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "参数错误：" + k);
            }
        }

        double d(String k) {
            try {
                return Double.parseDouble(p(k).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "参数错误：" + k);
            }
        }

        /** A positive amount of money with at most 2 decimals. */
        double money(String k) {
            String v = p(k).trim();
            if (!v.matches("\\d{1,7}(\\.\\d{1,2})?") || Double.parseDouble(v) <= 0) throw new ApiError(400, "请输入正确的金额");
            return Double.parseDouble(v);
        }

        State.User userOrNull() {
            Integer id = state.tokens.get(p("token"));
            return id == null ? null : state.user(id);
        }

        /** The caller of a logged-in call: 403 without a known token. */
        State.User user() {
            State.User u = userOrNull();
            if (u == null) throw new ApiError(403, "登录已失效，请重新登录");
            return u;
        }
    }
}
