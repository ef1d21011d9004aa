/*
 * Inflates the main layout once and looks up its web view, error layout and retry button by id, so
 * MainActivity reads them as fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sanpro.app.R;

/**
 * View binding of activity_main.
 */
public final class ActivityBinding {
    public final View root;
    public final WebView webView;
    public final LinearLayout errorLayout;
    public final Button retryButton;

    private ActivityBinding(View root) {
        this.root = root;
        this.webView = root.findViewById(R.id.webView);
        this.errorLayout = root.findViewById(R.id.errorLayout);
        this.retryButton = root.findViewById(R.id.retryButton);
    }

    public static ActivityBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the root's own layout attributes are not applied;
        // setContentView then gives it default full-size params.
        return new ActivityBinding(inflater.inflate(R.layout.activity_main, null, false));
    }
}
