package callback;

import android.os.Bundle;

import content.AssetPathHandler;

/**
 * Takes committed content first; true means it was consumed.
 */
public interface ContentCommitHandler {
    boolean handleCommit(AssetPathHandler content, int flags, Bundle options);
}
