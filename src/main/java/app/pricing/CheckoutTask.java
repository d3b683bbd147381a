/*
 * Runs on MainActivity's ioExecutor for create_crypto_pass: posts the country and plan as JSON to
 * the gateway's order endpoint over HTTPS, the same way BlindVpnService provisions a pass, and
 * hands the result to deliverPassOrderResult. On HTTP 200 that is the gateway's order as read by
 * IoUtil.readText (with its size cap); any other status or failure gives {"ok":false,"error":…}.
 */
package app.pricing;

import ai.jalrotro.blindvpn.MainActivity;

import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.Charsets;

public final class CheckoutTask implements Runnable {
    private static final String ORDER_URL = "https://gateway.example/vpn/api/pass/order";
    private static final int ORDER_TIMEOUT_MS = 8000;

    public final String country;
    public final String plan;
    public final MainActivity activity;

    public CheckoutTask(String country, String plan, MainActivity activity) {
        this.country = country;
        this.plan = plan;
        this.activity = activity;
    }

    @Override
    public void run() {
        JSONObject result;
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL(ORDER_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(ORDER_TIMEOUT_MS);
            conn.setReadTimeout(ORDER_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            byte[] body = new JSONObject().put("country", country).put("plan", plan).toString()
                    .getBytes(Charsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            // Only a 200 carries an order; the body of any other status is not read.
            result = code == HttpsURLConnection.HTTP_OK
                    ? new JSONObject(IoUtil.readText(conn.getInputStream()))
                    : failure("gateway_status_" + code);
        } catch (Exception e) {
            result = failure("order_failed");
        } finally {
            if (conn != null) conn.disconnect();
        }
        activity.deliverPassOrderResult(result);
    }

    private static JSONObject failure(String error) {
        try {
            return new JSONObject().put("ok", false).put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
