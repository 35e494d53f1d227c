/*
 * Wraps decoded Android bitmaps in BitmapHolder objects; loadFromResource decodes a resource id
 * through BitmapFactory using the context's resources.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

// Ładuje bitmapy do obiektów BitmapHolder.

public class BitmapLoader {

    public static BitmapHolder loadFromResource(Context context, int id) throws IOException
    {
        // BitmapFactory.decodeResource returns null when the resource cannot be decoded, so the
        // returned holder may contain a null bitmap.
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), id);

        return new BitmapHolder(image);
    }

    public static BitmapHolder loadFromStream(InputStream inputStream)
    {
        return new BitmapHolder();
    }

    public static BitmapHolder loadFromClassResource(Class clazz, String resourceName) throws IOException
    {
        return new BitmapHolder();
    }
}
