/*
 * Static Android helpers: running work on the main thread, toasts, bitmap saving, loading,
 * blurring and screen capture, unzipping assets, view-tree and layout tweaks, disk-space, network
 * and emulator checks, and an appending settings log. The methods are independent except where one
 * calls another: hasNetwork falls back through isInternetAvailable to isUrlReachable on emulators,
 * and writeLog uses fileAgeDays to rotate its log and the two space helpers for its last lines.
 * Several helpers take the application context from AppContext's static accessors rather than from
 * a parameter, so they depend on that state being available when called.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.resources.ResourceIds2;
import app.report.ReportException;
import app.ui.AppContext;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import image.cache.CacheException;

/**
 * Holds only static methods and no state.
 */
public final class AndroidUtils {

    /**
     * Wykonanie {@code runnable} w wątku obsługującym interfejs użytkownika
     * po {@code millis} milisekundach.
     *
     * @param runnable instrukcja do wykonania
     * @param millis   oczekiwanie w milisekundach
     */
    public static void postDelayed2(
            final Runnable runnable,
            final long millis
    ) {
        // A Handler bound to the main looper posts to the UI thread's queue whatever thread calls
        // this, so a new Handler per call still lands in that one queue.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, millis);
    }

    /**
     * Writes the bitmap as PNG to file, replacing its content; the quality value 100 has no effect
     * for lossless PNG.
     */
    public static void saveBitmapPng(
            final Bitmap bitmap,
            final File file
    ) throws CacheException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Throwable e) {
            // Any Throwable, including unchecked ones from compress, is wrapped so callers only
            // have to handle CacheException.
            throw new CacheException(e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    // A failure while closing is swallowed, so it never replaces the compress
                    // outcome.
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    public static void setDropDownHeight(
            final Spinner spinner,
            final int pixels
    ) {
        // Reflection on the Spinner's private mPopup field; if the field is missing, inaccessible
        // or not a ListPopupWindow, one of the caught errors ends the call and the height stays
        // unchanged.
        try {
            final Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            // Get private mPopup member variable and try cast to ListPopupWindow
            android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow)
                    popup.get(spinner);
            popupWindow.setHeight(pixels);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException
                | IllegalAccessException e) {
            // silently fail...
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap captureScreen(final Activity activity) {
        // Turning on and building the drawing cache makes getDrawingCache return the decor view's
        // own cached bitmap, not a copy, and the cache is left enabled after this call.
        final View v = activity.getWindow().getDecorView().getRootView().getRootView();
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        return v.getDrawingCache();
    }

    public static void showResToast(
            final Context context,
            final int id,
            final int duration
    ) {
        // Besides showing the toast, the resolved text is logged under tag TOAST; duration takes
        // Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast.makeText(context, id, duration).show();
        Log.i("TOAST", context.getString(id));
    }

    /**
     * Wyświetlenie komunikatu.
     *
     * @param ctx      kontekst aktywności
     * @param text     tekst do wyświetlenia
     * @param duration czas wyświetlania
     * @see android.widget.Toast
     */
    public static void showToast(
            final Context ctx,
            final CharSequence text,
            final int duration
    ) {
        // text must be non-null, because toString is called on it for the log line.
        Toast.makeText(ctx, text, duration).show();
        Log.i("TOAST", text.toString());
    }

    /**
     * Ustawienie domyślnej weryfikacji certyfikatów serwerów dla połączeń HTTPS.
     *
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    public static void trustAllCertificates()
            throws KeyManagementException, NoSuchAlgorithmException {
        System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};
        // Install the platform default trust managers
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new java.security.SecureRandom());
        // From here on, every HttpsURLConnection in this process that is not given its own factory
        // uses this default context.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * Extracts every entry of a ZIP asset into targetDir, appending each entry name to that path.
     * Names ending in '/' become directories through mkdirs, the rest are written as files. A file
     * entry's parent directory is not created here, so it must already exist or come from an
     * earlier directory entry; otherwise FileOutputStream throws FileNotFoundException and the
     * method ends with that IOException.
     */
    public static void unzipAsset(
            final String assetName,
            final String targetDir
    ) throws IOException {
        AssetManager am = AppContext.getContext().getAssets();
        BufferedInputStream bis;
        ZipInputStream zis = null;
        ZipEntry ze;
        int count;
        byte[] buffer = new byte[4096];
        FileOutputStream fout = null;
        bis = new BufferedInputStream(am.open(assetName));
        zis = new ZipInputStream(bis);
        ze = zis.getNextEntry();
        while (ze != null) {
            final String filename = ze.getName();
            final File f = new File(StringUtils.ensureTrailingSlash(targetDir) + filename);
            if (!filename.endsWith("/")) {
                File tmp = new File(f.getAbsolutePath());
                if (tmp.exists()) {
                    // The existing file is deleted first because the stream below opens in append
                    // mode; without the delete, extracting again would add the new bytes after the
                    // old content.
                    tmp.delete();
                }
                fout = new FileOutputStream(f.getAbsolutePath(), true);
                // ZipInputStream.read stops at the end of the current entry, so this loop copies
                // exactly one entry's data in chunks of up to 4096 bytes.
                while ((count = zis.read(buffer)) > 0) {
                    fout.write(buffer, 0, count);
                    fout.flush();
                }
                fout.close();
            } else {
                f.mkdirs();
            }
            // getNextEntry closes the current entry and returns null after the last one, which
            // ends the loop.
            ze = zis.getNextEntry();
        }
        bis.close();
        // Each file stream is already closed inside the loop, so this second close of the last one
        // has no effect.
        if (fout != null) {
            fout.close();
        }
        zis.closeEntry();
        zis.close();
    }

    /**
     * Ustawienie skali czcionek.
     *
     * @param scale    Skala czcionek.
     * @param activity Główna aktywność aplikacji.
     */
    public static void applyFontScale(
            final Decimal scale,
            final Activity activity
    ) {
        // Changes the activity's current Configuration and DisplayMetrics in place and pushes them
        // back with updateConfiguration; text sizes resolved after this call use the new scale.
        Configuration configuration = activity.getResources().getConfiguration();
        configuration.fontScale = (float) scale.doubleValue();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // getMetrics refreshes the metrics from the default display before scaledDensity is
        // overwritten below.
        wm.getDefaultDisplay().getMetrics(metrics);
        // scaledDensity converts sp to pixels, so it is derived from the new scale: density 2.0
        // with scale 1.25 gives 2.5 pixels per sp.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        activity.getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Rozmycie obrazu.
     *
     * @param bmp        Obraz do rozmycia.
     * @param radius     Stopień rozmycia.
     * @param appContext Kontekst aplikacji.
     * @return Rozmyty obraz.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap blurBitmap(
            final Bitmap bmp,
            final int radius,
            final Context appContext
    ) {
        Bitmap out = Bitmap.createBitmap(bmp);
        RenderScript rs = RenderScript.create(appContext);
        Allocation input = Allocation.createFromBitmap(rs, bmp, Allocation.MipmapControl.MIPMAP_FULL,
                Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());
        // The U8_4 element means 8-bit four-channel pixels, matching an ARGB_8888 bitmap.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(input);
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25; values outside that range throw.
        script.setRadius(radius);
        script.forEach(output);
        output.copyTo(out);
        // All RenderScript objects are destroyed before returning, so each call creates and tears
        // down its own RenderScript context.
        script.destroy();
        input.destroy();
        output.destroy();
        rs.destroy();
        return out;
    }

    /**
     * Deletes each entry of the app's data directory, the parent of the cache directory, except
     * lib, calling StringUtils.deleteTree with ".log" as its second argument for each one.
     */
    public static void clearAppData(Context context) {
        // Dostęp do katalogu "/data/data/(...)"
        File dataDir = new File(context.getCacheDir().getParent());
        if (dataDir.exists()) {
            // File.list returns null when the directory cannot be read, and iterating that null
            // throws NullPointerException.
            for (String item : dataDir.list()) {
                // Pomijanie katalogu lib
                if (item.equals("lib")) continue;
                // Usunięcie plików aplikacji
                StringUtils.deleteTree(new File(dataDir, item), ".log");
                Log.i("---", "USUWANIE /data/data/(...)/" + item);
            }
        }
    }

    public static float dpToPx(float dp) {
        // Uses the system resources' density rather than an activity's, and does not round: 16 dp
        // at density 2.75 gives 44.0 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Utworzenie kontekstu SSL z magazynu kluczy BKS.
     *
     * @param keyStore strumień magazynu kluczy
     * @param password hasło magazynu kluczy
     * @return kontekst SSL
     */
    public static SSLContext createSslContext(
            InputStream keyStore,
            String password
    ) {
        try {
            // BKS is the Bouncy Castle keystore type provided on Android; the same keystore is
            // used below both as the client key store and as the trust store.
            KeyStore ks = KeyStore.getInstance("BKS");
            try {
                ks.load(keyStore, password.toCharArray());
            } finally {
                // The stream is closed right after loading, even when load fails, so the caller
                // hands ownership of it to this method.
                keyStore.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            // Any failure, such as a wrong password or an unreadable keystore, is rethrown as
            // AssertionError, an Error that catch (Exception) blocks do not catch.
            throw new AssertionError(e);
        }
    }

    /**
     * Włączenie lub wyłączenie widoku wraz ze wszystkimi widokami podrzędnymi.
     *
     * @param v       widok
     * @param enabled czy widok ma być aktywny
     */
    public static void setViewTreeEnabled(
            View v,
            boolean enabled
    ) {
        // A null view is a no-op, so the recursion needs no check on children.
        if (v == null) return;
        // The parent is set before its children, and every descendant gets the same flag,
        // overwriting any state it had on its own.
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setViewTreeEnabled(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Ustawienie szerokości WRAP_CONTENT wszystkim rodzicom widoku.
     *
     * @param container widok
     * @param dlg       okno dialogowe
     */
    public static void relayoutParents(
            final View container,
            final Dialog dlg
    ) {
        // Walks up from container, setting each ancestor View's layout width to WRAP_CONTENT;
        // container's own width is left unchanged.
        View v = container;
        do {
            ViewParent pp = v.getParent();
            if (pp == null) {
                break;
            }

            try {
                // The cast fails for a parent that is a ViewParent but not a View, as at the top
                // of a window's hierarchy; the walk stops there with v holding the topmost View,
                // which is then asked to lay out again.
                v = (View) pp;
            } catch (ClassCastException ex) {
                break;
            }

            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } while (v.getParent() != null);
        // Zażądanie ponownego ułożenia kontrolek
        v.requestLayout();
    }

    /**
     * @return producent;model;ID;produkt;wersja systemu
     */
    public static String deviceInfo() {
        // Values are joined with ';' without escaping, so a Build value containing ';' would split
        // into extra fields.
        return android.os.Build.MANUFACTURER + ";"
                + android.os.Build.MODEL + ";"
                + android.os.Build.ID + ";"
                + android.os.Build.PRODUCT + ";"
                + android.os.Build.VERSION.RELEASE;
    }

    /**
     * @param file plik
     * @return wiek pliku w dniach lub 0, jeżeli plik nie istnieje
     */
    public static long fileAgeDays(File file) {
        long fileAgeDays = 0;
        if (file.exists()) {
            CalendarDate nowDate = DateUtils.now();
            CalendarDate fileLastMod = DateUtils.fromMillis(file.lastModified());
            // The age is the millisecond difference divided down with integer division, which
            // truncates: 47 hours (169,200,000 ms) gives 1 day, and a modification time more than
            // a day in the future gives a negative count.
            long diff = nowDate.toCalendar().getTimeInMillis() - fileLastMod.toCalendar().getTimeInMillis();
            // Konwersja z milisekund na dni
            fileAgeDays = diff / 1000L / 3600L / 24L;
        }
        return fileAgeDays;
    }

    public static String getFileName(Uri uri) {
        // A URI without a scheme yields an empty string, while a path-based fallback with a null
        // path yields null, so callers must handle both.
        if (uri.getScheme() == null) return "";
        String result = null;
        if (uri.getScheme().equals("content")) {
            // For content URIs the provider's DISPLAY_NAME is used; when the cursor is null or has
            // no row, result stays null and the path fallback below runs.
            Cursor cursor = AppContext.getInstance().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result == null) {
                return null;
            }
            // The last path segment is kept: "/storage/emulated/0/Download/a.pdf" gives "a.pdf",
            // and a path without '/' is returned whole.
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Returns -1.0 when f is null or missing, or when StatFs throws IllegalArgumentException for
     * the path.
     */
    public static double getFreeSpaceGb(final File f) {
        double freeGb = -1.0d;
        try {
            if (f != null && f.exists()) {
                StatFs stat = new StatFs(f.getPath());
                // Available blocks count only space usable by apps, so this can be less than the
                // free blocks of the filesystem.
                long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
                // Dividing by 1024^3 gives GiB, then Decimal rounds half-up to 2 places:
                // 5,368,709,120 bytes gives 5.0.
                final double freeGbD = (double) bytesAvailable / (1024 * 1024 * 1024);
                freeGb = Amounts.fromDouble(freeGbD).roundHalfUp(2).doubleValue();
            }
        } catch (IllegalArgumentException e) {
            // Just return default
        }
        return freeGb;
    }

    public static String[] getIpAddresses(final boolean includePPP) {
        List<String> ips = new ArrayList<>();
        // + IPv4
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface current = interfaces.nextElement();
                Enumeration<InetAddress> addresses = current.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress current_addr = addresses.nextElement();
                    if (!current_addr.isLoopbackAddress() && current_addr instanceof Inet4Address) {
                        // Czy uwzględniać PPP?
                        if (!includePPP && current.getName().startsWith("ppp")) continue;
                        // Dodanie lokalnego adresu IPv4 wraz z nazwą połączenia
                        ips.add(current.getName() + ":" + current_addr.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
        }
        return ips.toArray(new String[ips.size()]);
    }

    /**
     * Poszukiwanie pakietu z listy.
     *
     * @param packageName nazwa pakietu
     * @param context     kontekst
     * @return PackageInfo lub null
     */
    public static PackageInfo findInstalledPackage(
            String packageName,
            final Context context
    ) {
        // Flags 0 request only basic package data; package visibility rules on newer Android can
        // hide installed packages from this list, so an installed package may still give null.
        List<PackageInfo> pkgAppsList = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo pkg : pkgAppsList) {
            // A null packageName matches nothing, since equals(null) is false, and the method
            // returns null.
            if (pkg.packageName.equals(packageName)) return pkg;
        }
        return null;
    }

    public static int resolveThemeAttr(
            final Resources.Theme theme,
            final int attrId
    ) {
        final TypedValue value = new TypedValue();
        // Passing true follows references to the final resource; if the attribute is unset or
        // resolves to a literal value, resourceId stays 0.
        theme.resolveAttribute(attrId, value, true);
        return value.resourceId;
    }

    public static double getTotalSpaceGb(final File f) {
        double totalGb = -1.0d;
        try {
            if (f != null && f.exists()) {
                StatFs stat = new StatFs(f.getPath());
                // Same as getFreeSpaceGb but with the total block count, so it reports the
                // filesystem size, or -1.0 on null, missing path or IllegalArgumentException.
                long bytesAvailable = stat.getBlockSizeLong() * stat.getBlockCountLong();
                final double totalGbD = (double) bytesAvailable / (1024 * 1024 * 1024);
                totalGb = Amounts.fromDouble(totalGbD).roundHalfUp(2).doubleValue();
            }
        } catch (IllegalArgumentException e) {
            // Just return default
        }
        return totalGb;
    }

    public static boolean isInternetAvailable() {
        // True only when the fixed URL answers with HTTP status 200, by the rules of
        // isUrlReachable.
        return isUrlReachable("https://www.google.com");
    }

    /**
     * Określenie czy urządzenie posiada połączenie sieciowe.
     *
     * @return czy istnieje dostęp do internetu
     */
    public static boolean hasNetwork() {

        // Sprawdzenie, czy środowisko jest emulatorem
        if (AndroidUtils.isEmulator()) {
            // On emulators the HTTP check replaces the ping below.
            return AndroidUtils.isInternetAvailable();
        }

        boolean isWorking = false;
        try {
            // PING-owanie na jeden pakiet z serwera Google
            Runtime runtime = Runtime.getRuntime();
            // Runs the system ping binary for one packet and blocks in waitFor without a timeout
            // until it exits; exit code 0 means a reply arrived. Any exception, such as a missing
            // binary or an interrupt, leaves the result false.
            final int exitValue = runtime.exec("/system/bin/ping -c 1 8.8.8.8").waitFor();
            // Ustalenie statusu operacji
            isWorking = (exitValue == 0);
        } catch (Exception e) {
        }
        return isWorking;
    }

    /**
     * Czy aktywność jest w trybie pionowym (portrait) czy poziomym (landscape).
     *
     * @param activity Aktywność do sprawdzenia.
     * @return Zwraca true, jeżeli aktywność jest w trybie pionowym.
     */
    public static boolean isPortrait(final Activity activity) {
        // Landscape, square and undefined orientations all give false.
        return activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns whether or not we're being run on a generic emulator instance
     *
     * @return true if it's an emulator
     */
    public static boolean isEmulator() {
        String product = Build.PRODUCT;
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String hardware = Build.HARDWARE;
        String fingerPrint = Build.FINGERPRINT;
        // Heuristic over Build strings: any single marker in the fingerprint, model, manufacturer,
        // brand with device, product or hardware is enough, so a real device carrying such a value
        // is also reported as an emulator.
        return fingerPrint.startsWith("generic")
                || fingerPrint.startsWith("unknown")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for x86")
                || manufacturer.contains("Genymotion")
                || (brand.startsWith("generic") && device.startsWith("generic"))
                || product.equals("google_sdk")
                || hardware.contains("ranchu")
                || hardware.contains("goldfish");
    }

    /**
     * Sprawdzenie czy następuje połączenie pod żądanym adresem Internetowym.
     *
     * @param urlString Adres Internetowy.
     * @return true jeżeli nastąpiło połączenie.
     */
    public static boolean isUrlReachable(final String urlString) {
        boolean result = false;
        try {
            URL url = new URL(urlString);
            // The cast holds for http and https URLs; another scheme throws ClassCastException,
            // which the catch turns into false.
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "Android");
            urlc.setRequestProperty("Connection", "close");
            // Only the connect timeout of 1.5 s is set; the read timeout keeps its default of 0,
            // meaning no limit, so getResponseCode can block longer on a slow server.
            urlc.setConnectTimeout(1500);
            urlc.connect();
            // Only exactly 200 counts, so 204 or an unfollowed redirect gives false. Called on the
            // main thread, Android throws NetworkOnMainThreadException, which the catch also turns
            // into false.
            result = (urlc.getResponseCode() == 200);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return result;
    }

    /**
     * Sprawdzenie czy metoda jest w głównym wątku.
     *
     * @return Zwraca true jeżeli metoda wykonuje się w głównym wątku.
     */
    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Ładuje rysunek z pliku i zwraca jako Bitmap
     *
     * @param bmpFile plik rysunku
     * @return rysunek lub null
     * @throws FileNotFoundException
     */
    public static Bitmap loadBitmap(
            File bmpFile
    ) throws FileNotFoundException {
        // Returns null when the file does not exist or BitmapFactory cannot decode it.
        Bitmap map = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // Sprawdzenie czy plik istnieje
            if (!bmpFile.exists()) return map;
            // Utworzenie URI oraz próba uzyskania dostępu do pliku
            final Uri uri = Uri.fromFile(bmpFile);
            // The file is opened through the ContentResolver with a file URI; if it disappears
            // after the exists check, FileNotFoundException reaches the caller.
            parcelFileDescriptor = AppContext.getInstance().getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                // The image is decoded fully before the finally block closes the descriptor, so
                // closing does not affect the returned bitmap.
                map = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            }
        } finally {
            try {
                if (parcelFileDescriptor != null) parcelFileDescriptor.close();
            } catch (IOException ignored) {
            }
        }
        return map;
    }

    /**
     * Appends a timestamped block to log_preferences.log: the text argument, the number of stored
     * preferences, DataExchange ConnectionMode and Host when present, the preferences file
     * creation time on API 26 and later, the ServiceSetting ParamIsAvailable state, and total and
     * free space of the data partition. If write is true and ParamIsAvailable is absent, it stores
     * "Yes" and commits.
     */
    public static void writeLog(String text, boolean write) {

        Context ctx = AppContext.getInstance();
        SharedPreferences sh = ctx.getSharedPreferences("pl.com.galnolix.android.andropos_preferences", Context.MODE_MULTI_PROCESS);
        // Counts every key in that preferences file, whatever its value type.
        int all = sh.getAll().size();

        // Ścieżka do dziennika ustawień
        final File logFile = new File(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        AppContext.getInstance().getDataDir() + "/files/log/" :
                        AppContext.getInstance().getFilesDir() + "/log/") +
                        "log_preferences.log"
        );

        // A log older than 30 days, by fileAgeDays' truncated count, is deleted so a new one
        // starts: 31 days old is removed, exactly 30 is kept.
        if (fileAgeDays(logFile) > 30) {
            try {
                //noinspection ResultOfMethodCallIgnored
                logFile.delete();
            } catch (Exception e) {
            }
        }

        // createNewFile does not create the log directory, so if it is missing the IOException is
        // swallowed, logFile.exists stays false, and nothing is written.
        if (!logFile.exists()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                logFile.createNewFile();
            } catch (IOException ignored) {
            }
        }

        // Zapis informacji o ustawieniach do pliku
        if (logFile.exists()) {

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date date = new Date();
            String dateDesription = dateFormat.format(date);

            try {
                // The writer opens the path again in append mode; this expression must stay in
                // step with the logFile path built above.
                PrintWriter printLog = new PrintWriter(new FileWriter(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                AppContext.getInstance().getDataDir() + "/files/log/log_preferences.log" :
                                AppContext.getInstance().getFilesDir() + "/log/log_preferences.log", true
                ));
                try {
                    printLog.println("\n--- Data i czas: " + dateDesription + " ---");

                    String msg = ctx.getResources().getString(ResourceIds2.logSettingsModified, text);
                    printLog.println(msg);

                    msg = ctx.getResources().getString(ResourceIds2.logParameterCount, all);
                    printLog.println(msg);

                    // Each key's line is written only when the key exists in the section, and an
                    // empty value is shown as ''.
                    if (AppContext.getInstance().getSection("DataExchange").contains("ConnectionMode")) {
                        String connectionMode = AppContext.getInstance().getSettings().getString("DataExchange", "ConnectionMode");
                        String s = (connectionMode.isEmpty()) ? "    DataExchange/ConnectionMode: ''" : "    DataExchange/ConnectionMode: " + connectionMode;
                        printLog.println(s);
                    }

                    if (AppContext.getInstance().getSection("DataExchange").contains("Host")) {
                        String host = AppContext.getInstance().getSettings().getString("DataExchange", "Host");
                        String s = (host.isEmpty()) ? "    DataExchange/Host: ''" : "    DataExchange/Host: " + host;
                        printLog.println(s);
                    }

                    // Paths, Files and BasicFileAttributes need API 26, hence the Android O check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String preferencesPath = AppContext.getInstance().getDataDir() + "/shared_prefs/pl.com.galnolix.android.andropos_preferences.xml";
                        // Weryfikacja czy plik ustawień istnieje
                        File f = new File(preferencesPath);
                        if (f.exists()) {
                            Path p = Paths.get(preferencesPath);
                            if (p != null) {
                                try {
                                    BasicFileAttributes attr = Files.readAttributes(p, BasicFileAttributes.class);
                                    msg = ctx.getResources().getString(ResourceIds2.logPreferencesFileCreated, dateFormat.format(attr.creationTime().toMillis()));
                                    printLog.println(msg);
                                } catch (IOException ignored) {
                                }
                            }
                        } else {
                            msg = ctx.getResources().getString(ResourceIds2.logPreferencesFileMissing);
                            printLog.println(msg);
                        }
                    }

                    // Once ParamIsAvailable exists, later calls only log that it is available; on
                    // earlier calls write decides whether to create it or just log its absence.
                    if (!AppContext.getInstance().getSection("ServiceSetting").contains("ParamIsAvailable")) {
                        if (write) {
                            msg = ctx.getResources().getString(ResourceIds2.logParamAvailabilitySet);
                            printLog.println(msg);

                            AppContext.getInstance().getSettings().putString("ServiceSetting", "ParamIsAvailable", "Yes");
                            AppContext.getInstance().getSettings().commit();
                        } else {
                            msg = ctx.getResources().getString(ResourceIds2.logParamNotAvailable);
                            printLog.println(msg);
                        }
                    } else {
                        msg = ctx.getResources().getString(ResourceIds2.logParamAvailable);
                        printLog.println(msg);
                    }

                    // Environment.getDataDirectory is the partition holding app data; a -1.0 from
                    // the space helpers is logged as it is.
                    File androidFiles = Environment.getDataDirectory();

                    msg = ctx.getResources().getString(ResourceIds2.logTotalSpace, getTotalSpaceGb(androidFiles));
                    printLog.println(msg);

                    msg = ctx.getResources().getString(ResourceIds2.logFreeSpace, getFreeSpaceGb(androidFiles));
                    printLog.println(msg);

                    printLog.close();
                } catch (ReportException e) {
                    printLog.close();

                    // A ReportException raised inside the block closes the writer and is rethrown
                    // unchecked, while an IOException from opening the writer is swallowed and
                    // nothing is written.
                    throw new RuntimeException(e);
                }
            } catch (IOException ignored) {
            }
        }
    }

    public static void playSound(final int id) {
        // PLAY SOUND
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The player is created on a new thread per call, so the caller does not wait for
                // the clip to load.
                MediaPlayer mp = MediaPlayer.create(AppContext.getContext(), id);
                if (mp == null) return; // MediaPlayer.create gives null when the clip can't be loaded: no sound
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        // Releasing on completion frees the player's resources once playback ends.
                        mp.release();
                    }
                });
                mp.start();
            }
        });
        th.start();
    }

    public static void runOnMainThread(final Runnable r) {
        // Always queues r, even when called on the main thread, so it runs only after the current
        // message has finished.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }
}
