/*
 * Edits the rate of one discount level in a dialog built on MemDialogBase. The caller passes the
 * level, the database and an optional refresh listener through bindDiscount before the dialog is
 * created, because onCreateDialog and getTitle read the level at once. On OK the typed rate is
 * validated into the level, handed to the database, the listener is asked to refresh, and the
 * dialog closes. Any failure keeps the dialog open behind a cancellable error box.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import app.catalog.CodedException;
import app.catalog.DiscountLevel;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt3.CancelHandler;
import app.ui.AppContext;
import app.util.ResourceProvider;

import decimal.Amounts;
import decimal.Decimal;

import pl.com.galnolix.android.andropos.R;

public class DiscountDialog extends MemDialogBase {
  private EditText discountField = null;
  private DiscountLevel discount = null;
  private PosDatabase store = null;
  private ResourceProvider refreshListener = null;

  public DiscountDialog(
      DialogInterface.OnCancelListener cancelListener) {
    this.cancelListener3 = cancelListener;
  }

  /**
   * Accepts only 0 to 100 inclusive: "100" passes, while "100.01" or "-1" throw. Text that
   * Amounts.parse rejects with NumberFormatException gives the same error. The level is changed
   * only after the range check passes.
   */
  private void saveDiscount() throws CodedException {
    try {
      Decimal discountAmount = Amounts.parse(discountField.getText().toString());
      if ((discountAmount.compareTo2(Amounts.HUNDRED) == 1) ||
          (discountAmount.compareTo2(Amounts.ZERO) == -1)) {
        throw new CodedException(getString(R.string.lt_dialog_mem_dl_discounterror));
      }
      discount.setDiscountRate(discountAmount);
    } catch (NumberFormatException ne) {
      throw new CodedException(getString(R.string.lt_dialog_mem_dl_discounterror));
    }
  }

  private void showDiscount() {
    discountField.setText(discount.getDiscountRate().format("0.00"));
  }

  public void bindDiscount(DiscountLevel discount, PosDatabase store, ResourceProvider listener) {
    this.discount = discount;
    this.store = store;
    this.refreshListener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dlg = super.onCreateDialog(savedInstanceState);

    TextChangeWatcher textChangeWatcher = new TextChangeWatcher();

    discountField = contentView.findViewById(R.id.lt_dlg_dl_tvDiscount);
    // Filled before the text watcher is attached, so loading the stored rate is not seen as an
    // edit; dirty is also cleared again at the end.
    showDiscount();

    discountField.addTextChangedListener(textChangeWatcher);
    discountField.setOnFocusChangeListener(new NumericFocusListener(2, false, false, Amounts.ZERO));

    dirty = false;
    return dlg;
  }

  @Override
  protected int getLayoutId() {
    return R.attr.alt_dialog_mem_discountlevel;
  }

  @Override
  protected String getTitle() {
    // A negative id gets the bare title; otherwise the id is appended, e.g. id 7 gives the title
    // followed by " [id: 7]".
    if (discount.getId() < 0) {
      return getString(R.string.lt_dialog_mem_dl_title);
    } else {
      return getString(R.string.lt_dialog_mem_dl_title) + " [id: " + discount.getId() + "]";
    }
  }

  @Override
  protected void onOk() {
    keyboardManager.removeListener(this);
    try {
      saveDiscount();
      // Reached only when validation passed, so the store never receives an out-of-range rate; a
      // DatabaseException here shows the database error instead of the validation one.
      store.countByCategory(discount, false);
      if (refreshListener != null) {
        refreshListener.refresh();
      }
      dismiss();
    } catch (CodedException ce) {
      AppContext.getDialogs().showErrorCancellable(getActivity(), getString(R.string.lt_dialog_mem_dl_notValid), ce.getMessage(), new CancelHandler(DiscountDialog.this));
    } catch (DatabaseException e) {
      AppContext.getDialogs().showErrorCancellable(getActivity(), getString(R.string.app_err_DatabaseError), e.getMessage(), new CancelHandler(DiscountDialog.this));
    }
  }
}
