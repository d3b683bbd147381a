/*
 * A type in IoUtil's abstract compare-and-set hooks; no code calls those hooks.
 */
package futures;

public interface Waiter {
}
