/*
 * Shows one SmsMessage passed in through setData, together with its direction status and its
 * operation and sent dates. The text and the OK button are editable only for an outgoing message
 * that has not been sent. On confirm, applyWindowFlags validates the text length and saves the
 * message through the store. For a new message it also saves the document numbering, then notifies
 * the optional change listener. setData must run before a(Bundle), because both a(Bundle) and
 * registerKeyboardListener read sms.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.data.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.data.model.SmsMessage;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.common.util.NumberUtils;

/**
 * Okno dialogowe prezentujące SmsMessage
 * 
 */
public class TDialogMem_Sms extends TDialogMem_Base {

	// pola okna dialogowego
	private SmsMessage sms= null;
	/**
	 * Store passed in through setData. It is used for saveSms and saveNumbering.
	 */
	private BarcodeFormatStore numbering= null;
	private ChangeListener2 callback= null;
    private EditText messageText= null;
    private TextView statusText= null;
    private TextView dateText= null;
    private TextView sentDateText= null;
    private Button okButton= null;

    public TDialogMem_Sms(){

		super();

    }
    
	
	// metody prywatne klasy
	
	private void showBlurredBackground(){

        messageText.setText( sms.getText() );
        dateText.setText( sms.getOperationDate().format( TAppAndroPos.getInstance().getDateFormat( TAppAndroPos.DateDisplayMode.DateTime ) ) );

        boolean enabled = false;
        switch(sms.getDirection()){

			case PosToHost: {
	            if(sms.isSent()){
		            statusText.setText( R.string.lt_dialog_mem_ss_statusSent);
		            statusText.setTextColor( u().getResources().getColor(R.color.col_green) );
		            sentDateText.setText( sms.getSentDate().format( TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.DateTime)) );
		            enabled=false;
	            } else {
		            statusText.setText( R.string.lt_dialog_mem_ss_statusNotSent );
		            statusText.setTextColor( u().getResources().getColor(R.color.col_red) );
		            sentDateText.setText( "-" );
		            enabled = true;
	            } 
                break;
            }

			case HostToPos: {
	            statusText.setText( R.string.lt_dialog_mem_ss_statusReceived );
	            statusText.setTextColor( u().getResources().getColor(R.color.col_yellow) );
		        sentDateText.setText( "-" );
                break;
            }

			default:
				return;

        }
        messageText.setEnabled(enabled);
        okButton.setEnabled(enabled);
	
	}

	/**
	 * Sprawdza poprawność treści komunikatu.
	 * 
	 * @throws ValidationException
	 */
    private void validateMessage() throws ValidationException {

        String message= messageText.getText().toString();

        // Limits are 1 to 160 characters: "" and a 161-character text are rejected, while a
        // 160-character text passes. Only valid text is stored back into sms.
        if( message.length() == 0 )
	        throw new ValidationException( a(R.string.lt_dialog_mem_ss_maxTextLenIsZero, new Object[]{Integer.valueOf(160)}) );

	    if( message.length() > 160 )
			throw new ValidationException( a(R.string.lt_dialog_mem_ss_maxTextLenLimitedTo, new Object[]{Integer.valueOf(160)}) );

	    sms.setText(message);

	}


    // metody dialogu

    /*
     * Zakładanie utworzonego dialogu Android
     */
    @Override
	public Dialog a(Bundle savedInstanceState){
    	
    	Dialog dialog = super.a(savedInstanceState);
    	
    	SimpleTextWatcher watcher= new SimpleTextWatcher();

        messageText= (EditText) contentView.findViewById( R.id.lt_dlg_ss_tvText );

        statusText= (TextView) contentView.findViewById( R.id.lt_dlg_ss_tvTabStatus );
        dateText= (TextView) contentView.findViewById( R.id.lt_dlg_ss_tvTabDateOperation );
        sentDateText= (TextView) contentView.findViewById( R.id.lt_dlg_ss_tvTabDateSent );

        okButton= (Button) contentView.findViewById( R.id.dlg_mem_btnOk );

        showBlurredBackground();

        // A read-only message gets no soft keyboard when the window opens.
        if( !okButton.isEnabled() ){
            dialog.getWindow().setSoftInputMode(
            		WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
        }

        messageText.addTextChangedListener(watcher);

        // Reset after setup so that only later edits count as changes.
        modified= false;

        return dialog;

    }


    public void setData(SmsMessage sms, BarcodeFormatStore numbering, ChangeListener2 callback) {

        this.sms= sms;
        this.numbering= numbering;
        this.callback= callback;

    }


	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_mem_sms;
	}
	
	@Override
	protected String registerKeyboardListener(){

		// The title adds the message's display number in square brackets after the localized
		// label.
		return a(R.string.lt_dialog_mem_ss_sms )+" ["+ sms.getDisplayNumber()+"]";

    }
	

	/*
	 * Przesłanie zmian do bazy danych
	 */
    @Override
    protected void applyWindowFlags() {

        try {

        	inputHelper.hideKeyboard(this);
            
            // Validation runs after the keyboard is hidden and before any write. A rejected text
            // therefore saves nothing.
            validateMessage();
            
            // zapis danych
            int seqNo= sms.getSequenceNumber();
            numbering.saveSms( sms );
            if( seqNo <= 0 ){
            	try {
                numbering.saveNumbering( BarcodeFormatStore.DocumentType.dtSms, 
                					0, sms.getDocumentNumber() );
                
                } catch (DatabaseException ex) {
                	AppServices.getLogger().log(Level.SEVERE, "Błąd przy zapisie numeracji dokumentów", ex);
                }
            }

            String s= sms.getText();
            if( s.length() > 15 ){
                s= NumberUtils.left( s, 15 ) + "...";
            }

            // The change listener is optional. It is notified only after a successful save, just
            // before a() is called.
            if( null != callback )
                callback.onDataChanged();

            a();

        }catch( ValidationException ex ){

            AppServices.getDialogManager().showError( 
            			u(), 
            			a( R.string.lt_dialog_mem_ss_notvalid ), 
            			ex.getMessage(),
            			new DialogCallback(this) );

            // After a validation error the text field gets focus again and the dialog stays open.
            // A database error only shows the error.
            messageText.requestFocus();

        } catch (DatabaseException ex) {

        	AppServices.getDialogManager().showError( 
	        		u(), 
	        		a( R.string.app_err_DatabaseError ), 
	        		ex.getMessage(),
	        		new DialogCallback(this) );

        }
    }
	
}
