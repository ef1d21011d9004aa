/*
 * Stand-in for androidx emoji2's EmojiCompatInitializer (androidx can't be had here): the
 * background loader's context, and the callback that the loader hands the font loader.
 */
package androidx.emoji2.text;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

public final class EmojiCompatInitializer {
    public static final class BackgroundDefaultLoader {
        public final Context context;

        public BackgroundDefaultLoader(Context context) {
            this.context = context;
        }
    }

    /**
     * The inherited onFailed only stores the failure. The real callback forwards it to
     * loaderCallback and then shuts the executor down.
     */
    public static final class BackgroundLoaderCallback extends EmojiCompat.MetadataRepoLoaderCallback {
        public final EmojiCompat.MetadataRepoLoaderCallback loaderCallback;
        public final ThreadPoolExecutor executor;

        public BackgroundLoaderCallback(EmojiCompat.MetadataRepoLoaderCallback loaderCallback, ThreadPoolExecutor executor) {
            this.loaderCallback = loaderCallback;
            this.executor = executor;
        }
    }
}
