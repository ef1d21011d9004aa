package content;

import inputconnection.ContentInfoProvider;

/**
 * Holds committed content for a ContentCommitHandler.
 */
public final class AssetPathHandler {
    public final int kind;
    public final ContentInfoProvider contentInfo;

    public AssetPathHandler(int kind, ContentInfoProvider contentInfo) {
        this.kind = kind;
        this.contentInfo = contentInfo;
    }
}
