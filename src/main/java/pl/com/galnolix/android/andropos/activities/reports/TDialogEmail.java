/*
 * Lets the user send a report PDF by e-mail. The caller passes the document name and an optional
 * prefilled address as arguments; onCreateDialog builds the dialog from a theme-resolved layout
 * and wires its buttons. The address can be typed, or filled from a customer picked in a customer
 * list; the chosen customer's e-mail arrives through onActivityResult. Confirming, by the OK
 * button or the Enter key, hands a mailto intent with the PDF attached and the document name as
 * subject to an external mail app. The dialog closes only if that hand-off succeeds.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import app.dialogs3.KbdDialogFragment;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import app.ui.AppContext;
import app.db.DatabaseException;
import app.catalog.Customer;
import pl.com.galnolix.android.device.DeviceInfo;
import app.util.AndroidUtils;
import fiscal.text.StringUtils;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class TDialogEmail extends KbdDialogFragment {

    private Window window;
    private Dialog dialog;
    private View dialogView;
    private EditText addressField;
    /**
     * Used both for the attachment file name and the e-mail subject.
     */
    private String documentName;
    /**
     * Starts empty so the address field is blank when no arguments are given.
     */
    private String email = "";

    private String registerKeyboardListener(){

        // The dialog title, which isPaymentTerminal places into the layout or onto the dialog.
        return getString(R.string.dlg_receipt_emailDlgTitle);
    }

    private int applyWindowFlags(){

        // A theme attribute, not a layout ID; onCreateDialog resolves it against the current
        // theme.
        return R.attr.alt_dialog_email;
    }

    private void sendEmail() {

        try {
            // ACTION_SENDTO with a mailto URI limits the choice to mail apps. The address is read
            // from the field at send time, so a typed or customer-filled value is used.
            Intent emailIntent  = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto",addressField.getText().toString(), null));

            // On this device model the attachment is passed as a list of URIs; on every other
            // model it is passed as a single URI.
            if (TAppAndroPos.getInstance().getDeviceInfo().isModel(DeviceInfo.DeviceModel.SunmiPortrait))
            {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                // The PDF is expected under files/pdf under the name the PDF exporter gave the
                // document (spaces and slashes as '_') plus ".pdf".
                uris.add(Uri.parse("content://" + TAppAndroPos.getInstance().getPackageName() + "/files/pdf/" + pdfexport.PdfExporter.sanitizeFileName(documentName) + ".pdf"));
                emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
            }
            else
            {
                emailIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse("content://" + TAppAndroPos.getInstance().getPackageName() + "/files/pdf/" + pdfexport.PdfExporter.sanitizeFileName(documentName) + ".pdf"));
            }
            // The subject is the raw document name; only the attachment path uses the sanitized
            // form.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, documentName);
            startActivity(emailIntent);

            // Reached only if startActivity did not throw. On any exception, for example when no
            // app can handle the intent, an error is shown and the dialog stays open so the user
            // can retry.
            dismiss();
        }
        catch (Exception ex) {
            AppContext.getAlertService().showError(getActivity(),
                    TAppAndroPos.getAppContext().getString(R.string.alertUi_error),
                    TAppAndroPos.getAppContext().getString(R.string.dlg_receipt_emailSendError), ex);
        }
    }
    private void onExitClick(View view) {

        dismiss();
    }

    private void onCancelClick(View view) {

        dismiss();
    }

    @Override
    public void onStart() {
        // On devices of this profile family the dialog window is switched to immersive full screen
        // before the base class shows it.
        if (TAppAndroPos.getInstance().getDeviceProfile().isNextFamily()) {
            // ukryj pasek systemowy [SystemUI]
            window = getDialog().getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Sticky immersive mode hides the status and navigation bars, and lets them reappear
            // only briefly after an edge swipe.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        super.onStart();
    }

    /////////////////////////////////////////////////////////////////////////////
    /// overwriting virtual functions from base class
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // document name and prefilled address, if any
        Bundle args = getArguments();
        if (args != null) {
            // If arguments exist but lack "email", email becomes null rather than the empty
            // default.
            documentName = args.getString("docname");
            email = args.getString("email");
        }

        // inflate layout
        getActivity().setTheme(TAppAndroPos.getInstance().getThemeResId(true));
        // The theme set just above must already be applied; otherwise the attribute could resolve
        // to a different layout or to none.
        int dialogLayoutId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), applyWindowFlags());
        dialogView = getActivity().getLayoutInflater().inflate(dialogLayoutId, null, false);

        // Overrides touch dispatch so that each finger release over a focused view reapplies the
        // system UI hiding and hides the soft keyboard.
        dialog = new Dialog(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // on touch release with a focused view: reapply the window mode and handle the keyboard
                if(getCurrentFocus() != null && ev.getAction() == MotionEvent.ACTION_UP) {
                    if(getDialog() != null) hideSystemUiIfAllowed(getDialog().getWindow());
                    hideSoftInput(this);
                }
                // The event is still passed on, so buttons and fields receive the touch as usual.
                return super.dispatchTouchEvent(ev);
            }
        };
        // Must run after dialogView is inflated and dialog is created, because it reads the first
        // and may set the title on the second.
        isPaymentTerminal();
        if (!isTerminalModelKeyboard()) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Android requires window features to be requested before content is set, so this call has
        // to precede setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);

        // getIdentifier returns 0 when the platform has no such divider; the lookup then yields
        // null and the tinting is skipped.
        int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(isTerminalModelKeyboard() ? R.color.k17_col_darkgray : R.color.trans));
        }

        final Button btnChooseClient = ((Button) dialog.findViewById(R.id.btnChooseClient));
        addressField = (EditText) dialog.findViewById(R.id.etEnterAdress);
        addressField.setText(email);

        ((Button) dialog.findViewById(R.id.dlg_mem_btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });
        ((Button) dialog.findViewById(R.id.dlg_mem_btnCancel)).setOnClickListener(view -> onCancelClick(view));
        // Not every layout variant has an exit button, so the listener is attached only when the
        // view exists.
        Button exitButton = (Button) dialogView.findViewById(R.id.lt_dlgrp_btnExit);
        if (exitButton != null) {
            exitButton.setOnClickListener(view -> onExitClick(view));
        }

        btnChooseClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent intentSelectCustomer = new Intent(getActivity(), ActivityListCustomers.class);
                    intentSelectCustomer.putExtra("SelectAction", 1);
                    // The list is started from the host activity, so its result reaches this
                    // dialog only through the onActivityResult override below.
                    getActivity().startActivityForResult(intentSelectCustomer, 5013);
                }
            }
        });

        dialog.show();
        // Only on keyboard terminal models does a tap outside the dialog close it.
        dialog.setCanceledOnTouchOutside(isTerminalModelKeyboard());
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_CANCELED is accepted, and the request code is not checked.
        // A missing or unparsable CustomerId becomes -1.
        if (resultCode != Activity.RESULT_CANCELED) {
            int customerId = StringUtils.toInt(intent.getStringExtra("CustomerId"), -1);
            try {
                Customer cust = TAppAndroPos.getInstance().getDatabase().loadDocumentHeader(customerId, false);
                // When no customer is found, the address already typed is kept.
                if (cust != null) {
                    addressField.setText(cust.getEmail());
                }
            } catch (DatabaseException e) {
                AppContext.getAlertService().showError(getActivity(), getString(R.string.app_err_DatabaseError), e.getMessage(), e);
            }
        }
    }

    public void isPaymentTerminal() {
        // Three cases: a layout title view with an empty title hides the whole title bar, a
        // non-empty title is written into that view, and a layout without a title view puts the
        // title on the dialog itself.
        TextView textViewTitle = (TextView) dialogView.findViewById(R.id.lt_dlgrp_title);
        if (textViewTitle != null) {
            if ("".equals(registerKeyboardListener())) {
                View titleView = dialogView.findViewById(R.id.lt_dialog_mem_titleBar);
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
            } else {
                textViewTitle.setText(registerKeyboardListener());
            }
        } else {
            dialog.setTitle(registerKeyboardListener());
        }
    }

    @Override
    protected void onBackPressed() {
        dismiss();
    }

    @Override
    protected void onEnterPressed() {
        // Enter acts like the OK button.
        sendEmail();
    }

}
//end TDialogEmail
