/*
 * Stand-in for androidx emoji2's font metadata loader (androidx can't be had here): keeps the
 * executor and the callback that the font would be loaded with.
 */
package j0;

import java.util.concurrent.Executor;

public final class p_2 {
    public final Object d = new Object();
    public Executor f;
    public l_2 callback;

    public void i(l_2 loaderCallback) {
        synchronized (d) {
            this.callback = loaderCallback;
        }
    }
}
