/*
 * Static helpers that set the service's shared running flag and notify its listener, and check
 * that a string is 1 to 128 printable ASCII chars with no spaces.
 */
package app.pricing;

import ai.jalrotro.blindvpn.BlindVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class RunState {

    public static final void setRunning(RunState state, boolean value) {
        BlindVpnService.running.set(value);
        // Read once into a local so that the null check and the call act on the same listener.
        Function1<? super Boolean, Unit> listener = BlindVpnService.stateListener;
        if (listener != null) listener.invoke(value);
    }

    public static final boolean isValidToken(RunState state, String value) {
        if (value.isEmpty() || value.length() > 128) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < '!' || c > '~') return false;
        }
        return true;
    }

}
