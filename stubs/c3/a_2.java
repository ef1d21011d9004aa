/*
 * Stand-in for androidx emoji2's font loader initialiser (androidx can't be had here). This host
 * has no downloadable-font provider, so i() finds no font configuration; A() keeps the failure.
 */
package c3;

import android.content.Context;

import j0.q;

public class a_2 {
    public Throwable failure;

    public static q i(Context context) {
        return null;
    }

    public void A(Throwable error) {
        this.failure = error;
    }
}
