/*
 * Retry handler: on click it hides the error layout, shows the WebView again and reloads the web
 * content through the activity.
 */
package app.webbridge;

import android.view.View;

import com.sanpro.app.MainActivity;

public final class ShowWebViewListener implements View.OnClickListener {
    public final MainActivity activity;

    public ShowWebViewListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.binding.errorLayout.setVisibility(View.GONE);
        activity.binding.webView.setVisibility(View.VISIBLE);
        activity.loadWebContent();
    }
}
