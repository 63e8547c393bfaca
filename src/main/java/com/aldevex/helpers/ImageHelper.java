/*
 * Gets a picked or captured photo to a readable file path, decodes it to a bounded upright bitmap,
 * optionally shrinks it, and writes it back out. resolveFilePath falls back to copyToCache, which
 * names its copy through getCacheFile. getCacheFile, clearCache and copyToCache share the images
 * folder under the app's external cache, and close quietly releases the streams that the readers
 * and writers open.
 */
package com.aldevex.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.aldevex.BaseApplication;
import com.aldevex.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads, scales and writes the photos the user picks or takes.
 */
public class ImageHelper {

    private static final String TAG = ImageHelper.class.getSimpleName();

    /**
     * Longest side a decoded photo keeps; larger photos are subsampled down to at most this.
     */
    private static final int MAX_DECODE_SIZE = 2048;

    /**
     * The file path behind a picked image. A file uri gives its path; a content uri gives the
     * media store's file path, or else a copy of its content in the image cache. Null when the uri
     * is null or cannot be read.
     */
    public static String resolveFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A uri with no scheme is taken as a bare path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }

        String path = null;
        Cursor cursor = null;
        try {
            // Asks the media store for its DATA column; a provider without that column may throw,
            // which is caught below and treated as no path.
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Logger.debug(TAG, "No file path column for " + uri);
        } finally {
            // The cursor is closed on every path, including a failed query.
            if (cursor != null) {
                cursor.close();
            }
        }

        // A path that is missing or unreadable, for example one the app has no permission for,
        // falls back to copying the stream.
        if (path == null || !new File(path).canRead()) {
            path = copyToCache(context, uri);
        }
        return path;
    }

    private static String copyToCache(Context context, Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // The name is the current time in milliseconds, placed in the images folder that
            // getCacheFile creates.
            File file = new File(getCacheFile("image" + System.currentTimeMillis()).getPath());
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return file.getPath();
        } catch (IOException | SecurityException e) {
            Logger.logErrorWithCause(TAG, "Could not copy " + uri, e);
            return null;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Decodes the image file, subsampled so that its longest side is at most 2048 pixels and
     * turned upright by its EXIF orientation. Null when the file cannot be decoded.
     */
    public static Bitmap decodeFile(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size, so no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        // Doubles the sample size until the longest side divided by it is at most 2048. A
        // 5000x3000 photo tries 5000, 2500 and then 1250, and decodes at sample 4 to about
        // 1250x750. An undecodable file leaves outWidth and outHeight at -1, so the loop stops at
        // 1 and the decode below returns null.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODE_SIZE) {
            sampleSize *= 2;
        }
        // A fresh Options clears inJustDecodeBounds, so the second pass decodes the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        int degrees = 0;
        try {
            // Only the three pure rotations are handled; mirrored orientations and a missing tag
            // leave degrees at 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            Logger.debug(TAG, "No EXIF data in " + path);
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // The rotation matrix swaps width and height for 90 and 270 degrees; the original is
            // recycled only when a new bitmap comes back.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }

    /**
     * Scales the bitmap down, keeping its proportions, to fit inside width x height. A bitmap
     * that already fits is returned as it is.
     */
    public static Bitmap fitBitmap(Bitmap bitmap, int width, int height) {
        // A null bitmap, or one that already fits, is returned unscaled, so the caller may get
        // back the same object.
        if (bitmap == null || (bitmap.getWidth() <= width && bitmap.getHeight() <= height)) {
            return bitmap;
        }
        // The smaller ratio makes both sides fit: 4000x3000 into 1000x1000 uses min(0.25, 0.333) =
        // 0.25, which gives 1000x750.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // The input bitmap is not recycled, so the caller keeps ownership of both bitmaps.
        return Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Writes the bitmap to path: PNG for a .png path, otherwise JPEG at quality 90. A failure is
     * logged.
     */
    public static void saveBitmap(String path, Bitmap bitmap) {
        if (path == null || bitmap == null) {
            return;
        }
        // The extension check ignores case, so a .PNG path also writes PNG.
        boolean png = path.toLowerCase().endsWith(".png");
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // PNG is lossless and ignores the quality value, so 100 only has to be a value in
            // range.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 90, out);
        } catch (IOException e) {
            Logger.logErrorWithCause(TAG, "Could not save " + path, e);
        } finally {
            close(out);
        }
    }

    /**
     * A file uri for the given name in the image cache (a folder of the app's external cache,
     * which other apps such as the camera can write to).
     */
    public static Uri getCacheFile(String name) {
        File dir = getCacheDir();
        // mkdirs makes the folder when needed and does nothing when it already exists.
        dir.mkdirs();
        return Uri.fromFile(new File(dir, name));
    }

    /**
     * Deletes the files in the image cache.
     */
    public static void clearCache() {
        // listFiles returns null when the folder does not exist yet, which the check skips;
        // subfolders are not entered.
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File getCacheDir() {
        // Every cache method builds the folder here, so all of them share the same images folder.
        return new File(BaseApplication.getInstance().getExternalCacheDir(), "images");
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                // A failure to close is swallowed, so cleanup in a finally block never replaces
                // the result or the original exception.
                closeable.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
