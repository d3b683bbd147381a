/*
 * Exposes one entry point, invoke, to page JavaScript and turns JSON command envelopes into
 * changes on MainActivity's state. Each call must pass a length check, an optional native bounds
 * check, a capability check and a strictly increasing sequence check before its cmd is dispatched.
 * Commands update activity fields directly, persist some settings through passStore.prefs, post
 * start and stop work to the UI thread as MainActionRunnable, or queue a CheckoutTask on the
 * activity's I/O executor. Every path returns a JSON string, either from buildStatusJson or from
 * buildErrorJson with a code.
 */
package app.pricing;

import ai.jalrotro.blindvpn.BlindVpnService;
import ai.jalrotro.blindvpn.MainActivity;
import ai.jalrotro.blindvpn.NativeBridge;

import android.webkit.JavascriptInterface;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Applies the optional connection fields from a connect or toggle payload. Each field is
     * checked on its own, and a bad or missing value is ignored without an error, leaving the
     * previous setting in place.
     */
    public final void applyConfig(JSONObject payload) {
        String exitNode = StringsKt.trim(payload.optString("exit_node", "")).toString();
        if (exitNode.length() > 0 && exitNode.length() <= 48) {
            this.activity.activeRoute = exitNode;
        }
        String pass = StringsKt.trim(payload.optString("pass", "")).toString();
        // The fingerprint changes only if storeRawToken accepted and saved the pass.
        if (pass.length() > 0) {
            String fingerprint = this.activity.passStore.storeRawToken(pass);
            if (fingerprint != null) {
                this.activity.blindPassFp = fingerprint;
            }
        }
        String host = StringsKt.trim(payload.optString("endpoint_host", "")).toString();
        if (host.length() > 0 && host.length() <= 128) {
            // only printable ASCII without spaces is accepted as a host override
            boolean printable = true;
            for (int i = 0; i < host.length(); i++) {
                char c = host.charAt(i);
                if (c < '!' || c > '~') {
                    printable = false;
                    break;
                }
            }
            if (printable) {
                this.activity.endpointHostOverride = host;
            }
        }
        // A missing port reads as 0, which fails the range test and keeps the earlier override;
        // values of 65536 and above are skipped too.
        int port = payload.optInt("endpoint_port", 0);
        if (1 <= port && port < 65536) {
            this.activity.endpointPortOverride = port;
        }
    }

    @JavascriptInterface
    public final String invoke(String string) throws JSONException {
        // Page JavaScript calls this on a thread other than the UI thread, which is why UI work is
        // posted with runOnUiThread. The char count alone does not bound the encoded size, so the
        // byte length is checked again below.
        if (string.length() <= MainActivity.MAX_ENVELOPE_BYTES) {
            NativeBridge nativeBridge = NativeBridge.instance;
            byte[] byArray = string.getBytes(Charsets.UTF_8);
            // When the native library is not loaded, the native check is skipped and any envelope
            // of 1 to 2048 bytes goes on to JSON parsing.
            boolean bl = byArray.length == 0 || byArray.length > MainActivity.MAX_ENVELOPE_BYTES ? false : (!NativeBridge.libraryLoaded ? true : nativeBridge.nativeCheckEnvelopeBounds(byArray));
            if (bl) {
                JSONObject jSONObject;
                try {
                    jSONObject = new JSONObject(string);
                }
                catch (Exception exception) {
                    return this.activity.buildErrorJson("invalid_input");
                }
                String cap = jSONObject.optString("cap", "");
                // A wrong or missing cap returns auth_failed before the sequence number is read,
                // so failed calls do not advance lastSeq.
                if (!this.activity.verifyCapabilityConstantTime(cap)) {
                    return this.activity.buildErrorJson("auth_failed");
                }
                long seq = jSONObject.optLong("seq", 0L);
                // Example: with lastSeq 5, seq 5 or a missing seq (read as 0) gives
                // replay_detected, while seq 9 is accepted and stored, so 6 to 8 are rejected
                // after it.
                if (!(seq > 0L) || !(seq > this.activity.lastSeq)) {
                    return this.activity.buildErrorJson("replay_detected");
                }
                String command = jSONObject.optString("cmd", "");
                jSONObject = jSONObject.optJSONObject("payload");
                if (jSONObject == null) {
                    jSONObject = new JSONObject();
                }
                // The sequence number is used up before dispatch, so even an unknown cmd or a
                // payload that fails validation consumes it.
                this.activity.lastSeq = seq;
                if (command != null) {
                    switch (command) {
                        default: {
                            break;
                        }
                        case "status": {
                            return this.activity.buildStatusJson();
                        }
                        case "accept_disclosure": {
                            // Acceptance is saved as version 1 with the current time, alongside
                            // the in-memory flag that connect and toggle check.
                            if (!jSONObject.optBoolean("accepted", false)) return this.activity.buildErrorJson("disclosure_required");
                            this.activity.disclosureAccepted = true;
                            this.activity.disclosureAcceptedAtMs = System.currentTimeMillis();
                            this.activity.passStore.prefs.edit()
                                .putInt("disclosure_ver", MainActivity.DISCLOSURE_VERSION)
                                .putLong("disclosure_ts", this.activity.disclosureAcceptedAtMs)
                                .apply();
                            return this.activity.buildStatusJson();
                        }
                        case "set_route": {
                            String route = StringsKt.trim(jSONObject.optString("exit_node", "")).toString();
                            // An empty exit_node, or one over 48 chars, returns invalid_input
                            // here, whereas applyConfig silently ignores it.
                            if (route.length() != 0 && route.length() <= 48) {
                                this.activity.activeRoute = route;
                                return this.activity.buildStatusJson();
                            }
                            return this.activity.buildErrorJson("invalid_input");
                        }
                        case "set_region": {
                            String country = RegionCodes.normalizeCountry(jSONObject.optString("country", ""));
                            if (country.length() != 2) {
                                return this.activity.buildErrorJson("invalid_input");
                            }
                            this.activity.activeRegion = country;
                            // The persisted code is a trimmed, US-locale uppercase form of the
                            // normalized country and is written only if it is still two chars;
                            // activeRegion keeps the normalized value itself.
                            String regionCode = StringsKt.trim(country).toString().toUpperCase(Locale.US);
                            if (regionCode.length() == 2) {
                                this.activity.passStore.prefs.edit().putString("region_code", regionCode).apply();
                            }
                            return this.activity.buildStatusJson();
                        }
                        case "connect": {
                            if (!this.activity.disclosureAccepted) {
                                return this.activity.buildErrorJson("disclosure_required");
                            }
                            this.applyConfig(jSONObject);
                            // The flags are set before the posted action runs, so the returned
                            // status already shows connecting; tunnelConnected shows whether the
                            // service flag was already set.
                            this.activity.tunnelConnecting = true;
                            this.activity.tunnelConnected = BlindVpnService.running.get();
                            this.activity.runOnUiThread(new MainActionRunnable(this.activity, 1));
                            return this.activity.buildStatusJson();
                        }
                        case "toggle": {
                            // Starts only when the service is not running and no connect is
                            // pending; otherwise, including while still connecting, it posts a
                            // stop.
                            if (!BlindVpnService.running.get() && !this.activity.tunnelConnecting) {
                                if (!this.activity.disclosureAccepted) {
                                    return this.activity.buildErrorJson("disclosure_required");
                                }
                                this.applyConfig(jSONObject);
                                this.activity.tunnelConnecting = true;
                                this.activity.tunnelConnected = false;
                                this.activity.runOnUiThread(new MainActionRunnable(this.activity, 4));
                                return this.activity.buildStatusJson();
                            }
                            this.activity.tunnelConnecting = false;
                            this.activity.tunnelConnected = false;
                            this.activity.runOnUiThread(new MainActionRunnable(this.activity, 3));
                            return this.activity.buildStatusJson();
                        }
                        case "disconnect": {
                            this.activity.tunnelConnecting = false;
                            this.activity.tunnelConnected = false;
                            this.activity.runOnUiThread(new MainActionRunnable(this.activity, 2));
                            return this.activity.buildStatusJson();
                        }
                        case "create_crypto_pass": {
                            // Country falls back to the current activeRegion and plan to annual;
                            // the pending reply is returned at once, without waiting for the task.
                            String country = jSONObject.optString("country", this.activity.activeRegion);
                            String plan = jSONObject.optString("plan", "annual");
                            this.activity.ioExecutor.execute(new CheckoutTask(country, plan, this.activity));
                            JSONObject response = new JSONObject();
                            try {
                                response.put("ok", true);
                                response.put("pending", true);
                                response.put("message", "Creating your crypto pass order...");
                            } catch (JSONException e) {
                                // Puts with fixed keys and values are not expected to fail; any
                                // JSONException is rethrown unchecked.
                                throw sneakyThrow(e);
                            }
                            return response.toString();
                        }
                        case "set_pass": {
                            String string6 = jSONObject.optString("pass", "");
                            // Unlike applyConfig, a pass rejected by storeRawToken reports
                            // invalid_input here.
                            String string5 = this.activity.passStore.storeRawToken(string6);
                            if (string5 == null) {
                                return this.activity.buildErrorJson("invalid_input");
                            }
                            this.activity.blindPassFp = string5;
                            return this.activity.buildStatusJson();
                        }
                    }
                }
                // Unknown commands break out of the switch and end here.
                return this.activity.buildErrorJson("invalid_input");
            }
        }
        return this.activity.buildErrorJson("invalid_length");
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the checked exception propagates as thrown.
        throw (T) thrown;
    }
}
