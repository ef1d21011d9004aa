/*
 * Stand-in for androidx emoji2's DefaultEmojiCompatConfig (androidx can't be had here). This host
 * has no downloadable-font provider, so create() finds no font configuration.
 */
package androidx.emoji2.text;

import android.content.Context;

public final class DefaultEmojiCompatConfig {
    /**
     * Always null, whereas the real one returns a config when a font provider is installed.
     */
    public static FontRequestEmojiCompatConfig create(Context context) {
        return null;
    }
}
