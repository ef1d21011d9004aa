/*
 * Immutable pair of a kind code and an accessor for the committed content, given to
 * ContentCommitHandler.
 */
package content;

import inputconnection.ContentInfoProvider;

/**
 * Holds committed content for a ContentCommitHandler.
 */
public final class CommittedContent {
    public final int kind;
    public final ContentInfoProvider contentInfo;

    public CommittedContent(int kind, ContentInfoProvider contentInfo) {
        this.kind = kind;
        this.contentInfo = contentInfo;
    }
}
