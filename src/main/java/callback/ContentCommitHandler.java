/*
 * Lets code intercept content that an input method commits; returning false passes it on.
 */
package callback;

import android.os.Bundle;

import content.CommittedContent;

/**
 * Takes committed content first; true means it was consumed.
 */
public interface ContentCommitHandler {
    boolean handleCommit(CommittedContent content, int flags, Bundle options);
}
