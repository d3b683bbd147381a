/*
 * The single "no value" result returned by MainActivity's entry points.
 */
package lang;

public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {
    }
}
