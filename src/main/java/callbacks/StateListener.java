/*
 * Told by RunState whenever the tunnel's running flag is set or cleared.
 */
package callbacks;

public interface StateListener {
    void onStateChanged(boolean running);
}
