/*
 * Positive-button listener for the exit confirmation dialog: it finishes the held activity and
 * ignores which button was passed.
 */
package app.webbridge;

import android.content.DialogInterface;

import com.sanpro.app.MainActivity;

public final class ExitClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
