/*
 * Edits one phrase in a dialog. setData supplies the phrase, the store and the change listener.
 * createDialog builds a text field and a two-entry type spinner, fills them from the phrase and
 * restricts editing by application state and phrase type. On confirm the text and type are copied
 * back, and the text is checked to be non-empty and at most 255 characters. The phrase is then
 * saved and the listener notified, while any error is shown and leaves the dialog open. setData
 * must run before createDialog.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.data.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.data.model.DialogPhrase;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.android.ui.ViewUtils;

public class TDialogMem_Phrase extends TDialogMem_Base
{
    private DialogPhrase phrase = null;
    private BarcodeFormatStore database = null;
    private ChangeListener2 refreshable = null;

    private TextView textField = null;
    private Spinner typeSpinner = null;


    /**
     * Konstruktor.
     *
     * @param cancelListener słuchacz naciśnięcia przycisku Anuluj.
     */
    public TDialogMem_Phrase(DialogInterface.OnCancelListener cancelListener)
    {
        super();
        this.cancelListener2 = cancelListener;
    }


    /**
     * Walidacja edytowanej frazy.
     *
     * @param database baza danych
     * @param phrase fraza do edycji
     *
     * @throws ValidationException - wyjątek ze zwalidowanymi wynikami
     */
    private void validate(BarcodeFormatStore database, DialogPhrase phrase)
            throws ValidationException
    {
        // Czy jest to tekst?
        if( phrase.getText().isEmpty() )
            throw new ValidationException( getString(R.string.lt_dialog_mem_hl_valEmptyPhrase), -1 );

        // Czy tekst ma prawidłową długość?
        if( phrase.getText().length() > 255 )
            throw new ValidationException( getString(R.string.lt_dialog_mem_hl_valTooLong), -1 );
    }


    /**
     * Wyświetl dane w oknie dialogowym.
     */
    private void showBlurredBackground()
    {
        // Treść frazy
        textField.setText( phrase.getText() );

        // Rodzaj frazy
        int index = 0;

        // Position 1 stands for pWZPhrase and 0 for everything else, including a missing type,
        // matching the order of typeNames in createDialog. A phrase of another type, such as
        // pCommon, is therefore shown as the first entry.
        if (phrase != null && phrase.getType() != null)
            switch( phrase.getType() )
            {
                case pWZPhrase: index = 1; break;

                case pGastroComment:
                default: index = 0;
            }

        typeSpinner.setSelection( index );
    }


    /**
     * Zbierz dane wprowadzone w oknie dialogowym.
     */
    private void collectFields()
    {
        // Text is copied without trimming, so text made only of spaces passes the empty check in
        // validate.
        final String text = textField.getText().toString();
        phrase.setText( text );

        DialogPhrase.PhraseType type = DialogPhrase.PhraseType.pCommon;

        // Position 0 maps to pGastroComment and 1 to pWZPhrase. Any other position, such as -1
        // when nothing is selected, keeps pCommon.
        switch( typeSpinner.getSelectedItemPosition() )
        {
            case 0: type = DialogPhrase.PhraseType.pGastroComment; break;

            case 1: type = DialogPhrase.PhraseType.pWZPhrase; break;

            default: break;
        }

        phrase.setType(type);
    }


    /**
     * Utwórz okno dialogowe.
     *
     * @param savedInstanceState poprzedni stan
     */
    @SuppressWarnings("ConstantConditions")
    @Override
	public Dialog createDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.createDialog(savedInstanceState);

        // Komponenty
        TextChangeListener textChangeWatcher = new TextChangeListener();

        textField = contentView.findViewById(R.id.lt_dlg_hl_tvText);
        typeSpinner = contentView.findViewById(R.id.lt_dlg_hl_spType);

        // Rejestruj podstawowe
        registerEditText( (EditText) textField );
        textField.setOnFocusChangeListener(this);

        // Adaptery
        final int layout = TAppAndroPos.getInstance().getDeviceInfo().isTablet() ? android.R.layout.simple_spinner_dropdown_item : R.layout.su1_spinner_light_selected_item_simple;

        // The order of these entries fixes the position mapping used by showBlurredBackground and
        // collectFields.
        ArrayList<String> typeNames = new ArrayList<>();

        typeNames.add( getString( DialogPhrase.PhraseType.pGastroComment.getLabel() ) );
        typeNames.add( getString( DialogPhrase.PhraseType.pWZPhrase.getLabel() ) );

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getHostActivity(), layout, typeNames);
        // The closed spinner uses the tablet or light layout chosen above, while the drop-down
        // list uses the base drop-down layout.
        typeAdapter.setDropDownViewResource( getDropDownLayout() );

        typeSpinner.setAdapter(typeAdapter);

        // Wyświetl dane edytowanej frazy
        showBlurredBackground();

        // Ograniczenie edycji zależnie od stanu aplikacji i rodzaju frazy
        TAppAndroPos app = TAppAndroPos.getInstance();
        // When the application is editable and not blocked, a phrase that is not a gastro comment
        // becomes view-only with OK disabled, and a gastro comment stays editable except for its
        // type. When the application is blocked or not editable, no control is disabled here.
        if( app.isEditable() && !app.isBlocked() )
        {
            if( phrase.getType() != DialogPhrase.PhraseType.pGastroComment )
            {
                ViewUtils.setEnabled(contentView, false);
                ViewUtils.setEnabled(contentView.findViewById(R.id.lt_dialog_mem) , true);
                ViewUtils.setEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), false);
            }
            else
                ViewUtils.setEnabled(typeSpinner,false);
        }

        // Rejestr słuchaczy
        textField.addTextChangedListener(textChangeWatcher);
        // Listeners are attached after the fields are filled and modified is then cleared, so the
        // dialog opens unchanged.
        typeSpinner.setOnItemSelectedListener(new SpinnerListener());

        // Ustaw wszystkie zmiany jako zaakceptowane
        modified = false;

        textField.requestFocus();

        // On SunmiPortrait and Pax devices the window pans instead of resizing when the soft
        // keyboard opens.
        if (TAppAndroPos.getServices().getDeviceInfo().getModel().
                isOneOf(DeviceInfo.DeviceModel.SunmiPortrait, DeviceInfo.DeviceModel.Pax))
            dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return dialog;
    }


    /**
     * Przekaż dane do okna dialogowego.
     *
     * @param data fraza
     * @param database baza danych
     * @param refreshable referencja do osłuchacza operacji
     */
    public void setData(DialogPhrase data,
                        BarcodeFormatStore database,
                        ChangeListener2 refreshable)
    {
        this.phrase = data;
        this.database = database;
        this.refreshable = refreshable;
    }


    @Override
    protected int isPaymentTerminal()
    {
        return R.attr.alt_dialog_mem_phrase;
    }


    /**
     * Tytuł okna dialogowego.
     *
     * @return tytuł okna
     */
    @Override
    protected String registerKeyboardListener()
    {
        // An id of zero or below gets the new-phrase title. Otherwise the id is appended, as in
        // [id: 12].
        if( phrase.getId() <= 0 )
            return getString(R.string.lt_dialog_mem_hl_newPhrase);
        else
            return getString(R.string.lt_dialog_mem_hl_phrase) + " [id: " + phrase.getId() + "]";
    }


    /**
     * Zatwierdzenie zmian.
     */
    @Override
    protected void applyWindowFlags()
    {
        dialogRegistry.unregister(this);

        // Fields are collected before validation because validate reads the phrase object, not the
        // controls. After a validation error the phrase already holds the typed text and type.
        try {
            collectFields();
            validate(database, phrase);
            database.savePhrase(phrase, false);

            if( refreshable != null )
                refreshable.onChanged();

            closeDialog();
        } catch (ValidationException validationException) {
            // Errors keep the dialog open, and a validation error also returns focus to the text
            // field.
            AppServices.getDialogs().showError(getHostActivity(),
                    getString(R.string.alertUi_error),
                    validationException.getMessage(),
                    new DialogCallback(TDialogMem_Phrase.this));

            textField.requestFocus();
        } catch (DatabaseException databaseException) {
            AppServices.getDialogs().showError(getHostActivity(),
                    getString(R.string.app_err_DatabaseError),
                    databaseException.getMessage(),
                    new DialogCallback(TDialogMem_Phrase.this));
        }
    }
}
