/*
 * Lets the user enter one identifier per named document type and stores the entered values on a
 * ReceiptEditor. setup must run before the dialog is created: it keeps the editor, the result
 * callback and the types, and takes the editor's existing ids (or an empty LineTextStore) so that
 * onCreateDialog can build one prefilled row per type. onOk may first check the row whose type id
 * is 0, then gathers the non-blank trimmed values keyed by type id. If any were entered it saves
 * them and reports success; otherwise it clears the ids and reports failure, and in both cases the
 * dialog closes.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ResultCallback;

import fiscal.printer2.FiscalPrinter.Callback;
import fiscal.printer2.FiscalPrinter.Callback.NamedId;
import fiscal.printer2.LineTextStore;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.commonui.controls.CustomEditText;

import app.receipt3.ReceiptEditor;

import app.ui.AppContext;

import fiscal.text.StringUtils;

public class EDocumentIdDialog extends MemDialogBase implements View.OnClickListener {
  private ResultCallback resultCallback = null;
  private ReceiptEditor customer = null;
  /** On click handler. **/
  private EDocumentIdDialog clickHandler;
  /**
   * Ids already held by the editor, or an empty store; only read, to prefill each row's input.
   */
  private Callback customerIds;
  /**
   * Created empty in setup and filled in onCreateDialog in the order of documentTypes.
   */
  private List<EDocumentRow> rows;
  private NamedId[] documentTypes;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    LinearLayout layout = contentView.findViewById(R.id.ll_edocument_types_container);
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // Each row's constructor adds its own view to the container, so the rows appear in array
    // order.
    for (NamedId namedId : documentTypes) {
      EDocumentRow r = new EDocumentRow(inflater, layout, namedId);
      rows.add(r);
    }
    // Cleared after the inputs are prefilled, so the prefilled text does not count as a change.
    dirty = false;

    return dialog;
  }

  @Override
  public void onClick(View v) {
  }

  /**
   * Inicjalizacja dialogu.
   */
  public void setup(DialogInterface.OnCancelListener listener, ReceiptEditor customer,
                    ResultCallback resultCallback, NamedId[] documentTypes) {
    // Must be set before onCreateDialog, because every EDocumentRow attaches this handler to its
    // input.
    this.clickHandler = this;
    this.cancelListener3 = listener;
    this.customer = customer;
    this.resultCallback = resultCallback;
    this.documentTypes = documentTypes;
    // customer must be non-null here, since its ids are read at once.
    this.customerIds = customer.getDocumentIds();
    if (customerIds == null) {
      customerIds = new LineTextStore();
    }
    rows = new ArrayList<EDocumentRow>();
  }

  @Override
  protected int getLayoutId() {
    return R.attr.alt_dialog_mem_customerid_edocument;
  }

  @Override
  protected String getTitle() {
    return getString(R.string.lt_dialog_mem_ci_edoc_title);
  }

  @Override
  protected void onOk() {
    // The check runs only when the device enables it, and only on rows with type id 0. The first
    // invalid trimmed value shows an error and returns, so the dialog stays open and nothing is
    // saved.
    if (AppContext.getHardware().getDeviceInfo().isDocumentIdCheckEnabled()) {
      for (EDocumentRow r : rows) {
        if (r.getDocumentType().getId() == 0) {
          if (!StringUtils.isValidDocumentId(r.getValue().trim())) {
            AppContext.getDialogs().showError(getActivity(),
                getString(R.string.lt_dialog_mem_ci_edoc_errTitleNotValid),
                getString(R.string.lt_dialog_mem_ci_edoc_wrong_kid)
            );
            return;
          }
        }
      }
    }

    keyboardManager.removeListener(this);
    LineTextStore lns = new LineTextStore();
    boolean anyData = false;
    // Only trimmed, non-blank values are kept: rows holding " AB12 " and "" store just "AB12"
    // under the first row's type id, and anyData becomes true.
    for (EDocumentRow r : rows) {
      if(r.getValue().trim().length() > 0)  {
        lns.setLine(r.getDocumentType().getId(), r.getValue().trim());
        anyData = true;
      }
    }

    /** Jeżeli cokowliek wprowadzone. **/
    if (anyData) {
      customer.setDocumentIds(lns);
      resultCallback.onSuccess(null);
    } else {
      // When every row is blank, the editor's ids are set to null, so clearing all fields removes
      // the earlier ids.
      customer.setDocumentIds(null);
      resultCallback.onFailure(null);
    }
    dismiss();
  }

  private class EDocumentRow {
    CustomEditText input;
    NamedId documentType;

    /**
     * Inflates the row without attaching it, labels it with the type name, prefills it from
     * customerIds by type id, and then appends it to the container.
     */
    EDocumentRow(LayoutInflater inflater, LinearLayout layout, NamedId docType) {
      documentType = docType;
      LinearLayout lay = (LinearLayout) inflater.inflate(R.layout.rowlayout_dialog_edocument_id_line, layout, false);

      TextView tv = lay.findViewById(R.id.lt_dlg_mem_tv_text);
      tv.setText(docType.getName());
      input = lay.findViewById(R.id.lt_dlg_mem_ed_value);
      input.setText(customerIds.getLine(docType.getId()));
      attachFocusTouch(input);
      input.setOnFocusChangeListener(clickHandler);
      input.setSelectAllOnFocus(false);
      input.setOnClickListener(clickHandler);

      layout.addView(lay);
    }

    public String getValue() {
      return input.getText().toString();
    }

    public NamedId getDocumentType() {
      return documentType;
    }
  }
}
