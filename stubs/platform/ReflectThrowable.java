/*
 * Stand-in for the Kotlin runtime's private ReflectThrowable, which Java can't name: the reflective
 * Throwable.addSuppressed, null where the method is missing.
 */
package platform;

import java.lang.reflect.Method;

public final class ReflectThrowable {
    public static final Method addSuppressed = find();

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
