/*
 * Edits the printer control sequences, lines per page and charset kept in the "FiscalPrinter"
 * namespace. onBindDialogView finds eleven text fields, fills them from stored values or built-in
 * defaults, attaches one shared watcher, and clears the dirty flag. onDialogClosed writes all
 * eleven back and commits them only when the dialog closes with OK after an edit.
 */
package pl.com.galnolix.android.andropos.commonui;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import app.report.PrefStore;
import app.report.ReportException;
import app.ui.AppContext;
import app.ui.PrefsNamespace;

import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;

public class TControlParametersData extends DialogPreference {

	private EditText seqNormal;
	private EditText seqCondensed;
	private EditText seqDoubleWidth;
	private EditText seqBold;
	private EditText seqCarriageReturn;
	private EditText seqNextLine;
	private EditText seqNextPage;
	private EditText seqInitPrinter;
	private EditText linesPerPage;
	private EditText seqOpenDrawer;
	private EditText charset;
	
	/**
	 * Set by any text change after binding; reset on every bind, so it reflects only edits made in
	 * the current dialog.
	 */
	private boolean dirty;

	public TControlParametersData(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.lt_control_params);
        setPositiveButtonText(R.string.app_ok);
        setNegativeButtonText(R.string.app_cancel);        
	}

	/**
	 * One instance is shared by all fields; any change in any field marks the dialog dirty.
	 */
	protected class DirtyFlagWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			markDirty();
		}
	}
	
	protected void markDirty() {
		dirty = true;
	}

	/**
	 * readStringOr supplies the default when a key is missing; defaults only appear in the fields
	 * and are not stored unless the user edits something and presses OK.
	 */
	private void fillFields() {
		PrefStore params = AppContext.getInstance().getNamespace("FiscalPrinter");
		
		seqNormal.setText(params.readStringOr("SeqNormal", "1B4700"));
		seqCondensed.setText(params.readStringOr("SeqCondensed", ""));
		seqDoubleWidth.setText(params.readStringOr("SeqDoubleWidth", ""));
		seqBold.setText(params.readStringOr("SeqBold", "1B4701"));
		seqCarriageReturn.setText(params.readStringOr("SeqCarriageReturn", ""));
		seqNextLine.setText(params.readStringOr("SeqNextLine", "0D0A"));
		seqNextPage.setText(params.readStringOr("SeqNextPage", "0A0A0A0A0A0A0A1B6D"));
		seqInitPrinter.setText(params.readStringOr("SeqInitPrinter", ""));
		// The lines-per-page value is kept as a string under "SeqLinesPerPage", the same key
		// onDialogClosed writes.
		linesPerPage.setText(params.readStringOr("SeqLinesPerPage", "1000"));
		seqOpenDrawer.setText(params.readStringOr("SeqOpenDrawer", "1B70004001"));
		
		// The default is the ASCII encoding constant's name.
		charset.setText(params.readStringOr("Charset", StringUtils.Encoding.ASCII.toString()));
	}

	@Override
	public void onBindDialogView(View view) {

		seqNormal = (EditText) view.findViewById(R.id.et_SeqNormal);
		seqCondensed = (EditText) view.findViewById(R.id.et_SeqCondensed);
		seqDoubleWidth = (EditText) view.findViewById(R.id.et_SeqDoubleWidth);
		seqBold = (EditText) view.findViewById(R.id.et_SeqBold);
		seqCarriageReturn = (EditText) view.findViewById(R.id.et_SeqCarriageReturn);
		seqNextLine = (EditText) view.findViewById(R.id.et_SeqNextLine);
		seqNextPage = (EditText) view.findViewById(R.id.et_SeqNextPage);
		seqInitPrinter = (EditText) view.findViewById(R.id.et_SeqInitPrinter);
		linesPerPage = (EditText) view.findViewById(R.id.et_LinesPerPage);
		seqOpenDrawer = (EditText) view.findViewById(R.id.et_SeqOpenDrawer);
		
		charset = (EditText) view.findViewById(R.id.et_Charset);
		
		// Filling happens before the watcher is attached, so loading values does not mark the
		// dialog dirty.
		fillFields();

		DirtyFlagWatcher watcher = new DirtyFlagWatcher();
		seqNormal.addTextChangedListener(watcher);
		seqCondensed.addTextChangedListener(watcher);
		seqDoubleWidth.addTextChangedListener(watcher);
		seqBold.addTextChangedListener(watcher);
		seqCarriageReturn.addTextChangedListener(watcher);
		seqNextLine.addTextChangedListener(watcher);
		seqNextPage.addTextChangedListener(watcher);
		seqInitPrinter.addTextChangedListener(watcher);
		linesPerPage.addTextChangedListener(watcher);
		seqOpenDrawer.addTextChangedListener(watcher);
		
		charset.addTextChangedListener(watcher);

		// Cleared last so the dialog opens clean even if earlier steps changed text.
		dirty = false;
	};

	/**
	 * Writes every field, not only the changed ones. An exception is printed and skips the
	 * remaining writes and the commit.
	 */
	@Override
	protected void onDialogClosed(boolean positive) {
		try {
			// The values are saved only when something was edited and the dialog closed with OK.
			if (positive && dirty) {
				PrefsNamespace params = AppContext.getInstance().getNamespace("FiscalPrinter");
				
				params.putString("SeqNormal", seqNormal.getText().toString());
				params.putString("SeqCondensed", seqCondensed.getText().toString());
				params.putString("SeqDoubleWidth", seqDoubleWidth.getText().toString());
				params.putString("SeqBold", seqBold.getText().toString());
				params.putString("SeqCarriageReturn", seqCarriageReturn.getText().toString());
				params.putString("SeqNextLine", seqNextLine.getText().toString());
				params.putString("SeqNextPage", seqNextPage.getText().toString());
				params.putString("SeqInitPrinter", seqInitPrinter.getText().toString());
				params.putString("SeqLinesPerPage", linesPerPage.getText().toString());
				params.putString("SeqOpenDrawer", seqOpenDrawer.getText().toString());
				
				params.putString("Charset", charset.getText().toString());
				
				params.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
