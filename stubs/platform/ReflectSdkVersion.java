/*
 * Stand-in for the Kotlin runtime's private ReflectSdkVersion, which Java can't name: the Android
 * API level.
 */
package platform;

import android.os.Build;

public final class ReflectSdkVersion {
    /**
     * Never null here, unlike the real one, which is null off Android.
     */
    public static final Integer sdkVersion = Build.VERSION.SDK_INT;
}
