/*
 * Stand-in for androidx emoji2's FontRequestEmojiCompatConfig (androidx can't be had here): its
 * metadata loader keeps the executor and the callback that the font would be loaded with.
 */
package androidx.emoji2.text;

import java.util.concurrent.Executor;

public final class FontRequestEmojiCompatConfig {
    public FontRequestMetadataLoader metadataLoader;

    public static final class FontRequestMetadataLoader {
        public final Object lock = new Object();
        public Executor executor;
        public EmojiCompat.MetadataRepoLoaderCallback callback;

        /**
         * Only keeps the callback, whereas the real loader starts fetching the font on its
         * executor.
         */
        public void load(EmojiCompat.MetadataRepoLoaderCallback loaderCallback) {
            synchronized (lock) {
                this.callback = loaderCallback;
            }
        }
    }
}
