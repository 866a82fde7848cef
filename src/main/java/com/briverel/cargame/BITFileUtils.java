package com.briverel.cargame;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Turns the URI that an image picker returns into the path of the file behind it.
 */
public class BITFileUtils {
    private static final String LogTag = "BITFileUtils";

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";
    private static final String MEDIA_AUTHORITY = "com.android.providers.media.documents";

    /**
     * Returns the file path of a file, content or document URI, or null when it can't be resolved.
     */
    public static String getPath(Context context, Uri uri) {
        Log.d(LogTag, "getPath: " + uri);
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            if (documentId == null) {
                return null;
            }
            String authority = uri.getAuthority();
            if (EXTERNAL_STORAGE_AUTHORITY.equals(authority)) {
                // Ids look like "primary:DCIM/photo.jpg"; only the primary volume has a known root.
                String[] split = documentId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0]) && split.length == 2) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (DOWNLOADS_AUTHORITY.equals(authority) && documentId.matches("\\d+")) {
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                return getDataColumn(context, contentUri, null, null);
            } else if (MEDIA_AUTHORITY.equals(authority)) {
                // Ids look like "image:42": the media type, then the row id. The pickers ask for
                // images only.
                String[] split = documentId.split(":", 2);
                if ("image".equals(split[0]) && split.length == 2) {
                    return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{split[1]});
                }
            }
            return null;
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /** The _data column of the first row that the content provider answers with, or null. */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (RuntimeException e) {
            Log.w(LogTag, "Could not read the file path of " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
