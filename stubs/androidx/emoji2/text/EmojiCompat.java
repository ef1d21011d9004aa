/*
 * Stand-in for androidx emoji2's EmojiCompat (androidx can't be had here): only the loader
 * callback, which keeps the failure that it is told of.
 */
package androidx.emoji2.text;

public final class EmojiCompat {
    public static class MetadataRepoLoaderCallback {
        public Throwable failure;

        /**
         * The real onFailed is abstract. Here it only keeps the throwable.
         */
        public void onFailed(Throwable throwable) {
            this.failure = throwable;
        }
    }
}
