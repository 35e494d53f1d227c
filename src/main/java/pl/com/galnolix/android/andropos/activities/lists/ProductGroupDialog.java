/*
 * Adds or edits a ProductGroup's name and exisable flag. setData must provide the group, database
 * and refresh listener before the dialog is created. On OK the user is first authorized for
 * EditProductGroups. If permission is granted, saveFields copies and checks the name,
 * checkNameUnique compares it with the other groups, the group is saved, the list is refreshed and
 * the dialog closes. A refusal shows an access-denied message; validation and database errors show
 * a message and keep the dialog open.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.CodedException;
import app.catalog.ProductGroup;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt3.CancelHandler;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/** A product group edit/add dialog */
public class ProductGroupDialog extends MemDialogBase {

  /**
   * Edited in place: saveFields sets its name and flag before the uniqueness check, so a rejected
   * name still stays on the object.
   */
  private ProductGroup productGroup = null;
  private PosDatabase database = null;
  private ResourceProvider refreshListener = null;

  public ProductGroupDialog(DialogInterface.OnCancelListener cancel_listener) {
    cancelListener3 = cancel_listener;
  }

  private TextView nameText = null;
  private CheckBox activeCheckBox = null;

  /** Update product group data with user input */
  private void saveFields() throws CodedException {
    String name = nameText.getText().toString();
    // Only an empty name is rejected; the name is not trimmed, so a name made of spaces passes.
    if (name.length() == 0) {
      throw new CodedException(getString(R.string.lt_dialog_mem_pg_nameIsEmpty));
    }
    productGroup.setName(name);
    // The checkbox state is stored through setExisable.
    productGroup.setExisable(activeCheckBox.isChecked());
  }

  /**
   * Show the product group data
   *
   */
  private void loadFields() {
    nameText.setText(productGroup.getName());
    activeCheckBox.setChecked(productGroup.isExisable());
  }

  /**
   * Check if product group exists in database
   * @param db the database to check
   * @param ro the product group to check
   * @throws CodedException if other product group exists in database using the same name
   */
  private void checkNameUnique(PosDatabase db, ProductGroup editedGroup)
          throws DatabaseException, CodedException {
    // The full group tree is loaded on every check. The comparison is exact and case-sensitive:
    // editing group 5 to "Drinks" fails if group 7 is "Drinks", but "drinks" passes. A group with
    // the edited group's own id is skipped.
    for (ProductGroup group : db.getProductGroupTree(false, false, true, false, false).getItems()) {
      if (group.getGroupId() != editedGroup.getGroupId()) {  // skip current product group !
        if (group.getName().equals(editedGroup.getName())) {
          throw new CodedException(
              getString(R.string.lt_dialog_mem_pg_nameExists) + ": \"" + group.getName() + "\".", -1);
        }
      }
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    TextChangeWatcher changeWatcher = new TextChangeWatcher();
    nameText = contentView.findViewById(R.id.lt_dlg_pg_tvName);
    activeCheckBox = contentView.findViewById(R.id.lt_dlg_pg_cbIsExisable);
    attachFocusTouch((EditText) nameText);
    nameText.setOnFocusChangeListener(this);
    // CheckBoxListener comes from the base class; the name field uses the change watcher added
    // below.
    activeCheckBox.setOnCheckedChangeListener(new CheckBoxListener());
    loadFields();
    // While an exchange is needed and the main screen is not shown, all views are disabled, the
    // lt_dialog_mem subtree is re-enabled and OK is disabled, so the group can be viewed but not
    // saved.
    if (TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown()) {
      AndroidUtils.setViewTreeEnabled(contentView, false);
      AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.lt_dialog_mem), true);
      AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), false);
    }
    nameText.addTextChangedListener(changeWatcher);
    // Cleared after loading and listener setup so loaded values do not count as edits.
    dirty = false;
    nameText.requestFocus();
    return dialog;
  }

  public void setData(ProductGroup productGroup, PosDatabase db,
                      ResourceProvider listener) {
    this.productGroup = productGroup;
    this.database = db;
    this.refreshListener = listener;
  }

  @Override
  protected int getLayoutId() {
    return R.attr.alt_dialog_mem_productgroup;
  }

  @Override
  protected String getTitle() {
    // An id of zero or below means a new group; otherwise the id is appended, for example " [id:
    // 12]".
    return productGroup.getGroupId() <= 0 ? getString(R.string.lt_dialog_mem_pg_newProductGroup)
                                : getString(R.string.lt_dialog_mem_pg_productGroup) + " [id: "
                                  + productGroup.getGroupId() + "]";
  }

  @Override
  protected void onOk() {
    // Keyboard events stop before authorization, whatever its result.
    keyboardManager.removeListener(this);
    // All saving happens in this callback, after the permission check answers.
    AuthCallback authCallback = new AuthCallback() {
      @Override
      public void onResult(boolean authorized) {
        if (authorized) {
          try {
            saveFields();
            checkNameUnique(database, productGroup);
            // Reached only when the name is non-empty and unique among the other groups.
            database.saveProductGroup(productGroup, false);
            if (refreshListener != null) {
              refreshListener.refresh();
            }
            dismiss();
          }
          catch (CodedException ce) {
            AppContext.getDialogs()
                      .showMessage(getActivity(), getString(R.string.lt_dialog_mem_pg_notvalid), ce.getMessage(), new CancelHandler(ProductGroupDialog.this));
            nameText.requestFocus();
          }
          catch (DatabaseException ex) {
            AppContext.getDialogs()
                      .showMessage(getActivity(), getString(R.string.app_err_DatabaseError), ex.getMessage(), new CancelHandler(ProductGroupDialog.this));
          }
        } else {
          TAppAndroPos.getInstance().getPrinterConfig()
              .showAccessDenied(Permission.EditProductGroups, getActivity(), null, new CancelHandler(ProductGroupDialog.this));
        }
      }
    };
    TAppAndroPos.getInstance().getPrinterConfig()
        .authorize(Permission.EditProductGroups, getActivity(), authCallback);
  }
}
