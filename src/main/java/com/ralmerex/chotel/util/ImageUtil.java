/*
 * Helpers with no state whose results feed one another: the path from getPathFromUri is what
 * readDegree reads, and its degrees are what rotateBitmap takes.
 */
package com.ralmerex.chotel.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

/**
 * Picture helpers: the file behind a gallery Uri, the rotation a photo's EXIF data asks for,
 * rotating and scaling a bitmap.
 */
public class ImageUtil {

    /** The file path behind a file:// or content:// Uri, or null when it has none. */
    public String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries the path, so no query is made.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // Other Uris are asked for the media DATA column. A provider without that column makes
        // getColumnIndexOrThrow throw out of this method, though finally still closes the cursor.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // A cursor with no rows gives null.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            cursor.close();
        }
    }

    /** The clockwise rotation in degrees that the photo's EXIF orientation asks for. */
    public int readDegree(String path) {
        try {
            // A photo with no orientation tag counts as normal and gets 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Mirrored and transposed orientations also land here and give 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            CommonUtils.logMessage("readDegree " + e);
            // An unreadable file is logged and treated as needing no rotation.
            return 0;
        }
    }

    public int getExifOrientation(String path) {
        // Returns degrees from readDegree, not the EXIF orientation constant.
        return readDegree(path);
    }

    public Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        if (bitmap == null || degree == 0) {
            // When there is nothing to do, the same bitmap object comes back, not a copy.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The filter flag smooths the result. A 90 or 270 degree turn swaps the sides, so 400 by
        // 300 becomes 300 by 400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Scales the bitmap to a square twice halfSize on a side, the square a QR logo fills. */
    public Bitmap scaleBitmap(Bitmap bitmap, int halfSize) {
        // The aspect ratio is not kept: halfSize 40 gives 80 by 80 whatever the source shape.
        return Bitmap.createScaledBitmap(bitmap, halfSize * 2, halfSize * 2, true);
    }
}
