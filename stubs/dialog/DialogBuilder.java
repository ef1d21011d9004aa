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
    public final Object params = new DialogParams();

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialog create() {
        DialogParams p = (DialogParams) params;
        return new AlertDialog.Builder(context)
                .setTitle(p.title)
                .setMessage(p.message)
                .setPositiveButton(p.positiveText, p.positiveListener)
                .setNegativeButton(p.negativeText, null)
                .create();
    }
}
