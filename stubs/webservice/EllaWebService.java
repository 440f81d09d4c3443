// Stand-in for the SDK's web service (the maker's server, which cannot be had here): a small HTTP
// server on a loopback port that EllaNet posts its forms to. /translate looks the word up, ignoring
// case, in words.json beside this file; /order is billing and always answers unpaid.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EllaWebService {

    // Not paid: any non-zero code but 40001005, which the SDK counts as an order already made.
    public static final String UNPAID_CODE = "40001002";

    private final HttpServer server;
    private final JSONObject words;

    private EllaWebService(int port) throws IOException, JSONException {
        words = new JSONObject(new String(readAll(EllaWebService.class.getResourceAsStream("words.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/translate", exchange -> {
            JSONObject entry = words.optJSONObject(form(exchange).getOrDefault("word", "").toLowerCase(Locale.ROOT));
            answer(exchange, entry == null ? response("1", "word not found", null) : response("0", "success", entry));
        });
        server.createContext("/order", exchange -> answer(exchange, response(UNPAID_CODE, "order not paid: this service takes no payment", null)));
        server.start();
    }

    /**
     * Starts on the loopback port given, or on any free one for 0.
     */
    public static EllaWebService start(int port) throws IOException, JSONException {
        return new EllaWebService(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String response(String code, String message, JSONObject data) {
        try {
            return new JSONObject().put("code", code).put("message", message).putOpt("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }
}
