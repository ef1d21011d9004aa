/*
 * Stand-in for androidx emoji2's font request configuration (androidx can't be had here).
 */
package j0;

public final class q {
    public final p_2 a;

    public q(p_2 loader) {
        this.a = loader;
    }
}
