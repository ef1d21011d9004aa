/*
 * Stand-in for androidx.activity.result.ActivityResultCallback (androidx can't be had here).
 */
package c;

public interface b_2 {
    void a(Object value);
}
