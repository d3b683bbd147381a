/*
 * Runs the tunnel against the gateway stub's UDP echo peer: connect, toggle, the notification's
 * Disconnect action and revoke start or stop BlindVpnService, launch extras reach the service's
 * start intent, and a start without disclosure or credentials stops itself. Packet counters are
 * read only after syncStatsFromNative, and stopped() checks the running flag, the foreground state
 * and the page's status together.
 */
package ai.jalrotro.blindvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import stubs.Gateway;

public class TunnelTest extends PhoneTest {
    /**
     * A launch extra that gives the service L3 credentials directly.
     */
    private static final String CREDENTIALS = "L3_CREDENTIALS={\"session\":\"test\"}";

    /** Launches with the given extras, accepts the disclosure and connects to the gateway's UDP peer. */
    private JSONObject connect(String... extras) throws Exception {
        relaunch(extras);
        phone.send("accept_disclosure", "{\"accepted\":true}");
        JSONObject reply = send("connect", toPeer());
        // The connect reply comes before the service is up, so the helper waits for the running
        // flag.
        assertTrue(phone.await(BlindVpnService.running::get, 5000));
        return reply;
    }

    /** A connect payload aimed at the gateway's UDP peer. */
    private static String toPeer() throws Exception {
        // Gateway.start returns the host:port of the UDP echo peer and starts the stub only once
        // per process.
        String[] peer = Gateway.start().split(":");
        return "{\"endpoint_host\":\"" + peer[0] + "\",\"endpoint_port\":" + peer[1] + "}";
    }

    private boolean stopped() throws Exception {
        // The status check runs only if the wait succeeded, so a disconnected state there follows
        // the stop.
        return phone.await(() -> !BlindVpnService.running.get() && shadowOf(phone.service.get()).isForegroundStopped(), 5000)
                && send("status", "{}").getString("state").equals("disconnected");
    }

    private NotificationManager notifications() {
        return phone.activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void connectCountsPacketsBothWaysAndDisconnectTearsDown() throws Exception {
        assertEquals("connecting", connect(CREDENTIALS).getString("state"));
        assertTrue(phone.events().contains("window.dispatchEvent(new Event('blind-state-sync'));"));
        assertTrue(phone.await(() -> {
            phone.service.get().syncStatsFromNative();
            // The peer echoes every datagram, so received packets rise only once the tunnel
            // reaches it; the counters are read after syncing from native code.
            return BlindVpnService.lastRxPkts.get() >= 2;
        }, 5000));
        JSONObject status = send("status", "{}");
        assertEquals("connected", status.getString("state"));
        assertTrue(status.getLong("tx_pkts") >= 2);
        assertTrue(status.getLong("rx_pkts") >= 2);
        // There is one foreground notification while connected, and it must be gone after the
        // service stops itself.
        assertEquals(1, shadowOf(notifications()).getActiveNotifications().length);

        phone.send("disconnect", "{}");
        assertTrue(stopped());
        assertTrue(shadowOf(phone.service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications()).getActiveNotifications().length);
    }

    @Test
    public void secondConnectWhileConnectedKeepsTheServiceAndTunnel() throws Exception {
        connect(CREDENTIALS);
        send("connect", toPeer());
        assertTrue(phone.await(BlindVpnService.running::get, 5000));
        // The second connect neither stops the service nor adds a notification.
        assertFalse(shadowOf(phone.service.get()).isStoppedBySelf());
        assertEquals(1, shadowOf(notifications()).getActiveNotifications().length);
    }

    @Test
    public void toggleStartsWhenIdleAndStopsOtherwise() throws Exception {
        relaunch(CREDENTIALS);
        phone.send("accept_disclosure", "{\"accepted\":true}");
        assertEquals("connecting", send("toggle", toPeer()).getString("state"));
        assertTrue(phone.await(BlindVpnService.running::get, 5000));
        // Toggle with the tunnel up stops it, here with an empty payload.
        phone.send("toggle", "{}");
        assertTrue(stopped());
    }

    @Test
    public void launchExtrasReachStatusAndService() throws Exception {
        // A host containing a space and port 65536, one past the largest port number, are both
        // refused, leaving the default service.example:443.
        relaunch("ENDPOINT_HOST=vpn example.net", "ENDPOINT_PORT=65536");
        assertEquals("service.example:443", send("status", "{}").getString("endpoint"));
        // Surrounding spaces on the host are trimmed, and the blank L3_CREDENTIALS gives way to
        // L3_TOKEN, which reaches the service as its credentials extra.
        relaunch("ENDPOINT_HOST= vpn.example.net ", "ENDPOINT_PORT=8443", "L3_CREDENTIALS= ", "L3_TOKEN=tok_abc");
        assertEquals("vpn.example.net:8443", send("status", "{}").getString("endpoint"));
        phone.send("accept_disclosure", "{\"accepted\":true}");
        phone.send("connect", "{}");
        Intent start = phone.service.getIntent();
        assertEquals("vpn.example.net", start.getStringExtra(BlindVpnService.EXTRA_ENDPOINT_HOST));
        assertEquals(8443, start.getIntExtra(BlindVpnService.EXTRA_ENDPOINT_PORT, 0));
        assertEquals("tok_abc", start.getStringExtra(BlindVpnService.EXTRA_L3_CREDENTIALS));
    }

    @Test
    public void notificationDisconnectActionStopsTheTunnel() throws Exception {
        connect(CREDENTIALS);
        Notification shown = shadowOf(phone.service.get()).getLastForegroundNotification();
        assertEquals("Disconnect", shown.actions[0].title.toString());
        // Sending the action's PendingIntent stands for tapping Disconnect in the notification.
        shown.actions[0].actionIntent.send();
        assertTrue(stopped());
    }

    @Test
    public void revokeStopsTheTunnel() throws Exception {
        connect(CREDENTIALS);
        phone.service.get().onRevoke();
        assertTrue(stopped());
    }

    @Test
    public void startFailsClosedWithoutDisclosureFlagOrCredentials() throws Exception {
        String[] peer = Gateway.start().split(":");
        // Starts the service directly, bypassing the activity, before any disclosure is accepted;
        // it must stop itself even with credentials and a live peer.
        phone.activity.startService(new Intent(phone.activity, BlindVpnService.class)
                .setAction(BlindVpnService.ACTION_START).putExtra(BlindVpnService.EXTRA_L3_CREDENTIALS, "{}")
                .putExtra(BlindVpnService.EXTRA_ENDPOINT_HOST, peer[0])
                .putExtra(BlindVpnService.EXTRA_ENDPOINT_PORT, Integer.parseInt(peer[1])));
        phone.settle();
        assertTrue(shadowOf(phone.service.get()).isStoppedBySelf());
        assertFalse(BlindVpnService.running.get());

        phone.send("accept_disclosure", "{\"accepted\":true}");
        phone.send("connect", toPeer());
        // This test gives no credential extras and stores no pass, so connecting after accepting
        // the disclosure still ends stopped.
        assertTrue(stopped());
    }
}
