package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads picked or captured image files.
 */
public class ImageFiles {

    /**
     * Decodes the image file at path; null when it is missing or not an image.
     */
    public static Bitmap readBitmap(String path) {
        // Decodes at full size, with no sampling options.
        return BitmapFactory.decodeFile(path);
    }
}
