/*
 * Stand-in for the Kotlin runtime's Android API level (kotlin-stdlib is not on this build).
 */
package m2;

import android.os.Build;

public final class a_2 {
    public static final Integer a = Build.VERSION.SDK_INT;
}
