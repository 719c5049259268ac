/*
 * Serves cached label PNG images read-only to other apps through a content provider. Each URI maps
 * to a file in the cache's "labels" directory only when its authority matches and its single path
 * segment names an RD number, a 40, 65 or 68 mm size and ".png"; otherwise no file is resolved.
 * openFile, getType and query all use that mapping, and insert, delete and update throw.
 */
package de.tk.automaterial;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class LabelShareProvider extends ContentProvider {
    @Override
    public boolean onCreate() { return true; }

    private File file(Uri uri) {
        if (!"de.tk.automaterial.labels".equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1) return null;
        String name = uri.getLastPathSegment();
        // The strict name pattern admits no slashes or dot segments, so the file always lies
        // directly in the labels directory; "RD1234-65mm.png" resolves, "RD1234-50mm.png" gives
        // null.
        if (name == null || !name.matches("RD[0-9]{1,32}-(?:40|65|68)mm\\.png")) return null;
        return new File(new File(getContext().getCacheDir(), "labels"), name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File target = file(uri);
        // Only mode "r" is served; "w" or "rw", and a valid name whose file does not exist yet,
        // all raise FileNotFoundException.
        if (target == null || !target.isFile() || !"r".equals(mode))
            throw new FileNotFoundException();
        return ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) { return file(uri) == null ? null : "image/png"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File source = file(uri);
        if (source == null || !source.isFile()) return null;
        // Without a projection the cursor returns display name and size; any other requested
        // column is filled with null.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(source.getName());
            else if (OpenableColumns.SIZE.equals(column)) row.add(source.length());
            else row.add(null);
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
}
