/*
 * Stand-in for the gateway server, which can't be had here. Its HTTPS side listens on port 443
 * of gateway.example (a hosts file given to the JVM points that name at this machine) with the
 * certificate made in the build, read from javax.net.ssl.keyStore:
 *   POST /vpn/api/l3/provision {"pass"}: L3 credentials derived from a bp1_ pass (of 8 to 160
 *     characters, as the app's pass store takes them), with the UDP side as udp_endpoint; any
 *     other pass is 403.
 *   POST /vpn/api/pass/order {"country","plan"}: a new order, awaiting payment, for the annual or
 *     monthly plan at the quote's crypto price; another plan is 400. Nothing marks an order paid.
 * Its UDP side is the tunnel's peer: it answers each datagram with one datagram (an echo).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Gateway {
    private static String udpEndpoint;

    private Gateway() {
    }

    /** Starts both sides once for this process and returns the UDP side as host:port. */
    public static synchronized String start() throws IOException, GeneralSecurityException {
        if (udpEndpoint != null) return udpEndpoint;
        InetAddress address = InetAddress.getByName("gateway.example");
        DatagramSocket udp = new DatagramSocket(0, address);
        Thread peer = new Thread(() -> answer(udp), "gateway-udp");
        peer.setDaemon(true);
        peer.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        https.createContext("/vpn/api/l3/provision", exchange -> handle(exchange, true));
        https.createContext("/vpn/api/pass/order", exchange -> handle(exchange, false));
        https.start();
        udpEndpoint = address.getHostAddress() + ":" + udp.getLocalPort();
        return udpEndpoint;
    }

    private static SSLContext serverContext() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private static void answer(DatagramSocket udp) {
        byte[] buffer = new byte[65536];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            }
        } catch (IOException e) {
            System.err.println("gateway UDP side stopped: " + e);
        }
    }

    private static void handle(HttpExchange exchange, boolean provision) throws IOException {
        int status;
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            answer = provision ? provision(request) : order(request);
            status = answer.optBoolean("ok", true) ? 200 : provision ? 403 : 400;
        } catch (JSONException | GeneralSecurityException e) {
            answer = null;
            status = 400;
        }
        byte[] body = (answer == null ? "{\"ok\":false,\"error\":\"bad_request\"}" : answer.toString())
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject provision(JSONObject request) throws JSONException, GeneralSecurityException {
        String pass = request.optString("pass", "");
        if (!pass.startsWith("bp1_") || pass.length() < 8 || pass.length() > 160) return new JSONObject().put("ok", false).put("error", "pass_refused");
        return new JSONObject()
                .put("server_pub_hex", derive("server_pub", pass, 32))
                .put("pq_psk_hex", derive("pq_psk", pass, 32))
                .put("blind_pass_hex", derive("blind_pass", pass, 72))
                .put("udp_endpoint", udpEndpoint);
    }

    private static JSONObject order(JSONObject request) throws JSONException {
        String plan = request.optString("plan", "");
        int cents = plan.equals("annual") ? 900 : plan.equals("monthly") ? 99 : -1;
        if (cents < 0) return new JSONObject().put("ok", false).put("error", "unknown_plan");
        byte[] id = new byte[8];
        new SecureRandom().nextBytes(id);
        return new JSONObject()
                .put("ok", true)
                .put("order_id", "ord_" + hex(id))
                .put("plan", plan)
                .put("country", request.optString("country", ""))
                .put("amount_usd_cents", cents)
                .put("rails", new JSONArray().put("Base USDC").put("Lightning").put("sBTC"))
                .put("status", "awaiting_payment");
    }

    /** length bytes of SHA-256 in counter mode over the label and the pass, as hex. */
    private static String derive(String label, String pass, int length) throws GeneralSecurityException {
        StringBuilder out = new StringBuilder();
        for (int counter = 0; out.length() < length * 2; counter++) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            out.append(hex(sha.digest((label + ":" + counter + ":" + pass).getBytes(StandardCharsets.UTF_8))));
        }
        return out.substring(0, length * 2);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
