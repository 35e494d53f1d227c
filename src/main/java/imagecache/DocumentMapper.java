package imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Turns an image sent as text by the store server (the panel images of the data exchange,
 * Base64-encoded) into a bitmap for the image cache.
 */
public class DocumentMapper {

    /** The bitmap of the encoded image; null when the data is no image. */
    public static Bitmap decode(String encoded) {
        byte[] data = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
