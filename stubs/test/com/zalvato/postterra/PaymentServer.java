/*
 * Stand-in for the Postterra server's payment endpoint: POST /api/payments/google over HTTPS on
 * this machine (server_host points at it), with the certificate that the build makes in
 * target/server.p12. It credits a purchase once per token to the session cookie's account.
 */
package com.zalvato.postterra;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentServer {
    private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)session=([^;]+)");
    private static final Pattern CREDITS = Pattern.compile("([0-9]+)$");
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Integer> balances = new HashMap<>();
    private final HttpsServer server;

    public PaymentServer(String authority) throws Exception {
        char[] password = "postterra".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        String[] hostPort = authority.split(":");
        server = HttpsServer.create(new InetSocketAddress(hostPort[0],
                hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/payments/google", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The credits that the session's account holds. */
    public synchronized int credits(String session) {
        return balances.getOrDefault(session, 0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer = new JSONObject();
        try {
            Matcher session = SESSION.matcher(String.valueOf(
                    exchange.getRequestHeaders().getFirst("Cookie")));
            JSONObject body = new JSONObject(new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String productId = body.optString("productId");
            String token = body.optString("purchaseToken");
            JSONObject purchase = new JSONObject(body.optString("originalJson", "{}"));
            Matcher credits = CREDITS.matcher(productId);
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer.put("error", "POST only");
            } else if (!session.find()) {
                status = 401;
                answer.put("error", "Войдите в Postterra, чтобы получить кредиты");
            } else if (token.isEmpty() || !productId.equals(purchase.optString("productId"))
                    || !token.equals(purchase.optString("purchaseToken")) || !credits.find()) {
                status = 400;
                answer.put("error", "Покупка не подтверждена");
            } else {
                int amount = Integer.parseInt(credits.group(1));
                if (tokens.add(token)) {
                    balances.merge(session.group(1), amount, Integer::sum);
                }
                status = 200;
                answer.put("ok", true).put("credits", amount);
            }
        } catch (JSONException | NumberFormatException malformed) {
            status = 400;
            answer = new JSONObject(Map.of("error", "Некорректный запрос"));
        }
        byte[] reply = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
