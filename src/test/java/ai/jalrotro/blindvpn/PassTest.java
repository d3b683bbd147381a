/*
 * Covers the pass lifecycle: set_pass validates, seals and fingerprints a bp1_ pass, connect
 * provisions it at the gateway stub and tunnels to its UDP peer, and a pass the gateway refuses
 * stops the service. It also covers create_crypto_pass, which answers pending at once and later
 * hands the gateway's order to the page as a blind-pass-order event.
 */
package ai.jalrotro.blindvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.pricing.SealedPassStore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;

public class PassTest extends PhoneTest {
    private static final String PASS = "bp1_test_pass_0001";
    /**
     * Captures the detail argument, a quoted JavaScript string literal, from the script that
     * dispatches the blind-pass-order event.
     */
    private static final Pattern ORDER = Pattern.compile("CustomEvent\\('blind-pass-order',\\{detail:(\".*\")\\}\\)");

    @Test
    public void setPassSealsItAndShowsItsFingerprint() throws Exception {
        // The spaces around the pass are trimmed before it is stored, as the loadPass below shows.
        String fingerprint = send("set_pass", "{\"pass\":\" " + PASS + " \"}").getString("blindpass_fp");
        assertTrue(fingerprint.matches("[0-9a-f]{16}"));
        assertFalse(phone.activity.passStore.prefs.getAll().toString().contains("test_pass"));
        // A fresh SealedPassStore opens the sealed value, so the key outlives the instance (in the
        // keystore stub's memory here).
        assertEquals(PASS, new SealedPassStore(phone.activity).loadPass());
        assertEquals(fingerprint, send("status", "{}").getString("blindpass_fp"));

        assertEquals("invalid_input", send("set_pass", "{\"pass\":\"bp2_test_pass\"}").getString("error"));
        assertEquals("invalid_input", send("set_pass", "{\"pass\":\"bp1_abc\"}").getString("error"));
        // Prefix bp2_, the 7-character bp1_abc and a 161-character pass (4 plus 157) are each
        // refused, so 7 and 161 lie outside the accepted lengths.
        assertEquals("invalid_input", send("set_pass", "{\"pass\":\"bp1_" + "x".repeat(157) + "\"}").getString("error"));
        assertEquals(PASS, new SealedPassStore(phone.activity).loadPass());
        // A sealed blob that was changed no longer opens.
        String sealed = phone.activity.passStore.prefs.getString("sealed_pass_b64", "");
        // Swaps the first Base64 character between A and B, which changes the sealed bytes without
        // breaking the encoding.
        phone.activity.passStore.prefs.edit().putString("sealed_pass_b64", (sealed.startsWith("A") ? "B" : "A") + sealed.substring(1)).commit();
        assertEquals(null, new SealedPassStore(phone.activity).loadPass());
    }

    @Test
    public void storedPassIsProvisionedAndConnectsAtTheGatewaysEndpoint() throws Exception {
        send("accept_disclosure", "{\"accepted\":true}");
        send("set_pass", "{\"pass\":\"" + PASS + "\"}");
        send("connect", "{}");
        // Only the gateway's UDP peer answers, so received packets show the tunnel reached it.
        assertTrue(phone.await(() -> {
            phone.service.get().syncStatsFromNative();
            return BlindVpnService.running.get() && BlindVpnService.lastRxPkts.get() >= 1;
        }, 5000));
        assertEquals("connected", send("status", "{}").getString("state"));
    }

    @Test
    public void passRefusedByGatewayFailsClosed() throws Exception {
        // bp1_x has only 5 characters, below the gateway stub's minimum of 8, so provisioning is
        // refused.
        relaunch("L3_TOKEN=bp1_x");
        send("accept_disclosure", "{\"accepted\":true}");
        send("connect", "{}");
        assertTrue(phone.await(() -> shadowOf(phone.service.get()).isStoppedBySelf(), 5000));
        assertFalse(BlindVpnService.running.get());
        assertEquals("disconnected", send("status", "{}").getString("state"));
    }

    private JSONObject order(String plan) throws Exception {
        JSONObject pending = send("create_crypto_pass", "{\"country\":\"GB\",\"plan\":\"" + plan + "\"}");
        assertTrue(pending.getBoolean("pending"));
        StringBuilder events = new StringBuilder();
        // Each poll appends the whole current event list to the buffer, so the pattern may match
        // text first seen on an earlier poll.
        assertTrue(phone.await(() -> ORDER.matcher(events.append(String.join("\n", phone.events()))).find(), 5000));
        Matcher detail = ORDER.matcher(events);
        assertTrue(detail.find());
        // The detail is a quoted string literal holding the JSON text.
        return new JSONObject((String) new JSONTokener(detail.group(1)).nextValue());
    }

    @Test
    public void cryptoPassOrderReachesThePageUnpaid() throws Exception {
        JSONObject order = order("annual");
        assertTrue(order.getBoolean("ok"));
        assertTrue(order.getString("order_id").startsWith("ord_"));
        assertEquals("GB", order.getString("country"));
        assertEquals(900, order.getInt("amount_usd_cents"));
        assertEquals("awaiting_payment", order.getString("status"));

        // The gateway stub knows only annual and monthly and answers weekly with 400, which
        // CheckoutTask turns into gateway_status_400.
        JSONObject refused = order("weekly");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("gateway_status_400", refused.getString("error"));
    }
}
