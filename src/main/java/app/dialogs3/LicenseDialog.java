/*
 * Builds and shows a license or question dialog from an inflated layout and reports the pressed
 * button to a ResultCallback. One constructor takes its texts and link from a LicenseInfo, the
 * other takes string resource ids. show() fills title, body, checkbox and buttons from these
 * fields, preferring resource ids over strings, and attaches CheckedChangeListener and
 * ButtonClickListener. Both listeners read acceptCheckBox, which only show() assigns, so show()
 * must run before any click.
 */
package app.dialogs3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.LayoutRes;

import app.util.AndroidUtils;
import app.util.ResultCallback;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class LicenseDialog {

    /**
     * dcm_License shows the license text view and, with a checkbox, keeps OK disabled until it is
     * checked; dcm_Question shows the info text view and never gates OK.
     */
    public enum DialogType {
        dcm_License,
        dcm_Question
    }

    private final Activity activity;
    private final ResultCallback listener;
    private final android.view.View.OnClickListener clickListener;
    private final boolean showCheckbox;
    private final boolean useDefaultLayout;
    private final int layoutResId;
    private final int logoResId;
    private final int titleResId;
    private final String titleText;
    private final int titleTextResId;
    private final String text;
    private final int checkboxResId;
    private final String checkboxText;
    private final int cancelResId;
    private final String cancelText;
    private final int acceptResId;
    private final String acceptText;
    private final DialogType dialogType;
    /**
     * Assigned in show(); ButtonClickListener reads its state on every click, even when the
     * checkbox is hidden.
     */
    private CheckBox acceptCheckBox;

    public LicenseDialog(Activity activity, ResultCallback listener, int layoutResid,
                         int logoResid, DialogType dialogType, LicenseInfo licenseInfo) {
        this.activity = activity;
        this.listener = listener;
        this.logoResId = logoResid;
        this.dialogType = dialogType;
        // A layout id of zero or below makes show() take the layout from the theme attribute
        // instead.
        useDefaultLayout = layoutResid <= 0;
        this.layoutResId = layoutResid;
        // Tapping the body text opens licenseInfo.clickUrl through the app's openExternalUri.
        clickListener = v -> openClickUrl(licenseInfo, activity, v);
        showCheckbox = licenseInfo.useCheckbox;
        // All resource ids are zero here, so show() uses the strings from licenseInfo; a null
        // cancelText or acceptText hides that button.
        titleResId = 0;
        text = licenseInfo.licenseText;
        titleTextResId = 0;
        titleText = licenseInfo.licenseTitle;
        checkboxResId = 0;
        checkboxText = licenseInfo.checkboxText;
        cancelResId = 0;
        cancelText = licenseInfo.cancelText;
        acceptResId = 0;
        acceptText = licenseInfo.acceptText;
    }

    public LicenseDialog(Activity activity, ResultCallback listener, android.view.View.OnClickListener clickListener,
             boolean showClickable, int initialLayoutResId, int logoResId, int uiTitleTextResId,
                         int uiTextResId, String text, int checkboxTextResId, int cancelTextResId, int acceptTextResId, DialogType dialogType) {
        this.activity = activity;
        this.listener = listener;
        this.clickListener = clickListener;
        this.showCheckbox = showClickable;
        this.useDefaultLayout = initialLayoutResId <= 0;
        this.layoutResId = initialLayoutResId;
        this.logoResId = logoResId;
        // uiTextResId goes into titleResId, which show() uses for the body text, not the title.
        this.titleTextResId = uiTitleTextResId;
        this.titleResId = uiTextResId;
        this.text = text;
        this.checkboxResId = checkboxTextResId;
        this.cancelResId = cancelTextResId;
        this.acceptResId = acceptTextResId;
        this.dialogType = dialogType;
        // Empty strings mean that a part whose resource id is zero keeps the layout's own text,
        // whereas a null string would hide a button.
        this.titleText = "";
        this.checkboxText = "";
        this.cancelText = "";
        this.acceptText = "";
    }

    private static void openClickUrl(LicenseInfo licenseInfo, Activity activity, View v) {
        TAppAndroPos.getInstance().openExternalUri(licenseInfo.clickUrl, activity);
    }

    @SuppressLint("InflateParams")
    public void show() {
        final TAppAndroPos pos = TAppAndroPos.getInstance();
        // The theme is set first so that resolving the default layout attribute sees it.
        activity.setTheme(pos.getThemeResId(true));
        @AttrRes int defaultLayout = R.attr.alt_dialog_common_license;
        @LayoutRes int layoutId = useDefaultLayout ? AndroidUtils.resolveThemeAttr(activity.getTheme(), defaultLayout) : layoutResId;

        final View view = activity.getLayoutInflater().inflate(layoutId, null);
        // Each time the dialog starts, its window is set to full width and content height.
        final Dialog dialog = new Dialog(activity) {
            @Override
            public void onStart() {
                super.onStart();
                getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        };

        final ButtonClickListener buttonClickListener = new ButtonClickListener(listener, dialog);

        final View okBtn = view.findViewById(R.id.dlg_mem_btnOk);
        final View cancelBtn = view.findViewById(R.id.dlg_mem_btnCancel);
        okBtn.setOnClickListener(buttonClickListener);
        cancelBtn.setOnClickListener(buttonClickListener);

        this.acceptCheckBox = (CheckBox) view.findViewById(R.id.lic_cb_accept);
        okBtn.setEnabled(true);
        // A checkbox on a license dialog disables OK until checked; on a question dialog it is
        // visible but does not gate OK; without showCheckbox it is hidden.
        if (showCheckbox) {
            if (dialogType == DialogType.dcm_License) {
                okBtn.setEnabled(false);
                acceptCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(okBtn));
            }
        } else
            acceptCheckBox.setVisibility(View.GONE);

        if (this.logoResId > 0) {
            ImageView imageView = ((ImageView) view.findViewById(R.id.lic_imgLogo));
            imageView.setImageResource(logoResId);
            imageView.setVisibility(View.VISIBLE);
        }

        TextView titleView = (TextView) view.findViewById(R.id.lic_tvTitle);
        if (titleTextResId > 0)
            titleView.setText(titleTextResId);
        else if (titleText != null && !titleText.isEmpty())
            titleView.setText(titleText);
        TextView licenseTextView = ((TextView) view.findViewById(R.id.lic_tvLicenceText));
        TextView infoTextView = ((TextView) view.findViewById(R.id.lic_tvInfoText));

        // Only the text view matching dialogType stays visible, and it alone gets the body text
        // and the click listener.
        final TextView textView = dialogType == DialogType.dcm_License ? licenseTextView : infoTextView;
        if (dialogType == DialogType.dcm_License) {
            infoTextView.setVisibility(View.GONE);
        } else {
            licenseTextView.setVisibility(View.GONE);
        }

        if (titleResId > 0)
            textView.setText(titleResId);
        else if (text != null && !text.isEmpty())
            textView.setText(text);

        if (clickListener != null && textView != null)
            textView.setOnClickListener(clickListener);

        if (checkboxResId > 0)
            acceptCheckBox.setText(checkboxResId);
        else if (checkboxText != null && !checkboxText.isEmpty())
            acceptCheckBox.setText(checkboxText);

        // For each button a resource id above zero sets the label, else a non-empty string, else a
        // null string hides the button; an empty string keeps the layout's label, and a view that
        // is not a Button is left alone.
        if (cancelBtn instanceof Button)
            if (cancelResId > 0)
                ((Button) cancelBtn).setText(cancelResId);
            else if (cancelText != null && !cancelText.isEmpty())
                ((Button) cancelBtn).setText(cancelText);
            else if (cancelText == null)
                ((Button) cancelBtn).setVisibility(View.GONE);

        if (okBtn instanceof Button)
            if (acceptResId > 0)
                ((Button) okBtn).setText(acceptResId);
            else if (acceptText != null && !acceptText.isEmpty())
                ((Button) okBtn).setText(acceptText);
            else if (acceptText == null)
                ((Button) okBtn).setVisibility(View.GONE);

        // Must precede setContentView, because Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Back cancels the dialog but outside taps do not; cancelling calls neither onSuccess nor
        // onFailure, since only the buttons reach the callback.
        dialog.setCancelable(true);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Copies the activity's system UI visibility flags onto the shown dialog window so both
        // keep the same system bar state.
        dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    /**
     * Ties the accept button's enabled state to the checkbox; it is attached only for license
     * dialogs, and the type check repeats that rule.
     */
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private final View acceptButton;

        private CheckedChangeListener(View button) {
            acceptButton = button;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (dialogType == DialogType.dcm_License)
                this.acceptButton.setEnabled(isChecked);
        }
    }

    private class ButtonClickListener implements android.view.View.OnClickListener {

        private final ResultCallback listener;
        private final Dialog dialog;

        private ButtonClickListener(ResultCallback listener, Dialog dialog) {
            this.listener = listener;
            this.dialog = dialog;
        }

        /**
         * The checkbox state is read first; OK dismisses and reports it through onSuccess, Cancel
         * dismisses and reports it through onFailure, and other views are ignored. A checked box
         * and OK give onSuccess(true).
         */
        @Override
        public void onClick(android.view.View view) {
            final Boolean accepted = acceptCheckBox.isChecked();
            if (view.getId() == R.id.dlg_mem_btnOk) {
                dialog.dismiss();
                if (listener != null)
                    listener.onSuccess(accepted);
            } else {
                if (view.getId() == R.id.dlg_mem_btnCancel) {
                    dialog.dismiss();
                    if (listener != null)
                        listener.onFailure(accepted);
                }
            }
        }
    }
}
