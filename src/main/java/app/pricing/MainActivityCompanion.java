/*
 * MainActivity's companion object; it holds no state of its own.
 */
package app.pricing;

public final class MainActivityCompanion {
}
