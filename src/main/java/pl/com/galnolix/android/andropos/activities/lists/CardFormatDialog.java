/*
 * Edits one customer card format: a name, a prefix, an expiry-date length, customer-code and
 * other-value lengths, a discount-level flag, a control digit, auto-recognition, and four position
 * spinners that order the variable fields. configure must run before the dialog is created,
 * because getTitle and populateFields read cardFormat. onCreateDialog binds the views, fills the
 * spinners and loads the stored format, then attaches listeners. The listeners keep the position
 * spinners consistent through syncPositionFor and the shared updating flag, and each change
 * rebuilds the preview through readForm(false). onOk validates with readForm(true), rejects a
 * duplicate prefix, writes a clone, then refreshes the callback and dismisses on the main thread.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.catalog.CodedException;
import app.catalog.CustomerCardFormat;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt3.CancelHandler;
import app.report.ReportException;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import device2.DeviceTypeDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

public class CardFormatDialog extends MemDialogBase {
	private CustomerCardFormat cardFormat;
	private PosDatabase cardFormatDao;
	private ResourceProvider callback;

	private EditText nameEdit;
	private EditText prefixEdit;
	private TextView formatView;
	private Spinner expireSpinner;
	private Spinner customerCodeSpinner;
	private Spinner otherValueSpinner;
	private CheckBox discountCheck;
	private CheckBox controlDigitCheck;
	private CheckBox autoRecognizeCheck;

	/**
	 * Four ordered slots for the variable fields; positionFields keeps the last field each slot
	 * held, so PositionSpinnerListener knows what to swap into another slot.
	 */
	private final Spinner[] positionSpinners = new Spinner[4];
	private final FormatField[] positionFields = new FormatField[positionSpinners.length];

	/**
	 * True while code, not the user, changes slot selections, so PositionSpinnerListener only
	 * records the new value and does no swapping.
	 */
	private boolean updating;

	public CardFormatDialog(DialogInterface.OnCancelListener cancelListener) {
		setFullHeight(true);
		cancelListener3 = cancelListener;
		// Slots start as NONE, so a slot's previous field is never null before its first selection
		// event.
		for (int i = 0; i < positionFields.length; i++)
			positionFields[i] = FormatField.NONE;
	}

	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_customercardformat;
	}

	@Override
	protected String getTitle() {
		// An id of zero or less marks a format not yet stored, so the title carries no id.
		if (cardFormat.getId() <= 0)
			return getString(R.string.lt_dialog_mem_ccf_title);
		return getString(R.string.lt_dialog_mem_ccf_title) + " [id: " + cardFormat.getId() + "]";
	}

	public void configure(CustomerCardFormat cardFormat, PosDatabase cardFormatDao, ResourceProvider callback) {
		this.cardFormat = cardFormat;
		this.cardFormatDao = cardFormatDao;
		this.callback = callback;
	}

	@Override
	protected void refreshTitle() {
		// The listeners call refreshTitle after every change, so the preview is rebuilt here as
		// well.
		super.refreshTitle();
		refreshPreview();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		nameEdit = contentView.findViewById(R.id.lt_dlg_ccf_tvFormatName);
		prefixEdit = contentView.findViewById(R.id.lt_dlg_ccf_tvPrefix);
		formatView = contentView.findViewById(R.id.lt_dlg_ccf_tvFormat);
		expireSpinner = contentView.findViewById(R.id.lt_dlg_ccf_spExpireDate);
		customerCodeSpinner = contentView.findViewById(R.id.lt_dlg_ccf_spCustomerCodeLength);
		otherValueSpinner = contentView.findViewById(R.id.lt_dlg_ccf_spOtherValueLength);
		discountCheck = contentView.findViewById(R.id.lt_dlg_ccf_cbHasDiscId);
		controlDigitCheck = contentView.findViewById(R.id.lt_dlg_ccf_cbHasControlDigit);
		autoRecognizeCheck = contentView.findViewById(R.id.lt_dlg_ccf_cbIsAutoRecognize);
		positionSpinners[0] = contentView.findViewById(R.id.lt_dlg_ccf_spPosition1);
		positionSpinners[1] = contentView.findViewById(R.id.lt_dlg_ccf_spPosition2);
		positionSpinners[2] = contentView.findViewById(R.id.lt_dlg_ccf_spPosition3);
		positionSpinners[3] = contentView.findViewById(R.id.lt_dlg_ccf_spPosition4);

		attachFocusTouch(nameEdit);
		attachFocusTouch(prefixEdit);
		nameEdit.setOnFocusChangeListener(this);
		prefixEdit.setOnFocusChangeListener(this);
		nameEdit.setSelectAllOnFocus(true);
		prefixEdit.setSelectAllOnFocus(true);
		fillSpinners();
		populateFields();

		// If the DataExchange section cannot be read, an alert is shown and the mode stays false.
		boolean isPcMarketConnectionMode = false;
		try {
			isPcMarketConnectionMode = "PCMarket".equalsIgnoreCase(
				TAppAndroPos.getInstance().getSection("DataExchange").readString("ConnectionMode"));
		}
		catch (ReportException e) {
			AppContext.getAlertService().showException(getActivity(), getString(R.string.alertUi_error), e.getMessage(), e);
		}

		TAppAndroPos app = TAppAndroPos.getInstance();
		// The whole tree is disabled first, then the lt_dialog_mem subtree is re-enabled and the
		// OK button disabled again, so the order of these calls matters.
		if (!app.isMainShown() && app.isExchangeNeeded() && !isPcMarketConnectionMode) {
			AndroidUtils.setViewTreeEnabled(contentView, false);
			AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.lt_dialog_mem), true);
			AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), false);
		}

		// Listeners are attached only after populateFields, so the initial loading does not go
		// through the swap and sync logic. dirty is then reset because loading counts as no edit.
		MemDialogBase.TextChangeWatcher textChangeWatcher = new MemDialogBase.TextChangeWatcher();
		nameEdit.addTextChangedListener(textChangeWatcher);
		prefixEdit.addTextChangedListener(textChangeWatcher);
		expireSpinner.setOnItemSelectedListener(new FieldSelectionListener(FormatField.EXPIRE_DATE));
		customerCodeSpinner.setOnItemSelectedListener(new FieldSelectionListener(FormatField.CUSTOMER_CODE));
		otherValueSpinner.setOnItemSelectedListener(new FieldSelectionListener(FormatField.OTHER_VALUE));
		discountCheck.setOnCheckedChangeListener(new DiscountCheckListener(FormatField.DISCOUNT_LEVEL));
		controlDigitCheck.setOnCheckedChangeListener(new CheckBoxListener());
		autoRecognizeCheck.setOnCheckedChangeListener(new CheckBoxListener());
		for (int i = 0; i < positionSpinners.length; i++) {
			positionSpinners[i].setOnItemSelectedListener(new PositionSpinnerListener(i));
		}
		dirty = false;
		nameEdit.requestFocus();
		return dialog;
	}

	private void fillSpinners() {
		// The index of an entry in this list maps to a year length of 0, 2, 4 or 6 in
		// selectedExpireLength and expireSpinnerIndex.
		List<CharSequence> yearLengthEntries = new ArrayList<>();
		yearLengthEntries.add(getString(R.string.lt_dialog_mem_ccf_none));
		yearLengthEntries.add("yy");
		yearLengthEntries.add("yymm");
		yearLengthEntries.add("yymmdd");

		// Index 0 is "none" and index i means i characters, so the selected position is the length
		// itself, from 0 to 9.
		List<CharSequence> fieldLengthEntries = new ArrayList<>();
		fieldLengthEntries.add(getString(R.string.lt_dialog_mem_ccf_none));
		for (int i = 1; i <= 9; i++)
			fieldLengthEntries.add(getResources().getQuantityString(R.plurals.lt_dialog_mem_ccf_characters, i, i));

		// Each label goes at its field's code, so in every position spinner the selected index
		// equals FormatField.getCode().
		List<CharSequence> positionEntries = new ArrayList<>(
			Collections.nCopies(FormatField.values().length, ""));
		for (FormatField type : FormatField.values())
			positionEntries.set(type.getCode(), getString(type.getLabelId()));

		bindSpinner(expireSpinner, yearLengthEntries, selectedItemLayout);
		bindSpinner(customerCodeSpinner, fieldLengthEntries, selectedItemLayout);
		bindSpinner(otherValueSpinner, fieldLengthEntries, selectedItemLayout);
		// On the Sunmi portrait device type, the position spinners use a smaller layout for the
		// selected item.
		for (Spinner spinner : positionSpinners)
			bindSpinner(spinner, positionEntries,
				DeviceTypeDetector.DeviceType.SunmiPortrait.equals(AppContext.getSession().getDeviceProfile().getDeviceType())
					? R.layout.su2_spinner_light_selected_item_small
					: selectedItemLayout);
	}

	private void populateFields() {
		nameEdit.setText(cardFormat.getName());
		prefixEdit.setText(cardFormat.getPrefix());
		expireSpinner.setSelection(expireSpinnerIndex(cardFormat));
		customerCodeSpinner.setSelection(clampLength(cardFormat.getCustomerCodeLength()));
		discountCheck.setChecked(cardFormat.getDiscountIdPosition() > 0);
		controlDigitCheck.setChecked(cardFormat.isControlDigit());
		autoRecognizeCheck.setChecked(cardFormat.isAutoRecognize());

		// A new format shows no other value. A stored one derives it from the positions no other
		// field takes, capped at 9 characters.
		PositionRange free = cardFormat.getId() <= 0 ? new PositionRange(0, 0) : computeFreePositions(cardFormat);
		otherValueSpinner.setSelection(clampLength(free.freeCount));

		// The slot order is rebuilt from stored 1-based positions: each enabled field with a
		// position is sorted ascending. For example, discount at 2, customer code at 3 and date at
		// 9 give DISCOUNT, CUSTOMER_CODE, EXPIRE_DATE, NONE.
		List<SlotEntry> visible = new ArrayList<>();
		if (customerCodeSpinner.getSelectedItemPosition() > 0 && cardFormat.getCustomerCodePosition() > 0)
			visible.add(new SlotEntry(FormatField.CUSTOMER_CODE, cardFormat.getCustomerCodePosition()));
		if (expireSpinner.getSelectedItemPosition() > 0 && cardFormat.getDatePosition() > 0)
			visible.add(new SlotEntry(FormatField.EXPIRE_DATE, cardFormat.getDatePosition()));
		if (otherValueSpinner.getSelectedItemPosition() > 0 && free.firstFree > 0)
			visible.add(new SlotEntry(FormatField.OTHER_VALUE, free.firstFree));
		if (discountCheck.isChecked())
			visible.add(new SlotEntry(FormatField.DISCOUNT_LEVEL, cardFormat.getDiscountIdPosition()));

		Collections.sort(visible, new Comparator<SlotEntry>() {
			@Override
			public int compare(SlotEntry a, SlotEntry b) {
				return a.position - b.position;
			}
		});
		for (int i = 0; i < positionSpinners.length; i++)
			setPositionField(i, i < visible.size() ? visible.get(i).field : FormatField.NONE);

		// This gives any enabled field still missing a slot its own slot (for example a length
		// with a stored position of 0), and clears disabled fields.
		syncPositionFor(FormatField.EXPIRE_DATE, isFieldEnabled(FormatField.EXPIRE_DATE));
		syncPositionFor(FormatField.CUSTOMER_CODE, isFieldEnabled(FormatField.CUSTOMER_CODE));
		syncPositionFor(FormatField.OTHER_VALUE, isFieldEnabled(FormatField.OTHER_VALUE));
		syncPositionFor(FormatField.DISCOUNT_LEVEL, isFieldEnabled(FormatField.DISCOUNT_LEVEL));
		refreshPreview();
	}

	private void bindSpinner(Spinner spinner, List<CharSequence> entries, int selectedItemLayout) {
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), selectedItemLayout, entries);
		adapter.setDropDownViewResource(getDefaultId());
		spinner.setAdapter(adapter);
		focusSpinner(spinner);
	}

	private void setPositionField(int index, FormatField field) {
		// setSelection is called only when the index really changes, which avoids a needless
		// selection event.
		if (positionSpinners[index].getSelectedItemPosition() != field.getCode())
			positionSpinners[index].setSelection(field.getCode());
		positionFields[index] = field;
	}

	private boolean isFieldEnabled(FormatField field) {
		switch (field) {
			case EXPIRE_DATE:
				return expireSpinner.getSelectedItemPosition() > 0;
			case CUSTOMER_CODE:
				return customerCodeSpinner.getSelectedItemPosition() > 0;
			case OTHER_VALUE:
				return otherValueSpinner.getSelectedItemPosition() > 0;
			case DISCOUNT_LEVEL:
				return discountCheck.isChecked();
		}
		return false;
	}

	/**
	 * Year lengths other than 2, 4 or 6 fall back to index 0 ("none").
	 */
	private int expireSpinnerIndex(CustomerCardFormat cardFormat) {
		if (!cardFormat.isExpireDate())
			return 0;
		switch (cardFormat.getYearLength()) {
			case 2:
				return 1;
			case 4:
				return 2;
			case 6:
				return 3;
		}
		return 0;
	}

	// Finds the first code position and the number of positions not taken by any other field.
	private PositionRange computeFreePositions(CustomerCardFormat cardFormat) {
		// Example: code length 12, prefix at 1 with length 2, customer code at 3 with length 5,
		// and a control digit mark indices 0–1, 2–6 and 11. That leaves 7–10 free, so firstFree is
		// 8 and freeCount is 4.
		int length = Math.max(0, cardFormat.getCodeLength());
		boolean[] used = new boolean[length];
		markRange(used, cardFormat.getPrefixPosition(), cardFormat.getPrefixLength());
		if (cardFormat.isExpireDate())
			markRange(used, cardFormat.getDatePosition(), cardFormat.getYearLength());
		markRange(used, cardFormat.getCustomerCodePosition(), cardFormat.getCustomerCodeLength());
		// The discount level takes exactly one character when its position is set.
		markRange(used, cardFormat.getDiscountIdPosition(), cardFormat.getDiscountIdPosition() > 0 ? 1 : 0);
		if (cardFormat.isControlDigit() && length > 0)
			used[length - 1] = true;

		int firstFree = 0;
		int freeCount = 0;
		for (int i = 0; i < length; i++) {
			if (used[i])
				continue;
			if (firstFree == 0)
				firstFree = i + 1;
			freeCount++;
		}
		return new PositionRange(firstFree, freeCount);
	}

	/**
	 * Positions are 1-based and converted to 0-based indices. The end is clipped to the array, so
	 * a range past the code length is cut short instead of throwing. A start or length of zero or
	 * less marks nothing.
	 */
	private void markRange(boolean[] used, int startPosition, int length) {
		if (startPosition <= 0 || length <= 0)
			return;
		int from = Math.max(0, startPosition - 1);
		int to = Math.min(used.length, from + length);
		for (int i = from; i < to; i++)
			used[i] = true;
	}

	/**
	 * Keeps a stored length inside the 0–9 index range of the length spinners.
	 */
	private int clampLength(int value) {
		return Math.max(0, Math.min(9, value));
	}

	/**
	 * Disabling removes the field from every slot showing it. Enabling does nothing if a slot
	 * already shows it. Otherwise it takes the first NONE slot, or failing that the first slot
	 * whose field is disabled. updating stays set across all of this so PositionSpinnerListener
	 * does not swap.
	 */
	private void syncPositionFor(FormatField field, boolean enabled) {
		updating = true;
		try {
			if (!enabled) {
				for (int i = 0; i < positionSpinners.length; i++) {
					if (positionSpinners[i].getSelectedItemPosition() == field.getCode())
						setPositionField(i, FormatField.NONE);
				}
				return;
			}
			if (indexOfPosition(field) >= 0)
				return;

			int noneIndex = indexOfPosition(FormatField.NONE);
			if (noneIndex < 0) {
				for (int i = 0; i < positionSpinners.length; i++) {
					if (!isFieldEnabled(FormatField.fromCode(positionSpinners[i].getSelectedItemPosition()))) {
						noneIndex = i;
						break;
					}
				}
			}
			if (noneIndex >= 0)
				setPositionField(noneIndex, field);
		}
		finally {
			updating = false;
		}
	}

	private int indexOfPosition(FormatField field) {
		for (int i = 0; i < positionSpinners.length; i++) {
			if (positionSpinners[i].getSelectedItemPosition() == field.getCode())
				return i;
		}
		return -1;
	}

	/**
	 * formatView is null until onCreateDialog binds it. The read is non-strict, and a thrown
	 * CodedException leaves the previous preview text as it was.
	 */
	private void refreshPreview() {
		if (formatView == null)
			return;
		try {
			formatView.setText(readForm(false).format);
		}
		catch (CodedException ignore) {
		}
	}

	@Override
	protected void onOk() {
		// Saving is done on a worker thread
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			new Thread(this::onOk).start();
			return;
		}
		try {
			FormatSettings form = readForm(true);
			// Only a NO answer aborts here; any other result goes on to save.
			if (AppContext.getAlertService().askYesNoCancel(getActivity(),
				getString(R.string.lt_dialog_mem_ccf_saveConfirmTitle),
				getString(R.string.lt_dialog_mem_ccf_saveConfirmMsg, form.format), false)
				== AlertService.DialogResult.NO)
				return;

			try {
				// A prefix already used by a format with a different id is rejected, but the
				// format being edited may keep its own prefix. A database error during this lookup
				// is ignored and the save goes ahead.
				CustomerCardFormat duplicate = cardFormatDao.getCardFormats(true, true, false).findByPrefix(form.prefix);
				if (duplicate != null && duplicate.getId() != cardFormat.getId()) {
					Exception ex = new CodedException(getString(R.string.lt_dialog_mem_ccf_cardFormatExists));
					AppContext.getAlertService().showErrorCancellable(getActivity(), getString(R.string.lt_dialog_mem_ccf_notValid),
						ex.getMessage(), new CancelHandler(this));
					return;
				}
			}
			catch (DatabaseException ignored) {
			}

			// The clone is edited, and cardFormat is replaced only after countByCategory returns.
			// If it throws, the dialog keeps the original object.
			CustomerCardFormat updated = cardFormat.clone();
			copyToFormat(updated, form);
			cardFormatDao.countByCategory(updated, false);
			cardFormat = updated;
			AndroidUtils.runOnMainThread(this::finishWithCallback);
			keyboardManager.removeListener(this);
		}
		catch (CodedException e) {
			AppContext.getAlertService().showErrorCancellable(getActivity(), getString(R.string.lt_dialog_mem_ccf_notValid),
				e.getMessage(), new CancelHandler(this));
		}
		catch (DatabaseException e) {
			AppContext.getAlertService().showErrorCancellable(getActivity(), getString(R.string.app_err_DatabaseError),
				e.getMessage(), new CancelHandler(this));
		}
		catch (Throwable e) {
			AppContext.getAppLogger().logWithCause(Level.SEVERE, "Błąd podczas zapisu formatu karty", e);
		}
	}

	private void finishWithCallback() {
		if (callback != null)
			callback.refresh();
		dismiss();
	}

	/**
	 * A strict read checks the name, the prefix (up to six digits or uppercase letters) and the
	 * slots. The format is then built by walking the slots with 1-based positions that start after
	 * the prefix. Example: prefix "12", slots CUSTOMER_CODE(4), EXPIRE_DATE(yymm), NONE,
	 * DISCOUNT_LEVEL and a control digit give "12kkkkyymmrx", with positions 3, 7 and 11 and a
	 * code length of 12.
	 */
	private FormatSettings readForm(boolean strictValidation) throws CodedException {
		FormatSettings form = new FormatSettings();
		form.name = nameEdit.getText().toString().trim();
		// The prefix is upper-cased before it is validated, so lowercase letters typed by the user
		// pass the pattern.
		form.prefix = prefixEdit.getText().toString().trim().toUpperCase();
		form.yearLength = selectedExpireLength();
		form.customerCodeLength = customerCodeSpinner.getSelectedItemPosition();
		form.otherValueLength = otherValueSpinner.getSelectedItemPosition();
		form.hasDiscountId = discountCheck.isChecked();
		form.hasControlDigit = controlDigitCheck.isChecked();
		form.autoRecognize = autoRecognizeCheck.isChecked();
		for (int i = 0; i < positionSpinners.length; i++)
			form.positions[i] = FormatField.fromCode(positionSpinners[i].getSelectedItemPosition());

		if (strictValidation) {
			if (form.name.isEmpty())
				throw new CodedException(getString(R.string.lt_dialog_mem_ccf_nameIsEmpty), 1);
			if (form.prefix.length() > 6 || !form.prefix.matches("[0-9A-Z]*"))
				throw new CodedException(getString(R.string.lt_dialog_mem_ccf_prefixNotValid), 1);
			validatePositions(form);
		}

		StringBuilder format = new StringBuilder(form.prefix);
		int position = form.prefix.length() + 1;
		for (FormatField field : form.positions) {
			switch (field) {
				case NONE:
					break;
				case CUSTOMER_CODE:
					if (form.customerCodeLength > 0) {
						// Only the first occurrence sets a position, because a non-strict read for
						// the preview may see the same field in two slots.
						if (form.customerCodePosition == 0)
							form.customerCodePosition = position;
						appendRepeated(format, 'k', form.customerCodeLength);
						position += form.customerCodeLength;
					}
					break;
				case EXPIRE_DATE:
					if (form.yearLength > 0) {
						if (form.datePosition == 0)
							form.datePosition = position;
						format.append(expireDatePattern(form.yearLength));
						position += form.yearLength;
					}
					break;
				case OTHER_VALUE:
					// The other value gets no stored position; computeFreePositions rebuilds it
					// from the gaps when the format is loaded again.
					if (form.otherValueLength > 0) {
						appendRepeated(format, '?', form.otherValueLength);
						position += form.otherValueLength;
					}
					break;
				case DISCOUNT_LEVEL:
					if (form.hasDiscountId) {
						if (form.discountIdPosition == 0)
							form.discountIdPosition = position;
						format.append('r');
						position++;
					}
					break;
			}
		}
		// The control digit always comes last and is not counted in the field positions.
		if (form.hasControlDigit)
			format.append('x');
		form.format = format.toString();
		form.codeLength = form.format.length();
		// The preview skips the length checks, so an empty or overlong format still shows.
		if (!strictValidation)
			return form;

		if (form.codeLength == 0)
			throw new CodedException(getString(R.string.lt_dialog_mem_ccf_emptyFormat), 1);
		if (form.codeLength > 32)
			throw new CodedException(getString(R.string.lt_dialog_mem_ccf_codeTooLong, 32), 1);
		return form;
	}

	/**
	 * Each enabled field must sit in exactly one slot, and each disabled field in none; NONE may
	 * repeat. Example: a customer code length of 5 with no slot choosing it counts 0 against an
	 * expected 1, which throws.
	 */
	private void validatePositions(FormatSettings form) throws CodedException {
		EnumMap<FormatField, Integer> counts = new EnumMap<>(FormatField.class);
		for (FormatField type : FormatField.values())
			counts.put(type, 0);
		for (FormatField type : form.positions)
			counts.put(type, counts.get(type) + 1);

		EnumSet<FormatField> required = EnumSet.noneOf(FormatField.class);
		if (form.customerCodeLength > 0)
			required.add(FormatField.CUSTOMER_CODE);
		if (form.yearLength > 0)
			required.add(FormatField.EXPIRE_DATE);
		if (form.otherValueLength > 0)
			required.add(FormatField.OTHER_VALUE);
		if (form.hasDiscountId)
			required.add(FormatField.DISCOUNT_LEVEL);

		for (FormatField type : FormatField.values()) {
			if (type == FormatField.NONE)
				continue;
			int expected = required.contains(type) ? 1 : 0;
			if (counts.get(type) != expected)
				throw new CodedException(getString(R.string.lt_dialog_mem_ccf_positionsNotValid), 1);
		}
	}

	private int selectedExpireLength() {
		switch (expireSpinner.getSelectedItemPosition()) {
			case 1:
				return 2;
			case 2:
				return 4;
			case 3:
				return 6;
		}
		return 0;
	}

	private String expireDatePattern(int yearLength) {
		switch (yearLength) {
			case 2:
				return "yy";
			case 4:
				return "yymm";
			case 6:
				return "yymmdd";
		}
		return "";
	}

	/**
	 * Lengths are stored only for fields that got a position. A non-empty prefix always starts at
	 * position 1, and the month flag is set only for the yymm date.
	 */
	private void copyToFormat(CustomerCardFormat target, FormatSettings form) {
		target.setName(form.name);
		target.setCodeLength(form.codeLength);
		target.setPrefix(form.prefix);
		target.setPrefixLength(form.prefix.length());
		target.setPrefixPosition(form.prefix.isEmpty() ? 0 : 1);
		target.setExpireDate(form.datePosition > 0);
		target.setYearLength(form.datePosition > 0 ? form.yearLength : 0);
		target.setDatePosition(form.datePosition);
		target.setMonth(form.datePosition > 0 && form.yearLength == 4);
		target.setCustomerCodeLength(form.customerCodePosition > 0 ? form.customerCodeLength : 0);
		target.setCustomerCodePosition(form.customerCodePosition);
		target.setDiscountIdPosition(form.discountIdPosition);
		target.setControlDigit(form.hasControlDigit);
		target.setAutoRecognize(form.autoRecognize);
	}

	private void appendRepeated(StringBuilder format, char c, int count) {
		for (int i = 0; i < count; i++)
			format.append(c);
	}

	/**
	 * The code equals the item index in the position spinners. fromCode maps any unknown index to
	 * NONE.
	 */
	private enum FormatField {
		NONE(0, R.string.lt_dialog_mem_ccf_position_none),
		CUSTOMER_CODE(1, R.string.lt_dialog_mem_ccf_position_customercode),
		EXPIRE_DATE(2, R.string.lt_dialog_mem_ccf_position_expiredate),
		OTHER_VALUE(3, R.string.lt_dialog_mem_ccf_position_othervalue),
		DISCOUNT_LEVEL(4, R.string.lt_dialog_mem_ccf_position_discountlevel);

		private final int code;
		private final int labelId;

		FormatField(int code, int labelId) {
			this.code = code;
			this.labelId = labelId;
		}

		private int getCode() {
			return code;
		}

		private static FormatField fromCode(int code) {
			for (FormatField type : values()) {
				if (type.code == code)
					return type;
			}
			return NONE;
		}

		private int getLabelId() {
			return labelId;
		}
	}

	/**
	 * The first callback is swallowed, so the selection already set while loading does not resync
	 * the slots. Later ones add or remove this field's slot and refresh the preview.
	 */
	private class FieldSelectionListener implements AdapterView.OnItemSelectedListener {
		private final FormatField field;
		private boolean initialized;

		private FieldSelectionListener(FormatField field) {
			this.field = field;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (!initialized) {
				initialized = true;
				return;
			}
			syncPositionFor(field, isFieldEnabled(field));
			refreshTitle();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * The slot is updated before the base listener runs.
	 */
	private class DiscountCheckListener extends MemDialogBase.CheckBoxListener {
		private final FormatField field;

		private DiscountCheckListener(FormatField field) {
			this.field = field;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			syncPositionFor(field, isChecked);
			super.onCheckedChanged(buttonView, isChecked);
		}
	}

	/**
	 * When the user picks a field already shown in another slot, the two swap: that other slot
	 * receives this slot's previous field. Example: with slots [CUSTOMER_CODE, EXPIRE_DATE],
	 * choosing EXPIRE_DATE in slot 0 moves CUSTOMER_CODE to slot 1. updating is set around that
	 * change so its own event is only recorded.
	 */
	private class PositionSpinnerListener implements AdapterView.OnItemSelectedListener {
		private final int index;
		private boolean initialized;

		private PositionSpinnerListener(int position) {
			this.index = position;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			FormatField selected = FormatField.fromCode(position);
			if (!initialized) {
				initialized = true;
				positionFields[index] = selected;
				return;
			}
			if (updating) {
				positionFields[index] = selected;
				return;
			}

			FormatField previous = positionFields[index];
			if (selected != FormatField.NONE) {
				for (int i = 0; i < positionSpinners.length; i++) {
					if (i == index || positionSpinners[i].getSelectedItemPosition() != selected.getCode())
						continue;
					updating = true;
					try {
						setPositionField(i, previous);
					}
					finally {
						updating = false;
					}
					break;
				}
			}
			positionFields[index] = selected;
			refreshTitle();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Holds the form's values as read. Lengths come straight from the spinners, and the positions
	 * are 1-based, where 0 means the field was not placed.
	 */
	private static class FormatSettings {
		private String name;
		private String prefix;
		private int yearLength;
		private int customerCodeLength;
		private int otherValueLength;
		private boolean hasDiscountId;
		private boolean hasControlDigit;
		private boolean autoRecognize;
		private final FormatField[] positions = new FormatField[4];
		private int codeLength;
		private int datePosition;
		private int customerCodePosition;
		private int discountIdPosition;
		private String format;
	}

	private static class SlotEntry {
		private final FormatField field;
		private final int position;

		private SlotEntry(FormatField field, int position) {
			this.field = field;
			this.position = position;
		}
	}

	/**
	 * firstFree is 1-based, and 0 means no free position.
	 */
	private static class PositionRange {
		private final int firstFree;
		private final int freeCount;

		private PositionRange(int firstFree, int freeCount) {
			this.firstFree = firstFree;
			this.freeCount = freeCount;
		}
	}
}
