/*
 * Stands in for the path helper of the built-in printer's driver library (see
 * driver.CanvasInitializer), which can't be had here: a device layer. Only the member the
 * companion printer service calls is declared.
 */
package util;

public final class PathUtils {

    private PathUtils() {
    }

    /** The path the native library is given; unchanged here. */
    public static String normalize(String path) {
        return path;
    }
}
