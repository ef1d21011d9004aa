/*
 * Lets code read committed content without holding InputContentInfo; tests check that
 * getContentInfo returns the wrapped object itself.
 */
package inputconnection;

import android.content.ClipDescription;
import android.net.Uri;

/**
 * Content committed by an input method: its URI, description and optional link.
 */
public interface ContentInfoProvider {
    Object getContentInfo();

    Uri getContentUri();

    void requestPermission();

    Uri getLinkUri();

    ClipDescription getDescription();
}
