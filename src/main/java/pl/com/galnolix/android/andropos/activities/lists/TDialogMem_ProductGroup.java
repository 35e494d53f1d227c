/*
 * Edits one product group (an Assortment) in a dialog. setEditedData supplies the group, the store
 * and an optional change listener, and it must be called before a(Bundle) builds the dialog,
 * because a(Bundle) and the title method read productGroupRef directly. a(Bundle) fills the name
 * field and the excise checkbox from the group, then clears modified. On confirmation
 * applyWindowFlags runs the EditProductGroups action. If that succeeds, the fields are copied into
 * the group, the name is checked against every stored group, the group is saved and the listener
 * is notified; a validation or database failure is shown as a message instead.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import pl.com.galnolix.android.actions.ActionCallback;
import pl.com.galnolix.android.actions.ScreenType;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.android.data.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.data.model.Assortment;

public class TDialogMem_ProductGroup extends TDialogMem_Base {

	private Assortment productGroupRef = null;

	private pl.com.galnolix.android.data.BarcodeFormatStore productGroupRepository = null;

	private ChangeListener2 dataChangedListener = null;

	private TextView nameView = null;

	private CheckBox isExisableCheckBox = null;

	public TDialogMem_ProductGroup(
			DialogInterface.OnCancelListener cancelListener) {
		super();
		cancelListener2 = cancelListener;
	}

	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_mem_productgroup;
	}

	/**
	 * Reads all product groups from the store and throws if another group has exactly the same
	 * name. The group's own id is skipped, so keeping an unchanged name passes. Example: renaming
	 * id 5 to "Bread" while id 7 is already "Bread" throws, and a new group with id 0 is compared
	 * against every stored one.
	 */
	private void validateUniqueName(
			pl.com.galnolix.android.data.BarcodeFormatStore repository,
			Assortment assortment) throws DatabaseException,
			pl.com.galnolix.android.data.model.ValidationException {
		// Sprawdzenie unikalnosci nazwy
		for (Assortment pg : repository.getAssortmentData(
				false, false, true, false, false)
				.getProductGroups()) {
			if ((pg.getId() != assortment
					.getId())
					&& (pg.getName()
							.equals(assortment.getName()))) {
				throw new pl.com.galnolix.android.data.model.ValidationException(
						this.a(R.string.lt_dialog_mem_pg_nameExists)
								+ ": \""
								+ pg.getName() + "\".", -1);
			}
		}
	}

	@Override
	protected String registerKeyboardListener() {
		// Ids of zero or below mark a group that has not been saved yet; id 12 gives the product
		// group title followed by " [id: 12]".
		if (productGroupRef.getId() <= 0) {
			return a(R.string.lt_dialog_mem_pg_newProductGroup);
		} else {
			return a(R.string.lt_dialog_mem_pg_productGroup)
					+ " [id: " + productGroupRef.getId() + "]";
		}
	}

	private void showBlurredBackground() {
		nameView.setText(this.productGroupRef.getName());
		isExisableCheckBox.setChecked(this.productGroupRef.isExcisable());
	}

	private void readViews()
			throws pl.com.galnolix.android.data.model.ValidationException {
		String name = nameView.getText().toString();
		// Only a length of zero is rejected; the text is not trimmed, so a name made of spaces
		// passes this check.
		if (name.length() == 0) {
			throw new pl.com.galnolix.android.data.model.ValidationException(
					a(R.string.lt_dialog_mem_pg_nameIsEmpty));
		}
		productGroupRef.setName(name);
		productGroupRef.setExcisable(isExisableCheckBox.isChecked());
	}

	@Override
	protected void applyWindowFlags() {
		dialogRegistry.unregister(this);

		ActionCallback callback = new ActionCallback() {
			@Override
			public void actionPerformed(boolean control) {
				// Only the true branch validates and saves; the false branch hands
				// EditProductGroups to runActionWithDialog and leaves the group unsaved.
				if (control) {
					try {
						// Walidacja wsztstkich pol
						readViews();
						validateUniqueName(
								productGroupRepository,
								productGroupRef);

						productGroupRepository.saveProductGroup(
								productGroupRef, false);

						// The listener is optional and stays null unless setEditedData was given
						// one.
						if (dataChangedListener != null) {
							dataChangedListener.onDataChanged();
						}

						// This will dismiss the dialog
						TDialogMem_ProductGroup.this.a();
					} catch (pl.com.galnolix.android.data.model.ValidationException e) {
						AppServices
								.getDialogService()
								.showMessage(
										u(),
										TDialogMem_ProductGroup.this.a(R.string.lt_dialog_mem_pg_notvalid),
										e.getMessage(),
										new DialogCallback(TDialogMem_ProductGroup.this));
						// Focus goes back to the name field, the only text input, so the rejected
						// value can be corrected.
						nameView.requestFocus();
					} catch (DatabaseException e) {
						AppServices
								.getDialogService()
								.showMessage(
										u(),
										TDialogMem_ProductGroup.this.a(R.string.app_err_DatabaseError),
										e.getMessage(),
										new DialogCallback(TDialogMem_ProductGroup.this));
					}
				} else {
					TAppAndroPos.getInstance().getActionManager()
							.runActionWithDialog(ScreenType.EditProductGroups, u(), null,
									new DialogCallback(TDialogMem_ProductGroup.this));
				}
			}
		};

		TAppAndroPos.getInstance().getActionManager()
				.runAction(ScreenType.EditProductGroups, u(), callback);
	}

	/**
	 * Przygotuj dialog i callbacki
	 */
	@Override
	public Dialog a(Bundle savedInstanceState) {

		Dialog dialog = super.a(savedInstanceState);

		TextChangeListener textChangeListener = new TextChangeListener();

		nameView = (TextView) contentView
				.findViewById(R.id.lt_dlg_pg_tvName);
		isExisableCheckBox = (CheckBox) contentView
				.findViewById(R.id.lt_dlg_pg_cbIsExisable);

		// rejestruj do gestora dialogów
		registerEditText((EditText) nameView);

		// ustaw listener zdarzen dla pol tekstowych
		nameView.setOnFocusChangeListener(this);
		// This listener is attached before showBlurredBackground, so loading the stored flag may
		// already fire it; the reset of modified further down undoes that.
		isExisableCheckBox.setOnCheckedChangeListener(new CheckBoxListener());

		this.showBlurredBackground();

		// Restricted editing that has not been lifted leaves the dialog read-only, apart from the
		// lt_dialog_mem area.
		if (TAppAndroPos.getInstance().isEditingRestricted()
				&& !TAppAndroPos.getInstance().isRestrictionLifted()) {
			// zablokuj wszystkie widoki, odblokuj obszar lt_dialog_mem
			// i zablokuj przycisk OK
			ViewUtils.setEnabled(contentView, false);

			ViewUtils.setEnabled(
					contentView.findViewById(R.id.lt_dialog_mem), true);
			// This runs after the area is re-enabled, so the button still ends up disabled if it
			// lies inside that area.
			ViewUtils.setEnabled(contentView.findViewById(R.id.dlg_mem_btnOk),
					false);
		}

		// Attached after the field has been filled, so loading the stored name does not count as
		// an edit.
		nameView.addTextChangedListener(textChangeListener);

		// reset flagi modified
		modified = false;
		nameView.requestFocus();
		return dialog;
	}

	public void setEditedData(Assortment productGroupRef,
			BarcodeFormatStore productGroupRepository,
			ChangeListener2 dataChangedListener) {
		this.productGroupRef = productGroupRef;
		this.productGroupRepository = productGroupRepository;
		this.dataChangedListener = dataChangedListener;
	}
}
