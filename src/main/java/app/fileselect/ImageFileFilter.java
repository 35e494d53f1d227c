/*
 * Accepts every non-hidden directory, so browsing can descend, and each non-hidden regular file
 * whose lower-cased name ends with one of the given extensions.
 */
package app.fileselect;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileFilter;

/**
 * Filtr plików/katalogów według rozszerzeń plików
 */
public class ImageFileFilter implements FileFilter {

    private final String[] extensions;
    /**
     * Lower-case with the dot, matching the lower-cased names checked in hasExtension.
     */
    public static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg"};

    /**
     * Konstruktor obiektu
     *
     * @param extensions rozszerzenia plików
     */
    public ImageFileFilter(String[] extensions) {
        super();
        this.extensions = extensions;
    }

    @SuppressLint("DefaultLocale")
    private boolean hasExtension(File f) {
        for (String ext : extensions) {
            if (f.getName().toLowerCase().endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean accept(File f) {
        // Hidden directories are rejected too, so they cannot be entered.
        if (f.isHidden()) {
            return false;
        }

        return (f.isDirectory() || (f.isFile() && hasExtension(f)));
    }
}
