/*
 * Mutable holder whose notifier is typed Object, so any listener fits.
 */
package callbacks;

/**
 * Carries the notifier that a ToggleItem tells of its changes.
 */
public class CallbackHolder {
    public Object notifier;
}
