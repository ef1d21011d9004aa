package app.webbridge;

import dialog.DialogBuilder;

import android.webkit.ValueCallback;
import android.webkit.WebView;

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
        boolean isNative = Intrinsics.areEqual((String) value, "true");
        if (!isNative) {
            ActivityBinding activityBinding = activity.binding;
            if (activityBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            if (((WebView) activityBinding.webView).canGoBack()) {
                ActivityBinding activityBinding2 = activity.binding;
                if (activityBinding2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((WebView) activityBinding2.webView).goBack();
                return;
            }
            DialogBuilder dialogBuilder = new DialogBuilder(activity);
            DialogParams params = (DialogParams) dialogBuilder.params;
            params.title = "Salir de COBRO FACIL";
            params.message = "¿Deseas salir de la aplicación?";
            ExitClickListener exitListener = new ExitClickListener(activity);
            params.positiveText = "Salir";
            params.positiveListener = exitListener;
            params.negativeText = "Cancelar";
            dialogBuilder.create().show();
        }
    }
}
