/*
 * Adapts the platform InputContentInfo to the ContentInfoProvider interface, with every getter and
 * requestPermission forwarding straight to the wrapped object.
 */
package inputconnection;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoImpl implements ContentInfoProvider {

    public final InputContentInfo contentInfo;

    public InputContentInfoImpl(Object info) {
        // The cast throws ClassCastException for anything other than an InputContentInfo.
        this.contentInfo = (InputContentInfo) info;
    }

    @Override
    public final Object getContentInfo() {
        return this.contentInfo;
    }

    @Override
    public final Uri getContentUri() {
        return this.contentInfo.getContentUri();
    }

    @Override
    public final void requestPermission() {
        this.contentInfo.requestPermission();
    }

    @Override
    public final Uri getLinkUri() {
        return this.contentInfo.getLinkUri();
    }

    @Override
    public final ClipDescription getDescription() {
        return this.contentInfo.getDescription();
    }

    public InputContentInfoImpl(Uri contentUri, ClipDescription clipDescription, Uri linkUri) {
        // The platform constructor rejects a content URI whose scheme is not content.
        this.contentInfo = new InputContentInfo(contentUri, clipDescription, linkUri);
    }
}
