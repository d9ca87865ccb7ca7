package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

/**
 * Reads image sizes and shrinks JPEG files in place.
 */
public class ImageTools {

    public static class ImageSize {
        public int width;
        public int height;
    }

    /**
     * The size from the file's header; 0 x 0 when it is no readable image.
     */
    public static ImageSize readSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        ImageSize size = new ImageSize();
        size.width = Math.max(options.outWidth, 0);
        size.height = Math.max(options.outHeight, 0);
        return size;
    }

    /**
     * Scales the image down so that its longer side is at most maxSide and writes it back as JPEG;
     * an image no wider than maxSide stays as it is.
     */
    public static boolean shrinkTo(String path, int maxSide, int currentWidth) {
        if (currentWidth <= maxSide) {
            return true;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return false;
        }
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        }
    }
}
