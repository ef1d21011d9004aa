/*
 * Stand-in for androidx.core.content.FileProvider (androidx can't be had here). It shares files
 * under the app's cache dir as content://<authority>/cache/<relative path> and opens them for the
 * app that receives the URI.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    /**
     * Only the cache dir is shared, under this fixed name. The real FileProvider reads its roots
     * from the paths XML in the provider's meta-data.
     */
    private static final String ROOT = "cache";

    /**
     * The content URI of a file under the cache dir. Throws IllegalArgumentException when no
     * provider declares the authority or the file lies outside the cache dir.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            throw new IllegalArgumentException("No provider for authority " + authority);
        }
        String relative = relativePath(context, file);
        if (relative == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + file);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + ROOT + "/" + Uri.encode(relative, "/")).build();
    }

    /** The path of file below the cache dir, or null when it lies elsewhere. */
    private static String relativePath(Context context, File file) {
        try {
            String root = context.getCacheDir().getCanonicalPath() + File.separator;
            String path = file.getCanonicalPath();
            return path.startsWith(root) ? path.substring(root.length()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        File file = path != null && path.startsWith("/" + ROOT + "/")
                ? new File(getContext().getCacheDir(), path.substring(ROOT.length() + 2)) : null;
        if (file == null || relativePath(getContext(), file) == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Null here, whereas the real provider returns a cursor with the file's display name and
        // size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here, whereas the real provider deletes the file and returns 1 or 0.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
