/*
 * Lets the user view and edit a receipt's fiscal print status and the three printer numbers stored
 * on it. a(Bundle) looks up the views and then calls fillFields to copy the ReceiptRecord into
 * them. applyWindowFlags calls saveFields to check the fields and write them back into that same
 * record, then stores them through the receipt store and calls the listener with null. Validation
 * and database errors are shown as messages, and a() is not reached in either case.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import app.db.DatabaseException;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.data.model.ReceiptRecord;
import app.util.ResultCallback;
import pl.com.galnolix.common.util.NumberUtils;

/**
 * Dialog edycji statusu fiskalizacji paragonu.
 */
public class TDialogMem_ReceiptStatus extends TDialogMem_Base {
	/**
	 * The record is both the source for the fields and the target that saveFields writes into. A
	 * failed check leaves it unchanged, but if the later database update fails, it still holds the
	 * edited values.
	 */
	private final ReceiptRecord receiptStatus;
	/**
	 * Receives onResult(null) only after the store update has returned without an exception.
	 */
	private final ResultCallback listener;

	// Pola
	private EditText receiptNoField = null;
	private EditText printoutNoField = null;
	private EditText reportNoField = null;
	private CheckBox fiscalizedCheckBox = null;
	
	/**
	 * Tworzy i inicjuje okno dialogowe.
	 */
	public TDialogMem_ReceiptStatus(final ReceiptRecord receiptStatus, final ResultCallback listener ) {
		super();
		this.receiptStatus = receiptStatus;
		this.listener = listener;
    }

	/**	Wypełnia kontrolki danymi paragonu. */
	private void fillFields(){

    	// Wypełnij kontrolki
		receiptNoField.setText( String.valueOf(receiptStatus.getPrinterReceiptNo()) );
		// Values are shown through String.valueOf, so a receipt that is not fiscalized, whose
		// numbers were zeroed, shows "0" in each field.
		printoutNoField.setText( String.valueOf(receiptStatus.getPrintoutNo()) );
		reportNoField.setText( String.valueOf(receiptStatus.getPrinterReportNo()) );
		// Only ps1_Fiscalized checks the box. Any other status shows unchecked, and saving then
		// turns it into ps0_NotFiscalized.
		fiscalizedCheckBox.setChecked( receiptStatus.getPrintStatus() == ReceiptRecord.PrintStatus.ps1_Fiscalized );
	}

	/** Sprawdza i zapisuje pola edycyjne */
	private void saveFields() throws ValidationException {
		// Przenieś dane z kontrolek
		final ReceiptRecord.PrintStatus receiptStatusStatus
			 = fiscalizedCheckBox.isChecked()? ReceiptRecord.PrintStatus.ps1_Fiscalized : ReceiptRecord.PrintStatus.ps0_NotFiscalized;
		// The checkbox yields only these two statuses, so the else-if branch runs whenever the box
		// is unchecked.
		if( receiptStatusStatus == ReceiptRecord.PrintStatus.ps1_Fiscalized ){
			// Paragon fiskalny wymaga poprawnych numerów z drukarki fiskalnej
			final int receiptNo = NumberUtils.parseInt( receiptNoField.getText().toString(), -1 );
			final int printoutNo = NumberUtils.parseInt( printoutNoField.getText().toString(), -1 );
			final int reportNo = NumberUtils.parseInt( reportNoField.getText().toString(), -1 );
			// Receipt and printout numbers must be at least 1, while the report number may be 0.
			// For example "12","0","0" is rejected because the printout is 0, but "12","3","0" is
			// accepted.
			if( receiptNo <= 0 || printoutNo <= 0 || reportNo < 0 )
				throw new ValidationException("Numery muszą być wpisane poprawnie. Jako liczby większe od zera. Numer raportu może być zerowy.");
			// Zapisuj dane tymczasowe
			receiptStatus.setPrintStatus(receiptStatusStatus);
			receiptStatus.setPrinterReceiptNo( receiptNo );
			receiptStatus.setPrintoutNo( printoutNo );
			receiptStatus.setPrinterReportNo( reportNo );
		}else if( receiptStatusStatus == ReceiptRecord.PrintStatus.ps0_NotFiscalized ){
			// Wyzeruj parametry drukarki fiskalnej
			receiptStatus.setPrintStatus(receiptStatusStatus);
			// Unchecking the box discards whatever numbers were typed and stores zeros.
			receiptStatus.setPrinterReceiptNo( 0 );
			receiptStatus.setPrintoutNo( 0 );
			receiptStatus.setPrinterReportNo( 0 );
		}
	}

	/**
	 * Procedura wywoływana przy tworzeniu okien.
	 */
	@Override
    public Dialog a( Bundle savedInstanceState) {
    	 final Dialog dialog = super.a(savedInstanceState);

    	 // Zainicjuj widoki
 		receiptNoField = (EditText)contentView.findViewById(R.id.et_printerReceiptNo);
		printoutNoField = (EditText)contentView.findViewById(R.id.et_printoutNo);
		reportNoField = (EditText)contentView.findViewById(R.id.et_printerReportNo);
		fiscalizedCheckBox = (CheckBox)contentView.findViewById(R.id.cb_isFiscalized);
		final View receiptImageBox =  contentView.findViewById(R.id.rcpts_image);
		// The receipt image is visible only in full-screen display mode.
		receiptImageBox.setVisibility( AppServices.getSettings().getDisplay().isFullScreen()? View.VISIBLE : View.GONE );

		// This must come after the lookups above, because fillFields dereferences the fields,
		// which stay null until then.
		fillFields();     // Wypełnij kontrolki

    	return dialog;
    }

	/** Zwraca atrybut z układem okna. */
	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_mem_rcptstatus;
	}

	/** Zwraca tytuł okna. */
	@Override
	protected String registerKeyboardListener() {
		return a(R.string.dlg_receiptStatus_dlgTitle);
	}

    /** Zatwierdzenie okna: zapisuje status paragonu w bazie danych. */
    @Override
    protected void applyWindowFlags(){
		try{
			saveFields();    // Przenieś wpisane dane na obiekt
			// Uaktualnij wpis bazie danych
			final TAppAndroPos app = TAppAndroPos.getInstance();
			// The update passes both the record id and its document id, with the values that
			// saveFields has just written, so it depends on saveFields running first.
			app.getReceiptStore().updatePrintStatus( receiptStatus.getId(), receiptStatus.getDocumentId()
					, receiptStatus.getPrintStatus()
					, receiptStatus.getPrinterReceiptNo()
					, receiptStatus.getPrintoutNo()
					, receiptStatus.getPrinterReportNo()
			);
			listener.onResult(null);
			a();
		}catch( final ValidationException e ){
			// A ValidationException comes from the range check in saveFields before any store
			// call, so the database has not been touched.
			AppServices.getDialogs().showMessage( u()
					,a(R.string.alertUi_error)
					,e.getMessage()
			);
		}catch( final DatabaseException e ){
			AppServices.getDialogs().showMessage( u()
					,a(R.string.app_err_DatabaseError)
					,e.getMessage()
			);
		}
    }
}
