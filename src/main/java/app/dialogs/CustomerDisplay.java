package app.dialogs;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import app.receipt.ReceiptItem;
import app.receipt3.ReceiptEditor;

/**
 * The customer screen on a second (presentation) display, made by CustomerScreenSync. While no
 * receipt is shown it shows the images of the "idle" folder in turn; while a receipt is shown,
 * the images of the "receipt" folder and beside them the receipt's lines and total. Each image
 * stays the timeout in seconds. The folders lie under the storage path and are kept in step with
 * the server by CustomerScreenSync.
 */
public class CustomerDisplay extends Presentation {
    private final String storagePath;
    private final int timeout;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ImageView imageView;
    private LinearLayout receiptPanel;
    private TextView linesView;
    private TextView totalView;

    private boolean receiptShown = false;
    private int imageIndex = 0;

    private final Runnable nextImage = new Runnable() {
        @Override
        public void run() {
            showNextImage();
        }
    };

    public CustomerDisplay(Context context, Display display, String storagePath, int timeout) {
        super(context, display);
        this.storagePath = storagePath;
        this.timeout = timeout > 0 ? timeout : 10;
        new File(getIdlePath()).mkdirs();
        new File(getReceiptPath()).mkdirs();
        // Shown over every activity of the app: CustomerScreenSync shows it only with the overlay
        // permission. From API 30 a presentation's window context fixes its type (a differing one
        // is refused when shown), so there it keeps the presentation type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.R && getWindow() != null)
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        receiptPanel = new LinearLayout(context);
        receiptPanel.setOrientation(LinearLayout.VERTICAL);
        receiptPanel.setBackgroundColor(Color.WHITE);
        receiptPanel.setPadding(16, 16, 16, 16);
        linesView = new TextView(context);
        linesView.setTextColor(Color.BLACK);
        linesView.setTextSize(20);
        receiptPanel.addView(linesView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        totalView = new TextView(context);
        totalView.setTextColor(Color.BLACK);
        totalView.setTextSize(32);
        totalView.setGravity(Gravity.END);
        receiptPanel.addView(totalView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END);
        root.addView(receiptPanel, panelParams);

        setContentView(root);
        applyMode();
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(nextImage);
        super.onStop();
    }

    public String getIdlePath() {
        return storagePath + "idle";
    }

    public String getReceiptPath() {
        return storagePath + "receipt";
    }

    public File[] getIdleFiles() {
        return listFiles(getIdlePath());
    }

    public File[] getReceiptFiles() {
        return listFiles(getReceiptPath());
    }

    /** The sale is idle: the idle images, no receipt. */
    public void hideReceipt() {
        handler.post(() -> {
            receiptShown = false;
            applyMode();
        });
    }

    /** A receipt is open: its lines beside the receipt images. */
    public void showReceipt() {
        handler.post(() -> {
            receiptShown = true;
            applyMode();
        });
    }

    /** The folders changed: the images start again from the first. */
    public void refreshDisplay() {
        handler.post(this::applyMode);
    }

    public void showReceiptData(ReceiptEditor editor) {
        StringBuilder lines = new StringBuilder();
        for (ReceiptItem item : editor.getReceipt().getActiveItems()) {
            lines.append(item.getProductInfo().getName()).append('\n')
                    .append("   ").append(item.getQuantity().formatWithDigits(3))
                    .append(" x ").append(item.getPrice().formatWithDigits(2))
                    .append(" = ").append(item.getTotalBrutto().formatWithDigits(2)).append('\n');
        }
        String total = editor.getTotal().formatWithDigits(2);
        handler.post(() -> {
            if (linesView == null)
                return;
            linesView.setText(lines.toString());
            totalView.setText(total);
            if (!receiptShown) {
                receiptShown = true;
                applyMode();
            }
        });
    }

    private void applyMode() {
        if (receiptPanel == null)
            return;
        receiptPanel.setVisibility(receiptShown ? View.VISIBLE : View.GONE);
        imageIndex = 0;
        handler.removeCallbacks(nextImage);
        showNextImage();
    }

    private void showNextImage() {
        File[] files = receiptShown ? getReceiptFiles() : getIdleFiles();
        Bitmap bitmap = null;
        for (int tries = 0; bitmap == null && tries < files.length; tries++) {
            File file = files[imageIndex % files.length];
            imageIndex++;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        imageView.setImageBitmap(bitmap);
        handler.postDelayed(nextImage, timeout * 1000L);
    }

    private static File[] listFiles(String path) {
        File[] files = new File(path).listFiles(File::isFile);
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }
}
