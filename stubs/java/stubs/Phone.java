/*
 * The start: a stand-in for the phone and for the page, run under Robolectric, the app's host
 * here. It launches MainActivity (launch extras as NAME=value arguments, as `am start` would give
 * them), does what the WebView does once the page has loaded (the client's onPageFinished, which
 * injects the capability token), then sends each command through the registered BlindNative
 * object with the injected cap and the next seq, as the page does. It plays the OS's part too:
 * the VPN consent request is accepted as a user would, each intent the activity starts a service
 * with is delivered to BlindVpnService, which is ended once it stops itself, and the main looper
 * is run so that the activity's events (the scripts it evaluates) reach the page; the service's
 * log is shown. It runs the gateway stand-in and installs the Android Keystore stand-in. The tests
 * hold a Phone too.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import ai.jalrotro.blindvpn.BlindVpnService;
import ai.jalrotro.blindvpn.MainActivity;
import app.pricing.JsBridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public final class Phone {
    private static final String EXTRA = "ai.jalrotro.blindvpn.extra.";
    private static final int REQ_VPN_CONSENT = 9401;
    private static final Pattern CAP = Pattern.compile("__BLIND_CAP__='([0-9a-f]{64})'");

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView page;
    public final JsBridge bridge;
    public final String cap;
    public ServiceController<BlindVpnService> service;
    private long seq;
    private int startId;
    private boolean serviceEnded;
    private int eventsRead;

    public Phone(String... extras) throws Exception {
        AndroidKeyStoreStub.install();
        Gateway.start();
        synchronized (PageRecorder.scripts) {
            PageRecorder.scripts.clear();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN);
        for (String extra : extras) {
            String name = EXTRA + extra.substring(0, extra.indexOf('='));
            String value = extra.substring(extra.indexOf('=') + 1);
            // The port is read with getIntExtra, so it goes in as an int (am start --ei).
            if (name.endsWith("PORT")) launch.putExtra(name, Integer.parseInt(value));
            else launch.putExtra(name, value);
        }
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        PageRecorder shadowPage = Shadow.extract(page);
        bridge = (JsBridge) shadowPage.getJavascriptInterface("BlindNative");
        // What the WebView does once the bundled page has loaded: onPageFinished injects the token.
        shadowPage.getWebViewClient().onPageFinished(page, shadowPage.getLastLoadDataWithBaseURL().baseUrl);
        Matcher token = CAP.matcher(String.valueOf(shadowPage.getLastEvaluatedJavascript()));
        cap = token.find() ? token.group(1) : null;
    }

    /** Sends one command as the page does, then lets the phone do its part. */
    public String send(String cmd, String payload) throws Exception {
        seq++;
        String reply = bridge.invoke("{\"cap\":\"" + cap + "\",\"seq\":" + seq + ",\"cmd\":"
                + JSONObject.quote(cmd) + ",\"payload\":" + payload + "}");
        settle();
        return reply;
    }

    /** Runs the main looper, accepts the VPN consent and delivers service starts until all is quiet. */
    public void settle() {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            ShadowActivity screen = shadowOf(activity);
            ShadowActivity.IntentForResult consent = screen.peekNextStartedActivityForResult();
            if (consent != null && consent.requestCode == REQ_VPN_CONSENT) {
                screen.getNextStartedActivityForResult();
                screen.receiveResult(consent.intent, Activity.RESULT_OK, null);
                busy = true;
            }
            for (Intent start; (start = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                if (service == null || serviceEnded) service = Robolectric.buildService(BlindVpnService.class, start).create();
                serviceEnded = false;
                service.withIntent(start).startCommand(0, ++startId);
                busy = true;
            }
            // The OS ends a service that has stopped itself: its onDestroy runs.
            if (service != null && !serviceEnded && shadowOf(service.get()).isStoppedBySelf()) {
                serviceEnded = true;
                service.destroy();
                busy = true;
            }
        }
    }

    /** Settles the phone until the condition holds or the time is up, and says which. */
    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
            settle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
        }
    }

    /** The scripts the activity evaluated since the last call: the page's events. */
    public List<String> events() {
        synchronized (PageRecorder.scripts) {
            List<String> fresh = new ArrayList<>(PageRecorder.scripts.subList(eventsRead, PageRecorder.scripts.size()));
            eventsRead = PageRecorder.scripts.size();
            return fresh;
        }
    }

    /** Ends the service (its onDestroy stops the tunnel) and the activity. */
    public void close() {
        if (service != null && !serviceEnded) service.destroy();
        controller.pause().stop().destroy();
    }

    public static void main(String[] args) {
        // The session runs in Robolectric's sandbox, which has its own copy of this class's statics.
        System.setProperty("phone.extras", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The start's session: one command a line, `quit` or the end of input ends it. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void run() throws Exception {
            String extras = System.getProperty("phone.extras", "");
            Phone phone = new Phone(extras.isEmpty() ? new String[0] : extras.split("\n"));
            System.out.println("gateway: HTTPS gateway.example:443, UDP peer " + Gateway.start());
            phone.events().forEach(event -> System.out.println("page event: " + event));
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            int logged = 0;
            for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                int space = line.indexOf(' ');
                String reply = space < 0 ? phone.send(line, "{}")
                        : phone.send(line.substring(0, space), line.substring(space + 1).trim());
                System.out.println(reply);
                phone.await(() -> false, 500);
                phone.events().forEach(event -> System.out.println("page event: " + event));
                List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("BlindVpnService");
                log.subList(logged, log.size()).forEach(item -> System.out.println("service log: " + item.msg));
                logged = log.size();
            }
            phone.close();
        }
    }
}
