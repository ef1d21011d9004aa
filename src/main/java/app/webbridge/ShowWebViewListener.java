package app.webbridge;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.sanpro.app.MainActivity;

import databinding.ActivityBinding;

public final class ShowWebViewListener implements View.OnClickListener {
    public final MainActivity activity;

    public ShowWebViewListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ActivityBinding hideBinding = activity.binding;
        ((LinearLayout) hideBinding.errorLayout).setVisibility(8);
        ActivityBinding showBinding = activity.binding;
        ((WebView) showBinding.webView).setVisibility(0);
        activity.loadWebContent();
    }
}
