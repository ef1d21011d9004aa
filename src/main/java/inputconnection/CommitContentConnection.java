/*
 * Wraps an input connection so that content committed by an input method reaches a handler first.
 * If the handler returns true the commit is treated as done and is not passed on; otherwise the
 * wrapped connection receives it unchanged.
 */
package inputconnection;

import callback.ContentCommitHandler;
import content.CommittedContent;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class CommitContentConnection extends InputConnectionWrapper {

    public final ContentCommitHandler handler;

    public CommitContentConnection(InputConnection inputConnection, ContentCommitHandler contentCommitHandler) {
        // Passing false makes the wrapper immutable, so setTarget cannot swap its target later.
        super(inputConnection, false);
        this.handler = contentCommitHandler;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle bundle) {
        // The handler gets null when the info is null or the device runs below API 25, and it must
        // cope with that.
        CommittedContent content = inputContentInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ? new CommittedContent(4, new InputContentInfoImpl(inputContentInfo)) : null;
        if (this.handler.handleCommit(content, flags, bundle)) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, bundle);
    }
}
