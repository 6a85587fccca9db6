/*
 * Stand-in for the beacon server, which can't be had here: a small working replacement that runs
 * on this machine. It takes NetworkHelper's POST at /b, reads the signals with the key sent beside
 * them, keeps what each device sent, and answers with a device response whose device_id it derives
 * from the device's _sim_uuid cookie, e a time ahead, s the session id sent, and a _sim_si cookie
 * per device and session.
 *
 * Start: java stubs/beacon/BeaconServer.java [port]   (port 8099 when none is given)
 */
package beacon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconServer {

    /** How long a device response holds, in ms. */
    static final long RESPONSE_TTL_MS = 30 * 60 * 1000L;

    // The two-digit alphabet that the SDK's payload encoding uses after '&' for non-ASCII text.
    private static final String NON_ASCII_DIGITS = "#$%,-.0123456789:;<=>@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]^_abcdefghijklmnopqrstuvwxyz{|}\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a9\u00ae\u00b5\u00b6\u00c0\u00c1\u00c2\u00c3\u00c4\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff\u0100\u0101\u0102\u0103\u0106\u0107\u0108\u0109\u010a\u010b\u010c"
            + "\u010d\u010e\u0110\u0112\u0113\u0114\u0115\u011c\u011d\u011e\u011f\u0120\u0121\u0124\u0125\u0134\u0135\u0139\u013a\u0143\u0144\u0147\u0148\u014e\u014f\u0150\u0151\u0152\u0153\u0154\u0155\u0158\u0159\u015a\u015b\u015c\u015d\u0164\u0165\u0166\u0167\u0168\u0169\u016a\u016b\u016c\u016d\u0170\u0171\u0174\u0175\u0176\u0177\u0179\u017a\u017b\u017c\u017d\u017e\u0182\u0183\u0186\u018b\u018c\u018e\u018f\u0190\u019c\u019f\u01a9\u01b1\u01b5\u01b6\u01cd\u01ce\u01cf\u01d0\u01d1\u01d2\u01d3\u01d4\u0232\u0233\u0238\u0239\u0298\u029e\u0386\u0388\u0389\u038a\u038c\u038f\u0394\u0398\u039b\u03a0\u03a6\u03a8\u03a9\u03b1\u03b2\u03b3\u03b4\u04ea\u0404\u023b\u023c";

    /** One upload as the server read it. */
    public static class Upload {
        public final String deviceId;
        public final Map<String, String> params;
        public final Map<String, String> cookies;
        public final String referer;
        /** The signals as the JSON text that the device encoded. */
        public final String signals;

        Upload(String deviceId, Map<String, String> params, Map<String, String> cookies, String referer, String signals) {
            this.deviceId = deviceId;
            this.params = params;
            this.cookies = cookies;
            this.referer = referer;
            this.signals = signals;
        }
    }

    private final HttpServer server;
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** Binds to the loopback address; port 0 takes a free one. */
    public BeaconServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/b", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The endpoint to hand to MivevelContext.setRequestEndpoint. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/b";
    }

    /** Every upload so far, oldest first. */
    public List<Upload> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            Map<String, String> params = split(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&", true);
            Map<String, String> cookies = split(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")), ";", false);
            String uuid = cookies.get("_sim_uuid");
            String session = params.get("session_id");
            if (isEmpty(uuid) || isEmpty(session) || isEmpty(params.get("customer_id")) || params.get("key") == null) {
                answer(exchange, 400, "{\"error\":\"customer_id, session_id, key and the _sim_uuid cookie are required\"}");
                return;
            }
            String deviceId = sha256(uuid).substring(0, 32);
            String signals = decode(params.get("key"), params.getOrDefault("signals", ""));
            uploads.add(new Upload(deviceId, params, cookies, exchange.getRequestHeaders().getFirst("Referer"), signals));

            String simSession = sessions.computeIfAbsent(uuid + "|" + session, k -> UUID.randomUUID().toString());
            exchange.getResponseHeaders().add("Set-Cookie", "_sim_si=" + simSession + "; Path=/");
            answer(exchange, 200, "{\"device_id\":\"" + deviceId + "\",\"e\":" + (System.currentTimeMillis() + RESPONSE_TTL_MS)
                    + ",\"s\":\"" + escape(session) + "\"}");
        } catch (RuntimeException e) {
            answer(exchange, 400, "{\"error\":\"" + escape(String.valueOf(e.getMessage())) + "\"}");
        }
    }

    /**
     * Reverses the SDK's payload encoding: each character is the plain code XOR (key character & 10),
     * as two hex digits, or for non-ASCII text '&' and two digits of NON_ASCII_DIGITS.
     */
    static String decode(String key, String cipher) {
        StringBuilder plain = new StringBuilder();
        int keyIndex = 0;
        for (int i = 0; i < cipher.length(); i += 2) {
            int code;
            if (cipher.charAt(i) == '&') {
                i++;
                code = (digit(NON_ASCII_DIGITS, cipher.charAt(i)) << 8) | digit(NON_ASCII_DIGITS, cipher.charAt(i + 1));
            } else {
                code = Integer.parseInt(cipher.substring(i, i + 2), 16);
            }
            plain.append((char) (code ^ (key.charAt(keyIndex) & 10)));
            keyIndex = (keyIndex + 1) % key.length();
        }
        return plain.toString();
    }

    private static int digit(String digits, char c) {
        int d = digits.indexOf(c);
        if (d < 0) {
            throw new IllegalArgumentException("not a digit of the encoding: " + c);
        }
        return d;
    }

    private static Map<String, String> split(String text, String separator, boolean urlEncoded) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                pairs.put(pair.substring(0, eq).trim(), urlEncoded ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value.trim());
            }
        }
        return pairs;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        BeaconServer server = new BeaconServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        server.start();
        System.out.println("beacon server stand-in at " + server.url());
    }
}
