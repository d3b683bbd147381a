/*
 * A one-argument callback, such as the disclosure dialog's "accepted" action.
 */
package callbacks;

public interface Callback {
    Object call(Object value);
}
