/*
 * Single-method change listener, so a lambda can implement it.
 */
package observers;

public interface Notifier {
    void notifyChanged();
}
