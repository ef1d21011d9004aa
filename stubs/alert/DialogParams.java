/*
 * Stand-in for the parameters of androidx.appcompat's AlertDialog.Builder (androidx can't be had
 * here): what DialogBuilder puts on the dialog.
 */
package alert;

import android.content.DialogInterface;

public final class DialogParams {
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence negativeText;
}
