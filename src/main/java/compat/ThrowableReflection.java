/*
 * Throwable.addSuppressed looked up by reflection, or null where the runtime lacks it.
 */
package compat;

import java.lang.reflect.Method;

public final class ThrowableReflection {
    public static final Method addSuppressed;

    static {
        Method method;
        try {
            method = Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        addSuppressed = method;
    }

    private ThrowableReflection() {
    }
}
