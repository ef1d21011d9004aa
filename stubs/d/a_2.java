/*
 * Stand-in for the emoji loader's context holder (androidx emoji2 can't be had here).
 */
package d;

import android.content.Context;

public final class a_2 {
    public final Context b;

    public a_2(Context context) {
        this.b = context;
    }
}
