/*
 * Shows a PDF one page at a time as a bitmap, with next, previous and exit buttons. The file path
 * is the path of the PDF Uri from the intent, appended to the app's files directory. Each
 * navigation button changes pageIndex and calls renderPage, which reopens the file, enables or
 * disables the buttons for that page and draws it; tapping the image redraws the same page.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.TargetApi;
import android.content.ContextWrapper;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import device2.DeviceTypeDetector;
import app.ui.AppContext;

import java.io.File;

import pl.com.galnolix.android.andropos.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ActivityPdfPreview extends ActivityBase2 {

    private Button nextButton;
    private Button previousButton;
    private Button exitButton;
    private ImageView pageView;
    private Uri pdfUri;
    private Bitmap pageBitmap;

    /**
     * Zero-based index of the page shown; only the navigation buttons change it.
     */
    private int pageIndex=0;

    /**
     * Opens the file and a renderer anew on every call and closes the page and the renderer after
     * drawing. The previous button is disabled on page 0 and the next button on the last page.
     * Errors such as a missing file are shown through the alert service.
     */
    private void renderPage() {
        try {
            ContextWrapper context = new ContextWrapper(this);
            File f = new File(context.getFilesDir().getPath() + pdfUri.getPath());
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(pfd);
            if (pageIndex == 0) { previousButton.setEnabled(false); } else { previousButton.setEnabled(true); }
            if(pageIndex+1==renderer.getPageCount()) { nextButton.setEnabled(false); } else { nextButton.setEnabled(true); }
            PdfRenderer.Page page=pageIndex<=renderer.getPageCount()?renderer.openPage(pageIndex):null;

            // Page is scaled to a fixed target width that depends on the device type
            DeviceTypeDetector dp = AppContext.getPlatform().getDeviceProfile();
            // Target width in pixels: 800 on two listed device types, 480 otherwise.
            final double estimatedWidth = dp.getDeviceType().isOneOf(
                        DeviceTypeDetector.DeviceType.Sunmi,
                        DeviceTypeDetector.DeviceType.SunmiPortrait
                    )?800.0:480.0;
            // One scale factor for both sides keeps the aspect ratio: a 612x792 page at width 480
            // gives a ratio of about 0.784 and a 480x621 bitmap.
            final double xRatio = estimatedWidth/page.getWidth();
            pageBitmap = Bitmap.createBitmap((int) (page.getWidth()*xRatio), (int) (page.getHeight()*xRatio), Bitmap.Config.ARGB_8888);

            page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            page.close();

            pageView.setImageBitmap(pageBitmap);

            renderer.close();
        } catch (Exception e) {
            AppContext.getAlertService().showException(this, getString(R.string.alertUi_error), e.getMessage(), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypedValue typedVal = new TypedValue();
        Theme theme = getTheme();
        theme.resolveAttribute(R.attr.alt_activity_pdfpreview, typedVal, true);
        // The layout comes from a theme attribute, so each theme can supply its own preview
        // layout.
        setContentView(typedVal.resourceId);

        // Uri from the PDF extra; renderPage uses only its path part.
        pdfUri = (Uri)getIntent().getParcelableExtra("PDF");

        pageView = (ImageView) findViewById(R.id.image);
        nextButton = (Button) findViewById(R.id.next);
        previousButton = (Button) findViewById(R.id.previous);
        exitButton = (Button) findViewById(R.id.exit);

        pageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { renderPage(); }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { pageIndex++; renderPage(); }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { pageIndex--; renderPage(); }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        // Draws the first page as soon as the views are bound.
        renderPage();
    }
}
