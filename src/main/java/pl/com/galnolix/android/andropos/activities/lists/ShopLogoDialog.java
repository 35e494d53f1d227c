/*
 * Dialog for choosing the two shop logo images, a normal one and a black-and-white one, kept in
 * the application's general image cache under the keys "normal" and "bnw". Tapping either image
 * records which kind is being chosen and opens a file browser starting in the last remembered
 * folder. The chosen file is decoded into a pending bitmap and shown at once. OK writes any
 * pending bitmap into the cache and then either closes directly or, when the dialog is dirty,
 * shows a saving progress dialog and runs a task whose completion closes the dialog and reapplies
 * the session's operator settings.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.dialogs3.KbdDialogFragment;
import app.devicedb.ActivityTaskRunner;
import app.fileselect.FileListAdapter;
import app.fileselect.FileSelectionListener;
import app.fileselect.ImageFileFilter;
import app.fileselect.SelectionDialogFragment;

import image.cache.ResourceCache;

import java.io.File;
import java.io.IOException;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import ui.progress.ProgressDialogReporter;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsNamespace;
import app.ui.CompletionCallback;

public class ShopLogoDialog extends MemDialogBase {

    private ImageView normalImageView, bnwImageView;
    /**
     * Set by the image click handlers and read by onFileSelected to pick which bitmap the chosen
     * file replaces.
     */
    private String selectedKind;
    private ResourceCache<String, Bitmap> logoCache = TAppAndroPos.getInstance().getImageCache(TAppAndroPos.ImageCacheGroup.General);
    /**
     * Pending images; null means unchanged, so onOk stores only the kinds the user picked.
     */
    private Bitmap normalBitmap = null;
    private Bitmap bnwBitmap = null;


    public ShopLogoDialog(DialogInterface.OnCancelListener closeHandler) {
        cancelListener3 = closeHandler;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        normalImageView = (ImageView) contentView.findViewById(R.id.imageView1);
        bnwImageView = (ImageView) contentView.findViewById(R.id.imageView2);
        LinearLayout ll2 = (LinearLayout) contentView.findViewById(R.id.dlg_shoplogo_ll2);

        // On tablets this layout section is hidden.
        if ( AppContext.getInstance().getDeviceInfo().isTablet() )  ll2.setVisibility(View.GONE);

        // The first lookup only tests for a cached image; the bitmap shown comes from the second
        // call.
        if (logoCache.get("normal", true) != null) {
            normalImageView.setImageBitmap(logoCache.get("normal", false));
        }
        if (logoCache.get("bnw", true) != null) {
            bnwImageView.setImageBitmap(logoCache.get("bnw", false));
        }

        normalImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedKind = "normal";
                openLogoBrowser();
            }
        });

        bnwImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedKind = "bnw";
                openLogoBrowser();
            }
        });


        return dialog;
    }

    public void openLogoBrowser() {
        PrefsNamespace cfg = AppContext.getInstance().getPrefs("UI");
        // Starts in the folder saved by onDirectorySelected, falling back to the external storage
        // root on first use.
        File filePath = new File(cfg.readStringOr("FileBrowser_LogoSel", Environment.getExternalStorageDirectory().getPath()));

        ImageFileFilter filter = new ImageFileFilter(ImageFileFilter.IMAGE_EXTENSIONS);

        FileListAdapter adapter = new FileListAdapter(getActivity(), filePath, filter);
        KbdDialogFragment dlg = new SelectionDialogFragment(filePath.getPath(), false, adapter, new LogoFileBrowser(), true);
        // The adapter and the selection dialog refer to each other, so the owner is set once both
        // exist.
        adapter.setOwnerFragment(dlg);

        dlg.show(getActivity().getSupportFragmentManager(), "TAG_SHOPLOGO_SELECTICON");
    }

    // File selection dialog data provider
    public class LogoFileBrowser extends FileSelectionListener {
        @Override
        protected boolean onDirectorySelected(File directory) {
            PrefsNamespace cfg = AppContext.getInstance().getPrefs("UI");

            // Only folders with at least one entry are remembered, so the next browse starts
            // there.
            if (directory.listFiles()!=null && directory.list().length>0) {
                cfg.putString("FileBrowser_LogoSel", directory.getPath());
                cfg.commit();
            }

            // return not processed
            return false;
        }

        @Override
        protected void onFileSelected(File selectedFile) {
            if (selectedKind.equals("normal")) {
                try {
                    // decodeFile returns null for a file it cannot decode; the preview is then
                    // cleared and the cached image is left untouched at OK.
                    normalBitmap = BitmapFactory.decodeFile(selectedFile.getCanonicalPath());
                } catch (IOException e) {
                    String msgTitle = getString(R.string.shoplogo_bitmap_error);
                    AppContext.getDialogs().showError(getActivity(), msgTitle, e.toString());
                }
                // The view is updated even after an IOException, in which case it shows the bitmap
                // from any earlier pick.
                normalImageView.setImageBitmap(normalBitmap );
                refreshTitle();
            }
            if (selectedKind.equals("bnw")) {
                try {
                    bnwBitmap = BitmapFactory.decodeFile(selectedFile.getCanonicalPath());
                } catch (IOException e) {
                    String msgTitle = getString(R.string.shoplogo_bitmap_error);
                    AppContext.getDialogs().showError(getActivity(), msgTitle, e.toString());
                }
                bnwImageView.setImageBitmap(bnwBitmap);
                refreshTitle();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_shoplogo;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.shoplogo_title);
    }

    @Override
    protected void onOk() {
        // Save images if any changed
        if (normalBitmap != null) {
            logoCache.put(normalBitmap, "normal", true);
        }
        if (bnwBitmap != null) {
            logoCache.put(bnwBitmap, "bnw", true);
        }

        // Cache writes happen before this branch, so they take effect whether or not the progress
        // path runs.
        keyboardManager.removeListener(this);
        if ( dirty ) {
            DelayedProgressDialog progress = new DelayedProgressDialog(getActivity());
            progress.setTitle(getString(R.string.app_savingData_title));
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The progress dialog is non-cancelable, so the save cannot be dismissed midway.
            progress.showDelayed(getActivity());

            ProgressDialogReporter progressReporter = new ProgressDialogReporter(progress, getActivity());
            progressReporter.setStageDescription(getString(R.string.app_savingData_desc));

            // On the dirty path, the completion callback closes the dialog, not this method.
            ActivityTaskRunner runner = new ActivityTaskRunner(getActivity(), progressReporter, new CompletionCallback() {
                @Override
                public void onComplete() {
                    ShopLogoDialog.this.dismiss();
                    TAppAndroPos.getInstance().applyOperatorSettings(TAppAndroPos.getInstance().getSession());
                }
            });
            new Thread(runner).start();

        } else {
            // With nothing marked dirty, the dialog closes at once without the progress dialog.
            dismiss();
        }
    }
}
