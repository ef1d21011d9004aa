/*
 * Stand-in for androidx emoji2's loader callback (androidx can't be had here).
 */
package j0;

import java.util.concurrent.ThreadPoolExecutor;

import c3.a_2;

public final class l_2 {
    public final a_2 init;
    public final ThreadPoolExecutor executor;

    public l_2(a_2 init, ThreadPoolExecutor executor) {
        this.init = init;
        this.executor = executor;
    }
}
