/*
 * Routes a generic callback that carries a boolean to MainActivity.applyTunnelConnected for the
 * held activity.
 */
package app.pricing;

import ai.jalrotro.blindvpn.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StateCallbackAdapter
    implements Function1<Boolean, Unit> {
    public final MainActivity activity;

    public StateCallbackAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(Boolean connected) {
        // The argument must be a non-null Boolean; anything else fails with a cast or unboxing
        // exception.
        return MainActivity.onTunnelStateChanged(this.activity, connected);
    }
}
