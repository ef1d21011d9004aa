/*
 * Stand-in for the Kotlin runtime's reflective Throwable.addSuppressed (kotlin-stdlib is not on
 * this build); null where the method is missing.
 */
package l2;

import java.lang.reflect.Method;

public final class a_2 {
    public static final Method a = find();

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
