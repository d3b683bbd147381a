/*
 * Hosts a single WebView whose bundled HTML page drives the app through the "BlindNative"
 * JavaScript bridge, and turns the page's requests into VPN service starts and stops. onCreate
 * must run first. It restores the disclosure flag, region and pass fingerprint from the preference
 * store, applies launch extras, creates a random per-session capability token, registers as the
 * service's state listener and loads the page. Connection state lives in volatile fields shared by
 * the UI thread, the bridge and the service callback. currentStateName reconciles those fields
 * with the service's running flag before any status or error JSON is built, and results reach the
 * page through JavaScript events dispatched on the UI thread.
 */
package ai.jalrotro.blindvpn;

import app.pricing.DialogClickListener;
import app.pricing.IoUtil;
import app.pricing.JsBridge;
import app.pricing.MainActionRunnable;
import app.pricing.MainActivityCompanion;
import app.pricing.MainDispatchRunnable;
import app.pricing.PrivacyWebViewClient;
import app.pricing.RegionCodes;
import app.pricing.RegionalMarket;
import app.pricing.SealedPassStore;
import app.pricing.StateCallbackAdapter;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.Unit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    public static final MainActivityCompanion Companion = new MainActivityCompanion();
    /**
     * This value is written as disclosure_ver on acceptance. onCreate treats any stored value of 1
     * or more as accepted.
     */
    public static final int DISCLOSURE_VERSION = 1;
    public static final int MAX_ENVELOPE_BYTES = 2048;
    private static final String PRIVACY_POLICY_URL = "https://service.example/privacy";
    /**
     * Request code for the system VPN consent screen; onActivityResult checks for the same number.
     */
    private static final int REQ_VPN_CONSENT = 9401;
    /**
     * Set only by applyLaunchIntentExtras after validation. While it is null, the status JSON
     * reports the default host and the start intent leaves out the host extra.
     */
    public volatile String endpointHostOverride;
    /**
     * Credential text taken from launch extras and forwarded to the service on start. A later
     * intent without credentials never clears it.
     */
    private volatile String explicitL3Credentials;
    /**
     * Assigned first in onCreate; any access before that ends in the uninitialised check.
     */
    public SealedPassStore passStore;
    private WebView webView;
    /**
     * A single background thread. onDestroy shuts it down with shutdownNow, after which new
     * submissions are rejected.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Filled by SecureRandom in every onCreate, so each activity instance gets a new token.
     */
    private final byte[] sessionCapBytes = new byte[32];
    /**
     * Lower-case hex of sessionCapBytes, always 64 characters long. It is injected into the page
     * and compared against in verifyCapabilityConstantTime.
     */
    private String sessionCapHex;
    /**
     * These state fields are volatile so that writes made on the UI thread, the bridge thread or
     * the service callback are visible to the others without locking.
     */
    public volatile String activeRoute = "New York (Live)";
    public volatile String activeRegion = "US";
    public volatile String blindPassFp = "Not linked";
    public volatile boolean disclosureAccepted = false;
    public volatile long disclosureAcceptedAtMs = 0;
    public volatile long lastSeq = 0;
    public volatile boolean tunnelConnected = false;
    public volatile boolean tunnelConnecting = false;
    /**
     * 0 means no override; only values from 1 to 65535 are ever stored.
     */
    public volatile int endpointPortOverride = 0;

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The store is created first because the disclosure flag, region and fingerprint below
            // are all read from its preferences.
            SealedPassStore sealedPassStore = new SealedPassStore(this);
            this.passStore = sealedPassStore;
            // The default of 0 means the disclosure was never accepted.
            this.disclosureAccepted = sealedPassStore.prefs.getInt("disclosure_ver", 0) >= DISCLOSURE_VERSION;
            this.disclosureAcceptedAtMs = sealedPassStore.prefs.getLong("disclosure_ts", 0);
            String savedRegion = sealedPassStore.prefs.getString("region_code", null);
            // A saved region wins. Otherwise the device locale picks one, with US as the fallback.
            this.activeRegion = savedRegion == null ? RegionCodes.detectRegion() : savedRegion;
            String savedFingerprint = sealedPassStore.prefs.getString("pass_fp", null);
            this.blindPassFp = savedFingerprint == null ? "Not linked" : savedFingerprint;
            // Extras are applied before the page loads, so the first status JSON already shows any
            // host or port override.
            applyLaunchIntentExtras(getIntent());
            new SecureRandom().nextBytes(this.sessionCapBytes);
            byte[] capBytes = this.sessionCapBytes;
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two hex digits, so 32 bytes give the 64 characters that
            // verifyCapabilityConstantTime requires. Example: bytes 0x0a and 0xff give "0aff".
            for (byte item : capBytes) {
                sb.append(formatHexByte(item));
            }
            this.sessionCapHex = sb.toString();
            StateCallbackAdapter stateCallback = new StateCallbackAdapter(this);
            // With this adapter registered, the service can report tunnel state back into this
            // activity. onDestroy clears the registration.
            BlindVpnService.stateListener = stateCallback;
            WebView view = new WebView(this);
            view.setBackgroundColor(Color.parseColor("#FBFAF7"));
            // Script is enabled because the page needs it. DOM storage, file access and content
            // access stay off. LOAD_NO_CACHE bypasses the HTTP cache, and MIXED_CONTENT_NEVER_ALLOW
            // blocks plain-HTTP loads inside the page.
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setDomStorageEnabled(false);
            view.getSettings().setAllowFileAccess(false);
            view.getSettings().setAllowContentAccess(false);
            view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            view.getSettings().setSupportZoom(false);
            view.setWebViewClient(new PrivacyWebViewClient(this));
            // Exposes JsBridge to page scripts as window.BlindNative. This is the only path from
            // the page into native actions.
            view.addJavascriptInterface(new JsBridge(this), "BlindNative");
            this.webView = view;
            setContentView(view);
            // The page is read from the app's bundled assets, not fetched over the network.
            InputStream assetStream = getAssets().open("index.html");
            InputStreamReader inputStreamReader = new InputStreamReader(assetStream, Charsets.UTF_8);
            Reader bufferedReader = new BufferedReader(inputStreamReader, 8192);
            String html;
            try {
                StringWriter stringWriter = new StringWriter();
                char[] buffer = new char[8192];
                // Copies the text in chunks of 8192 characters until read returns -1, which marks
                // the end of the stream.
                for (int read = bufferedReader.read(buffer); read >= 0; read = bufferedReader.read(buffer)) {
                    stringWriter.write(buffer, 0, read);
                }
                html = stringWriter.toString();
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    IoUtil.closeWithSuppressed(bufferedReader, e);
                }
            }
            IoUtil.closeWithSuppressed(bufferedReader, null);
            // Loading the text with an HTTPS base URL gives the page that origin, so relative
            // links and same-origin rules resolve against it.
            view.loadDataWithBaseURL("https://app.example/", html, "text/html", "utf-8", null);
        } catch (Throwable thrown) {
            // Checked exceptions, such as an IOException from opening the asset, leave onCreate
            // unchecked instead of being swallowed.
            throw sneakyThrow(thrown);
        }
    }

    @Override // android.app.Activity
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // setIntent makes later getIntent calls return this intent. Only extras that pass
            // validation replace the current overrides.
            setIntent(intent);
            applyLaunchIntentExtras(intent);
        }
    }

    private final void applyLaunchIntentExtras(Intent intent) {
        String hostRaw = intent != null ? intent.getStringExtra("ai.jalrotro.blindvpn.extra.ENDPOINT_HOST") : null;
        String host = hostRaw != null ? StringsKt.trim(hostRaw).toString() : null;
        // The host is kept only if it is 1 to 128 characters after trimming and every character
        // lies in '!'..'~' (33 to 126). Example: "vpn.example.net" is kept, but "a b" stops at the
        // space and the old override remains.
        if (host != null && host.length() != 0 && host.length() <= 128) {
            String str = host;
            int i = 0;
            while (true) {
                if (i >= str.length()) {
                    this.endpointHostOverride = host;
                    break;
                }
                char cCharAt = str.charAt(i);
                if ('!' <= cCharAt && cCharAt < 127) {
                    i++;
                } else {
                    break;
                }
            }
        }
        int port = intent != null ? intent.getIntExtra("ai.jalrotro.blindvpn.extra.ENDPOINT_PORT", 0) : 0;
        // A missing extra reads as 0 and is ignored, like any value outside 1 to 65535, so the
        // earlier override stays.
        if (1 <= port && port < 65536) {
            this.endpointPortOverride = port;
        }
        String l3 = intent != null ? intent.getStringExtra("ai.jalrotro.blindvpn.extra.L3_CREDENTIALS") : null;
        String jsonCreds = l3 != null ? StringsKt.trim(l3).toString() : null;
        // A blank credentials extra counts as absent, so the token extra is tried next.
        if (jsonCreds != null && jsonCreds.length() <= 0) {
            jsonCreds = null;
        }
        if (jsonCreds == null) {
            String token = intent != null ? intent.getStringExtra("ai.jalrotro.blindvpn.extra.L3_TOKEN") : null;
            String t = token != null ? StringsKt.trim(token).toString() : null;
            jsonCreds = (t == null || t.length() <= 0) ? null : t;
        }
        // When neither extra carries text, the previous credentials remain in place.
        if (jsonCreds == null || jsonCreds.length() == 0) {
            return;
        }
        this.explicitL3Credentials = jsonCreds;
    }

    /**
     * Publishes the session token to the page as window.__BLIND_CAP__ and fires blind-cap-ready so
     * scripts can pick it up. The hex uses only 0-9 and a-f, so it sits inside the quoted JS
     * string without escaping. Both the token and the view must already be set by onCreate.
     */
    public final void injectSessionCapability() {
        String sessionCapHex = this.sessionCapHex;
        if (sessionCapHex == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sessionCapHex");
            throw null;
        }
        String js = "window.__BLIND_CAP__='" + sessionCapHex + "';window.dispatchEvent(new Event('blind-cap-ready'));";
        WebView webView = this.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView.evaluateJavascript(js, null);
    }

    private static final void syncWebState(MainActivity activity) {
        WebView webView = activity.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // The event carries no data; it only signals that state changed.
        webView.evaluateJavascript("window.dispatchEvent(new Event('blind-state-sync'));", null);
    }

    private final void notifyUiStateChanged() {
        // Moves to the UI thread because WebView calls must be made there.
        runOnUiThread(new MainActionRunnable(this, 0));
    }

    private final String currentStateName() {
        // The service's running flag outranks the local fields. When the flag is set, the fields
        // are forced to connected; when it is clear, a stale connected flag is dropped. The result
        // is always "connected", "connecting" or "disconnected".
        boolean running = BlindVpnService.running.get();
        if (running) {
            this.tunnelConnected = true;
            this.tunnelConnecting = false;
            return "connected";
        }
        if (this.tunnelConnected && !running) {
            this.tunnelConnected = false;
        }
        return this.tunnelConnecting ? "connecting" : "disconnected";
    }

    public final String buildStatusJson() throws JSONException {
        // Called first because it also updates the tunnel fields that are read below.
        String state = currentStateName();
        boolean connected = Intrinsics.areEqual(state, "connected");
        BlindVpnService vpnService = BlindVpnService.activeInstance;
        if (vpnService != null) {
            // Refreshes the packet counters only when a service instance exists; otherwise the
            // last stored counts are reported.
            vpnService.syncStatsFromNative();
        }
        Number txCount = BlindVpnService.lastTxPkts.get();
        Number rxCount = BlindVpnService.lastRxPkts.get();

        long txPkts = txCount.longValue();
        long rxPkts = rxCount.longValue();
        String str = this.endpointHostOverride;
        if (str == null) {
            str = "service.example";
        }

        String host = str;
        int i = this.endpointPortOverride;
        // Example: an override of 0 gives endpoint "service.example:443". Host "h.example" with
        // port 8443 gives "h.example:8443".
        int port = (1 <= i && i < 65536) ? this.endpointPortOverride : 443;
        JSONObject json = new JSONObject();

        json.put("ok", true);
        json.put("state", state);
        json.put("connected", connected);
        json.put("disclosure_accepted", this.disclosureAccepted);
        json.put("disclosure_version", this.disclosureAccepted ? DISCLOSURE_VERSION : 0);
        json.put("disclosure_accepted_at_ms", this.disclosureAcceptedAtMs);
        json.put("seq", this.lastSeq);
        json.put("exit_node", this.activeRoute);

        json.put("endpoint", host + ":" + port);
        json.put("tx_pkts", txPkts);
        json.put("rx_pkts", rxPkts);
        json.put("kill_switch", true);
        json.put("blindpass_fp", this.blindPassFp);
        json.put("platform", "android_vpn_service");
        json.put("privacy_url", PRIVACY_POLICY_URL);

        List<RegionalMarket> list = RegionCodes.markets;
        String country = this.activeRegion;
        if (country == null) {
            country = RegionCodes.detectRegion();
        }

        String normalized = RegionCodes.normalizeCountry(country);
        LinkedHashSet linkedHashSet = RegionCodes.restrictedRegions;
        // A restricted code such as "RU" gets a hold quote. The US market is fetched only so the
        // lookup succeeds. The country and name fields still show "RU", while band and price read
        // 0 and the local label reads "Hold".
        boolean restricted = linkedHashSet.contains(RegionCodes.normalizeCountry(normalized));

        String normalizedQuote = RegionCodes.normalizeCountry(restricted ? "US" : normalized);
        LinkedHashMap linkedHashMap = RegionCodes.marketsByCode;
        RegionalMarket regionalMarket = (RegionalMarket) linkedHashMap.get(normalizedQuote);

        // A code that is neither restricted nor in the table, such as a stored "DE", falls back to
        // the US market, so the quote reports US and its prices. If there were no US entry,
        // NoSuchElementException would be thrown.
        if (regionalMarket == null) {
            Object fallback = linkedHashMap.get("US");
            if (fallback == null && !linkedHashMap.containsKey("US")) {
                throw new NoSuchElementException("Key US is missing in the map.");
            }
            regionalMarket = (RegionalMarket) fallback;
        }

        JSONObject quote = new JSONObject();

        quote.put("country", restricted ? normalized : regionalMarket.code);
        quote.put("market_name", restricted ? normalized : regionalMarket.name);
        quote.put("regulatory_hold", restricted);
        quote.put("band", restricted ? 0 : regionalMarket.band);
        quote.put("annual_usd_cents", restricted ? 0 : regionalMarket.annualUsdCents);
        quote.put("annual_local", restricted ? "Hold" : regionalMarket.annualLocal);
        // The crypto prices and plan terms below are fixed values, identical for every region.
        quote.put("crypto_annual_label", "$9/yr");
        quote.put("crypto_monthly_label", "$0.99/mo");
        quote.put("crypto_annual_usd_cents", 900);
        quote.put("crypto_monthly_usd_cents", 99);
        quote.put("crypto_rails", "Base USDC, Lightning, sBTC");
        quote.put("max_devices", 5);
        quote.put("refund_days", 30);
        quote.put("auto_renew", false);
        quote.put("direct_crypto_enabled", true);
        quote.put("channel", "direct_crypto");
        JSONArray marketArray = new JSONArray();

        // Lists every market in table order, whatever region is selected.
        for (RegionalMarket next : list) {
            JSONObject entry = new JSONObject();
            entry.put("code", next.code);
            entry.put("name", next.name);
            entry.put("annual_local", next.annualLocal);
            marketArray.put(entry);
        }
        quote.put("markets", marketArray);
        json.put("region_quote", quote);
        return json.toString();
    }

    /**
     * A smaller counterpart of the status JSON, with ok set to false and the given message. It
     * also goes through currentStateName, so it can update the tunnel fields.
     */
    public final String buildErrorJson(String message) throws JSONException {
        String state = currentStateName();
        JSONObject json = new JSONObject();

        json.put("ok", false);
        json.put("error", message);
        json.put("state", state);
        json.put("connected", Intrinsics.areEqual(state, "connected"));
        json.put("disclosure_accepted", this.disclosureAccepted);
        json.put("seq", this.lastSeq);

        return json.toString();
    }

    public final void deliverPassOrderResult(JSONObject json) {
        // quote turns the JSON text into a JavaScript string literal, so the event detail arrives
        // in the page as a string that the page must parse.
        String quoted = JSONObject.quote(json.toString());
        runOnUiThread(new MainDispatchRunnable(this, quoted, 0));
    }

    private static final void dispatchPassOrderEvent(MainActivity activity, String quotedJson) {
        WebView webView = activity.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // quotedJson is already a quoted literal, so the payload is read as a string value and not
        // as script.
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('blind-pass-order',{detail:" + quotedJson + "}));", null);
    }

    public final void requestVpnConsentAndStart() {
        // Without the disclosure, state is reset to disconnected and the dialog is shown.
        // Accepting the dialog calls back into this method.
        if (!this.disclosureAccepted) {
            this.tunnelConnecting = false;
            this.tunnelConnected = false;
            notifyUiStateChanged();
            showProminentVpnDisclosure(new StateCallbackAdapter(this));
            return;
        }
        // prepare returns null once VPN permission is already granted. Otherwise the returned
        // intent opens the system consent screen, and the flow resumes in onActivityResult.
        Intent intentPrepare = VpnService.prepare(this);
        if (intentPrepare != null) {
            this.tunnelConnecting = true;
            this.tunnelConnected = false;
            notifyUiStateChanged();
            startActivityForResult(intentPrepare, REQ_VPN_CONSENT);
            return;
        }
        startBlindVpnService();
    }

    private final void startBlindVpnService() {
        this.tunnelConnecting = true;
        // Connected mirrors the service flag, so it is true only when the service is already
        // running.
        this.tunnelConnected = BlindVpnService.running.get();
        Intent intent = new Intent(this, BlindVpnService.class);
        intent.setAction("ai.jalrotro.blindvpn.action.START");
        intent.putExtra("ai.jalrotro.blindvpn.extra.ROUTE", this.activeRoute);
        intent.putExtra("ai.jalrotro.blindvpn.extra.DISCLOSURE_ACCEPTED", this.disclosureAccepted);
        String endpointHost = this.endpointHostOverride;
        // The host and credentials are sent only when set, and the port only when it lies in 1 to
        // 65535.
        if (endpointHost != null) {
            intent.putExtra("ai.jalrotro.blindvpn.extra.ENDPOINT_HOST", endpointHost);
        }
        int endpointPort = this.endpointPortOverride;
        if (1 <= endpointPort && endpointPort < 65536) {
            intent.putExtra("ai.jalrotro.blindvpn.extra.ENDPOINT_PORT", this.endpointPortOverride);
        }
        String tokenCreds = this.explicitL3Credentials;
        if (tokenCreds != null) {
            intent.putExtra("ai.jalrotro.blindvpn.extra.L3_CREDENTIALS", tokenCreds);
        }
        startForegroundService(intent);
        notifyUiStateChanged();
    }

    public final void stopBlindVpnService() {
        this.tunnelConnecting = false;
        this.tunnelConnected = false;
        Intent intent = new Intent(this, BlindVpnService.class);
        intent.setAction("ai.jalrotro.blindvpn.action.STOP");
        // STOP is delivered to the service as a command action, not as a direct stop of the
        // service.
        startService(intent);
        notifyUiStateChanged();
    }

    @Override // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_VPN_CONSENT) {
            // The disclosure is checked again, and any other outcome resets state to disconnected.
            if (resultCode == RESULT_OK && this.disclosureAccepted) {
                startBlindVpnService();
                return;
            }
            this.tunnelConnecting = false;
            this.tunnelConnected = false;
            notifyUiStateChanged();
        }
    }

    @Override // android.app.Activity
    public void onDestroy() {
        // Clearing the static listener stops the service from calling into a destroyed activity.
        BlindVpnService.stateListener = null;
        // shutdownNow interrupts the running task and drops any queued ones.
        ioExecutor.shutdownNow();
        WebView webView = this.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // The interface is removed before destroy so the page can no longer reach the bridge.
        webView.removeJavascriptInterface("BlindNative");
        webView.destroy();
        super.onDestroy();
    }

    public final void showProminentVpnDisclosure(final Function1<Boolean, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "onAccepted");
        // The dialog work is posted to the UI thread, where it can be shown.
        runOnUiThread(new MainDispatchRunnable(this, callback, 1));
    }

    private static final void acceptDisclosure(MainActivity activity, Function1<Boolean, Unit> onAccepted, DialogInterface dialogInterface, int i) {
        activity.disclosureAccepted = true;
        activity.disclosureAcceptedAtMs = System.currentTimeMillis();
        SealedPassStore sealedPassStore = activity.passStore;
        if (sealedPassStore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("passStore");
            throw null;
        }
        // Persisting the version and time lets the next onCreate restore acceptance. apply writes
        // the change asynchronously.
        sealedPassStore.prefs.edit().putInt("disclosure_ver", DISCLOSURE_VERSION).putLong("disclosure_ts", activity.disclosureAcceptedAtMs).apply();
        // The callback must be a StateCallbackAdapter; the tunnel is then started for the
        // adapter's activity.
        startAfterConsent(((StateCallbackAdapter) onAccepted).activity);
    }

    private static final void onPrivacyPolicyClicked(MainActivity activity, DialogInterface dialogInterface, int i) {
        activity.openPrivacyPolicyExternal();
    }

    // Entry points used by the listener and runnable classes.
    public static void onDeclineClicked(DialogInterface dialogInterface, int i) {
        dismissDialog(dialogInterface, i);
    }

    public static void runStateSync(MainActivity activity) {
        syncWebState(activity);
    }

    public static Unit startAfterConsent(MainActivity activity) {
        return requestVpnConsentAsync(activity);
    }

    public static Unit onTunnelStateChanged(MainActivity activity, boolean connected) {
        return applyTunnelConnected(activity, connected);
    }

    public static void runPassOrderDispatch(MainActivity activity, String quotedJson) {
        dispatchPassOrderEvent(activity, quotedJson);
    }

    public static void runDisclosureDialog(MainActivity activity, Function1<Boolean, Unit> onAccepted) {
        showDisclosureDialog(activity, onAccepted);
    }

    public final void openPrivacyPolicyExternal() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
        try {
            // If no app can open the link, the exception is caught and nothing happens.
            startActivity(intent);
        } catch (ActivityNotFoundException unused) {
        }
    }

    public final boolean verifyCapabilityConstantTime(String candidate) {
        // The token is always 64 hex characters, so any other length fails immediately.
        if (candidate.length() != 64) {
            return false;
        }
        String str = this.sessionCapHex;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sessionCapHex");
            throw null;
        }
        byte[] expected = str.getBytes(Charsets.UTF_8);
        // Lower-casing matches the token's lowercase hex, so "0AFF…" compares equal to "0aff…".
        String lowerCase = candidate.toLowerCase(Locale.ROOT);
        byte[] bytes = lowerCase.getBytes(Charsets.UTF_8);
        // MessageDigest.isEqual examines every byte, however early the two arrays differ.
        return MessageDigest.isEqual(expected, bytes);
    }

    private static final CharSequence formatHexByte(byte b) {
        // %02x treats a Byte as unsigned, so -1 prints "ff" and 10 prints "0a".
        return String.format("%02x", b);
    }

    private static final Unit applyTunnelConnected(MainActivity mainActivity, boolean connected) {
        // Any state report from the service ends the connecting phase.
        mainActivity.tunnelConnecting = false;
        mainActivity.tunnelConnected = connected;
        mainActivity.notifyUiStateChanged();
        return Unit.INSTANCE;
    }

    private static final Unit requestVpnConsentAsync(MainActivity mainActivity) {
        // Connecting is set first so the UI shows it. requestVpnConsentAndStart clears it again if
        // the disclosure is still unaccepted.
        mainActivity.tunnelConnecting = true;
        mainActivity.requestVpnConsentAndStart();
        return Unit.INSTANCE;
    }

    private static final void showDisclosureDialog(MainActivity mainActivity, Function1<Boolean, Unit> callback) {
        // When the disclosure is already accepted, the dialog is skipped and the start goes ahead
        // at once.
        if (mainActivity.disclosureAccepted) {
            startAfterConsent(((StateCallbackAdapter) callback).activity);
            return;
        }
        // Non-cancelable, so the dialog closes only through a button. Decline just dismisses it.
        // Privacy policy opens the link and also closes the dialog without recording acceptance.
        new AlertDialog.Builder(mainActivity).setTitle("How BlindVPN uses VPN access").setMessage("BlindVPN uses Android's VpnService to route this phone's internet traffic through an encrypted tunnel. We do not log your browsing history, IP address, or DNS queries, and we never sell or share your traffic with third parties.").setCancelable(false).setPositiveButton("I understand, continue", (dialogInterface, i) -> acceptDisclosure(mainActivity, callback, dialogInterface, i)).setNegativeButton("Decline", new DialogClickListener()).setNeutralButton("Privacy policy", (dialogInterface2, i2) -> onPrivacyPolicyClicked(mainActivity, dialogInterface2, i2)).show();
    }

    private static final void dismissDialog(DialogInterface dialogInterface, int button) {
        dialogInterface.dismiss();
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so there is no runtime check. The declared return type lets
        // callers write throw sneakyThrow(t), and the method never returns normally.
        throw (T) thrown;
    }
}
