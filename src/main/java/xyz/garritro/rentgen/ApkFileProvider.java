/*
 * Read-only content provider under one authority that serves two fixed files from the app's cache
 * directory: an Android package file and a PNG report. getApkUri and getReportUri build the
 * content URIs that callers hand out. openFile, query and getType all choose the file the same
 * way, from the last path segment of the URI. Any segment other than the report name maps to the
 * package file. insert, delete and update change nothing.
 */
package xyz.garritro.rentgen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class ApkFileProvider extends ContentProvider {
    public static final String AUTHORITY     = "xyz.garritro.rentgen.apkprovider";
    public static final String APK_FILENAME  = "rentgen-update.apk";
    public static final String REPORT_FILENAME = "shared_report.png";

    public static Uri getApkUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + APK_FILENAME);
    }

    public static Uri getReportUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + REPORT_FILENAME);
    }

    @Override
    public boolean onCreate() { return true; }

    private File resolveFile(Uri uri) {
        String segment = uri != null ? uri.getLastPathSegment() : null;
        if (REPORT_FILENAME.equals(segment))
            return new File(getContext().getCacheDir(), REPORT_FILENAME);
        return new File(getContext().getCacheDir(), APK_FILENAME);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; the file is always opened read-only, and a file that does
        // not exist reaches the caller as FileNotFoundException.
        File file = resolveFile(uri);
        if (!file.exists()) throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor pfd = openFile(uri, mode);
        // Offset 0 with UNKNOWN_LENGTH exposes the whole file, however large it is.
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = resolveFile(uri);
        String fileName = file.getName();
        // When a caller asks for no columns, it gets the display name and the size.
        if (projection == null || projection.length == 0)
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        // The cursor always has exactly one row, even when the file does not exist.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // The name comes from the resolved file, not the URI, so an unknown segment still
            // reports the package file name. The size is 0 when the file is missing. The DATA
            // column and any other requested column stay null.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = fileName;
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.exists() ? file.length() : 0L;
            else if (MediaStore.MediaColumns.DATA.equals(projection[i])) row[i] = null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // This uses the same segment rule as resolveFile, so the MIME type always matches the file
        // that openFile would serve.
        String segment = uri != null ? uri.getLastPathSegment() : null;
        if (REPORT_FILENAME.equals(segment))
            return "image/png";
        return "application/vnd.android.package-archive";
    }

    /**
     * Inserts return no URI, and delete and update report 0 rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
