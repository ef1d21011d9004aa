/*
 * Stand-in for androidx.appcompat's AlertDialog.Builder (androidx can't be had here): builds an
 * android.app.AlertDialog from its DialogParams.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;

import alert.DialogParams;

public final class DialogBuilder {
    public final Context context;
    public final DialogParams params = new DialogParams();

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialog create() {
        // The negative button never gets a listener here, whereas the real builder keeps the one
        // given.
        return new AlertDialog.Builder(context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setPositiveButton(params.positiveText, params.positiveListener)
                .setNegativeButton(params.negativeText, null)
                .create();
    }
}
