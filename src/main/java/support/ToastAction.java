/*
 * Shows a toast on JsBridge's activity using the stored text and duration. It is a Runnable so
 * that it can be run on the UI thread.
 */
package support;

import android.widget.Toast;

import app.webbridge.JsBridge;

/**
 * Shows the page's message as a toast of the given duration.
 */
public final class ToastAction implements Runnable {
    public final JsBridge owner;
    public final String message;
    public final int duration;

    public ToastAction(JsBridge jsBridge, String message, int duration) {
        this.owner = jsBridge;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public final void run() {
        Toast.makeText(this.owner.activity, this.message, this.duration).show();
    }
}
