/*
 * Holds, in public final fields, the fixed domain and "/assets/" prefix under which assets are
 * served, plus the handler the caller supplies for those paths.
 */
package app.calvezo;

import util.Preconditions;
import assets.AssetPathHandler;

/**
 * Domain, path prefix and handler under which the app's assets are served.
 */
public final class AssetLoaderConfig {

    public final String domain;
    public final String pathPrefix;
    public final AssetPathHandler pathHandler;

    /**
     * The prefix must begin with '/'; otherwise Preconditions.fail runs, and throw null raises a
     * NullPointerException if fail returns.
     */
    public AssetLoaderConfig(AssetPathHandler pathHandler) {
        String basePath = "/assets/";
        if (basePath.charAt(0) != '/') {
            Preconditions.fail("Path should start with a slash '/'.");
            throw null;
        }
        this.domain = "appassets.androidplatform.net";
        this.pathPrefix = basePath;
        this.pathHandler = pathHandler;
    }
}
