package imaging;

import android.graphics.Bitmap;

// Prosta pomocnicza klasa kontenera bitmapy tworzona przez BitmapLoader.

public class BitmapHolder {

    /**
     * Stays null when built with the no-argument constructor.
     */
    private Bitmap _bitmap;

    public BitmapHolder()
    {
    }

    public BitmapHolder(Bitmap bitmap)
    {
        this._bitmap = bitmap;
    }

    public Bitmap getBitmap()
    {
        return _bitmap;
    }
}
