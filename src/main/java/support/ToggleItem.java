/*
 * Plain mutable state; ToggleHolder sets active and notifies through callbackHolder.
 */
package support;

import callbacks.CallbackHolder;

/**
 * An item of a ToggleHolder: active while both it and its holder are enabled.
 */
public class ToggleItem {
    public boolean enabled;
    public boolean active;
    public CallbackHolder callbackHolder;
}
