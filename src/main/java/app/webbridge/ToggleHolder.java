/*
 * Tracks a group of ToggleItem entries that share one on/off switch. Setting the group's state
 * recomputes each item's effective active flag from its own enabled flag and the group flag, and
 * notifies an item's Notifier only when that flag actually changes. The constructors record
 * whether the holder belongs to the activity or to a Host and set the starting state.
 */
package app.webbridge;

import support.ToggleItem;

import com.sanpro.app.MainActivity;

import callbacks.CallbackHolder;
import hosts.Host;
import observers.Notifier;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ToggleHolder {
    /**
     * Raw list whose elements are cast to ToggleItem in setEnabled; any other element type fails
     * there with ClassCastException.
     */
    public final ArrayList items = new ArrayList<>();
    public boolean enabled;

    // 0: creado desde la actividad, 1: creado desde un Host.
    public int kind;

    public Object source;

    public final CopyOnWriteArrayList listeners;

    /**
     * Holders owned by the activity start enabled.
     */
    public ToggleHolder(MainActivity activity) {
        this(true);
        kind = 0;
        source = activity;
    }

    /**
     * Holders owned by a Host start disabled until setEnabled(true) is called.
     */
    public ToggleHolder(Host host) {
        this(false);
        kind = 1;
        source = host;
    }

    public ToggleHolder(boolean initialState) {
        enabled = initialState;
        listeners = new CopyOnWriteArrayList();
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Object item = items.get(i);
            ToggleItem toggleItem = (ToggleItem) item;
            // An item is active only when both it and the holder are enabled. For example, an item
            // with enabled false stays inactive after setEnabled(true) and gets no notification.
            boolean active = toggleItem.enabled && enabled;
            // Items whose state does not change are skipped, so calling setEnabled twice with the
            // same value notifies nobody the second time.
            if (toggleItem.active != active) {
                toggleItem.active = active;
                CallbackHolder callbackHolder = toggleItem.callbackHolder;
                if (callbackHolder != null) {
                    Notifier notifier = (Notifier) callbackHolder.notifier;
                    if (notifier != null) {
                        notifier.notifyChanged();
                    }
                }
            }
        }
    }
}
