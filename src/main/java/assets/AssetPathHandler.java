/*
 * Serves WebView requests from the app's assets. MainActivity's client passes handle the request
 * path without its prefix, and the opened asset stream becomes the response body.
 */
package assets;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves a path from the app's assets with the MIME type its name implies.
 */
public final class AssetPathHandler {
    public final Context context;

    public AssetPathHandler(Context context) {
        this.context = context;
    }

    /** The asset's response, or null when there is no such asset. */
    public final WebResourceResponse handle(String path) {
        try {
            // Encoding is left null, and the MIME type is guessed from the name's extension, so it
            // can be null for an unknown extension.
            return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null,
                    this.context.getAssets().open(path));
        } catch (IOException e) {
            return null;
        }
    }
}
