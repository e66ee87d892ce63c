/*
 * Read-only content provider that exposes the single verified APK in the cache directory under one
 * fixed URI. Any other URI gets null or `FileNotFoundException`, and all write operations throw.
 */
package local.test.fiftyone.webview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFile extends ContentProvider {
    static final Uri URI = Uri.parse("content://local.test.fiftyone.webview.updates/app.apk");
    static final String MIME = "application/vnd.android.package-archive";
    /**
     * The file shared through `URI`. Whatever writes `verified.apk` decides its content.
     */
    static File file(Context context) {
        return new File(context.getCacheDir(), "verified.apk");
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        return URI.equals(uri) ? MIME : null;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact URI in mode `r` is served. If the file does not exist,
        // `ParcelFileDescriptor.open` throws `FileNotFoundException`.
        if (!URI.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Returns the one row that openable-content readers expect: a fixed name and the current size
     * (0 if the file is absent).
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (!URI.equals(uri)) return null;
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{"app.apk", file(getContext()).length()});
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
}
