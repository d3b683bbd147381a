/*
 * Routes a generic callback that carries a boolean, and the service's state changes, to
 * MainActivity.applyTunnelConnected for the held activity.
 */
package app.pricing;

import ai.jalrotro.blindvpn.MainActivity;

import callbacks.Callback;
import callbacks.StateListener;

public final class StateCallbackAdapter
    implements StateListener, Callback {
    public final MainActivity activity;

    public StateCallbackAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object call(Object value) {
        // The argument must be a non-null Boolean; anything else fails with a cast or unboxing
        // exception.
        boolean bl = (Boolean) value;
        return MainActivity.onTunnelStateChanged(this.activity, bl);
    }

    @Override
    public void onStateChanged(boolean running) {
        MainActivity.onTunnelStateChanged(this.activity, running);
    }
}
