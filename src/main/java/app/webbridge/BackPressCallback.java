/*
 * Decides what a back press does after the page has answered a JavaScript check: this class is the
 * ValueCallback that receives that answer. A result equal to "true" leaves everything as it is.
 * Any other result first tries to go back in the web view's history, and when there is none, asks
 * the user to confirm leaving through a dialog whose exit button is handled by ExitClickListener.
 */
package app.webbridge;

import dialog.DialogBuilder;

import android.webkit.ValueCallback;

import com.sanpro.app.MainActivity;

import databinding.ActivityBinding;
import alert.DialogParams;
import kotlin.jvm.internal.Intrinsics;

public final class BackPressCallback implements ValueCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(Object value) {
        // The value is compared with the exact string "true", so null or any other text takes the
        // native path below.
        boolean isNative = Intrinsics.areEqual(value, "true");
        if (!isNative) {
            ActivityBinding activityBinding = activity.binding;
            if (activityBinding == null) {
                // The Kotlin intrinsic always throws, so the following throw null is never
                // reached; it only ends the branch for the compiler.
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // Back navigation inside the page wins over leaving, so the exit dialog appears only
            // when the history is empty.
            if (activityBinding.webView.canGoBack()) {
                ActivityBinding activityBinding2 = activity.binding;
                if (activityBinding2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                activityBinding2.webView.goBack();
                return;
            }
            // The dialog sets a listener only on the positive button, so only "Salir" ends the
            // activity.
            DialogBuilder dialogBuilder = new DialogBuilder(activity);
            DialogParams params = dialogBuilder.params;
            params.title = "Salir de COBRO FACIL";
            params.message = "¿Deseas salir de la aplicación?";
            params.positiveText = "Salir";
            params.positiveListener = new ExitClickListener(activity);
            params.negativeText = "Cancelar";
            dialogBuilder.create().show();
        }
    }
}
