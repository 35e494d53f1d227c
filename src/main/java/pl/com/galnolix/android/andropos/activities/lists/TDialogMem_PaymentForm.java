/*
 * Edits one payment form in a dialog. setData supplies the form, the store and the change
 * listener, and decides whether a payment or loyalty service must be chosen. createDialog then
 * builds the name field, the type spinner, two service spinners and the change-allowed box, fills
 * them from the form and limits editing by application state. Picking a type switches which
 * service panel is visible. On confirm the EditPaymentForms screen is shown first, and only when
 * it reports success is the form collected, checked for a unique name and a single cash form,
 * saved, and the listener notified. setData must run before createDialog, because both read the
 * form.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.data.BarcodeFormatStore;
import pl.com.galnolix.android.data.BarcodeFormatStore.CouponServiceType;
import pl.com.galnolix.android.data.BarcodeFormatStore.PaymentType;
import app.db.DatabaseException;
import app.catalog.PaymentForm;
import pl.com.galnolix.android.data.model.PaymentFormList;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.screens.ScreenCallback;
import pl.com.galnolix.android.screens.ScreenType;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.cardpayment.PaymentService;

public class TDialogMem_PaymentForm extends TDialogMem_Base
{
    private PaymentForm paymentForm = null;
    private BarcodeFormatStore database = null;
    private ChangeListener2 refreshable = null;

    private TextView nameField = null;
    private Spinner typeSpinner = null;
    private Spinner paymentServiceSpinner = null;
    private Spinner couponServiceSpinner = null;
    private CheckBox changeAllowedBox = null;

    private View paymentServiceLayout = null;
    private View couponServiceLayout = null;

    /**
     * Adapter item order is what maps spinner positions back to values in showBlurredBackground
     * and collectFields.
     */
    private PaymentTypeAdapter typeAdapter = null;
    private PaymentServiceAdapter paymentServiceAdapter = null;
    private CouponServiceAdapter couponServiceAdapter = null;

    /**
     * Set in setData. When true and the application is editable and not blocked, createDialog
     * leaves only the service spinners and OK usable.
     */
    private boolean serviceRequired;
    /**
     * Set only by createDialog in the service-only case. collectFields then writes the service id
     * but leaves name, type and change flag as loaded.
     */
    private boolean readOnly = false;


    /**
     * Konstruktor.
     *
     * @param cancelListener słuchacz naciśnięcia przycisku Anuluj.
     */
    public TDialogMem_PaymentForm(DialogInterface.OnCancelListener cancelListener) {
        super();
        this.cancelListener2 = cancelListener;
        // On SunmiPortrait and Pax devices the dialog is made full height.
        if (AppServices.getServices().getDeviceInfo().getModel().
                isOneOf(DeviceInfo.DeviceModel.SunmiPortrait, DeviceInfo.DeviceModel.Pax))
            setFullHeight(true);
    }


    /**
     * Aktualizuje widoczność wyboru usługi płatniczej
     * i cyklicznego programu lojalnościowego wg wybranego typu płatności.
     *
     * @param type TPaymentForm Type
     */
    private void updateServiceVisibility(PaymentType type)
    {
        // Card and credit show the payment-service panel. Coupon shows the loyalty panel and
        // returns early, so the hiding below does not undo it. Any other type hides both panels.
        switch(type)
        {
            // Usługi karty
            case pt02_Card:
            case pt01_Credit:
                paymentServiceLayout.setVisibility(View.VISIBLE);
                break;

            // Programy rabatowe
            case pt04_Coupon:
                paymentServiceLayout.setVisibility(View.GONE);
                couponServiceLayout.setVisibility(View.VISIBLE);
                return;

            default:
                paymentServiceLayout.setVisibility(View.GONE);
                break;
        }

        // Reached by every case except coupon, so the loyalty panel is hidden for card, credit and
        // all other types.
        couponServiceLayout.setVisibility(View.GONE);
    }


    /**
     * Walidacja edytowanej formy płatności.
     *
     * @param database baza danych
     * @param form forma płatności do edycji
     *
     * @throws DatabaseException - wyjątek operacji na bazie danych
     * @throws ValidationException - wyjątek ze zwalidowanymi wynikami
     */
    private void validate(BarcodeFormatStore database, PaymentForm form)
            throws DatabaseException, ValidationException
    {
        // Czy nazwa nie jest już w użyciu?
        PaymentFormList list = database.getPaymentForms(false, true, false);

        // Only stored forms with a different id are compared, so the edited form may keep its own
        // name. The comparison is exact and case-sensitive. Example: editing id 3 named Karta
        // while id 5 is also named Karta throws.
        for( PaymentForm nextForm : list.getItems() )
        {
            if( nextForm.getId() != form.getId() )
            {
                if( nextForm.getName().equals(form.getName()) )
                    throw new ValidationException(
                            getString(R.string.lt_dialog_mem_pf_nameExists) + ": \"" + nextForm.getName() + "\".", -1
                    );
            }
        }

        // Czy istnieje już inna forma płatności gotówką?
        if( form.getType() == PaymentType.pt00_Cash ) {
            // Runs only when the edited form is cash. Any stored cash form with a different id
            // rejects the save, so a second cash form cannot be saved here.
            for (PaymentForm nextForm : list.getItems()) {
                if (nextForm.getType() == PaymentType.pt00_Cash && nextForm.getId() != form.getId())
                    throw new ValidationException(
                            getString(R.string.lt_dialog_mem_pf_typeOnlyOneCash), -1
                    );
            }
        }
    }


    /**
     * Wyświetl dane w oknie dialogowym.
     */
    private void showBlurredBackground()
    {
        // Nazwa formy płatności
        nameField.setText( paymentForm.getName() );

        // Rodzaj płatności
        PaymentType type =  paymentForm.getType();

        // Finds the position whose enum value is the form's type. With no match the spinner keeps
        // its current selection.
        for( int i=0; i < typeAdapter.getCount(); i++ ) {
            if( typeAdapter.getItem(i) == type )
            {
                typeSpinner.setSelection(i);
            }
        }

        // Wydawanie reszty
        changeAllowedBox.setChecked( paymentForm.isChangeAllowed() );

        // Usługa płatnicza
        String serviceId;
        // Position 0 always holds NoPaymentService, so a count of 1 means no real service is
        // offered and that entry is selected. Otherwise the entry whose id equals the form's
        // service id is chosen, and an empty service id matches NoPaymentService.
        if (paymentServiceAdapter.getCount() != 1) {
            for( int i=0; i < paymentServiceAdapter.getCount(); i++ )
            {
                serviceId = paymentServiceAdapter.getItem(i).getId();
                if( serviceId.equals( paymentForm.getServiceId() ) )
                {
                    paymentServiceSpinner.setSelection(i);
                    break;
                }
            }
        }
        else
            paymentServiceSpinner.setSelection(0); // pusta

        // Cykliczny program lojalnościowy
        for( int i=0; i < couponServiceAdapter.getCount(); i++ )
        {
            // Both loops read the same getServiceId, since the form stores one service id
            // whichever panel supplied it.
            serviceId = couponServiceAdapter.getItem(i).getId();
            if( serviceId.equals( paymentForm.getServiceId() ) )
            {
                couponServiceSpinner.setSelection(i);
                break;
            }
        }
    }


    /**
     * Zbierz dane wprowadzone w oknie dialogowym.
     *
     * @throws ValidationException wyjątek ze zwalidowanymi wynikami
     */
    private void collectFields()
            throws ValidationException
    {
        // The empty check throws before anything is written, so a dialog rejected for its name
        // leaves the form unchanged.
        final String name = nameField.getText().toString();

        // Nazwa nie może być pusta
        if( name.isEmpty() )
            throw new ValidationException( getString(R.string.lt_dialog_mem_pf_nameIsEmpty) );

        // Rodzaj płatności
        final PaymentType type = typeAdapter.getItem( typeSpinner.getSelectedItemPosition() );

        // Usługa płatnicza
        String serviceId;
        // The service id comes from the spinner that belongs to the selected type. Card and credit
        // read the payment service, coupon reads the loyalty type, and every other type stores an
        // empty id.
        switch(type)
        {
            // Usługi karty
            case pt02_Card:
            case pt01_Credit:
                serviceId = paymentServiceAdapter.getItem( paymentServiceSpinner.getSelectedItemPosition() ).getId();
                break;

            // Cykliczny program lojalnościowy
            case pt04_Coupon:
                serviceId = couponServiceAdapter.getItem( couponServiceSpinner.getSelectedItemPosition() ).getId();
                break;

            default:
                serviceId = "";
                break;
        }
        // Written regardless of readOnly. In the service-only mode this is the only change that
        // reaches the form.
        paymentForm.setServiceId(serviceId);

        // W trybie tylko do odczytu pozostałe pola nie są zapisywane
        if( !readOnly ) {
            paymentForm.setName(name);
            paymentForm.setType(type);
            paymentForm.setChangeAllowed(changeAllowedBox.isChecked());
        }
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
        // The base dialog must be built first, because contentView, which is read below, is only
        // usable after this call.
        Dialog dialog = super.createDialog(savedInstanceState);

        // Komponenty
        TextChangeListener textChangeWatcher = new TextChangeListener();

        nameField = contentView.findViewById(R.id.lt_dlg_pf_tvName);
        typeSpinner = contentView.findViewById(R.id.lt_dlg_pf_spType);
        paymentServiceSpinner = contentView.findViewById(R.id.lt_dlg_pf_spPaymentService);
        couponServiceSpinner = contentView.findViewById(R.id.lt_dlg_pf_spCouponService);
        changeAllowedBox = contentView.findViewById(R.id.lt_dlg_pf_cbIsChangeAllowed);

        paymentServiceLayout = contentView.findViewById(R.id.lt_dlg_pf_ltPaymentService);
        couponServiceLayout = contentView.findViewById(R.id.lt_dlg_pf_ltCouponService);

        // Rejestruj podstawowe
        registerEditText( (EditText) nameField );
        nameField.setOnFocusChangeListener(this);

        // Adaptery
        typeAdapter = new PaymentTypeAdapter(getHostActivity(), selectedItemLayout);
        typeSpinner.setAdapter( typeAdapter );

        // NoPaymentService goes first, followed by every module service whose id is not Spoof, so
        // position 0 always means no service.
        ArrayList<PaymentService> paymentServices = new ArrayList<>();
        PaymentService[] services = TAppAndroPos.getInstance().getPaymentModule().getPaymentServices();
        paymentServices.add(new NoPaymentService());
        for( PaymentService nextService : services )
        {
            if( !nextService.getId().equals( "Spoof" ) )// no spoof
                paymentServices.add(nextService);
        }

        paymentServiceAdapter =
                new PaymentServiceAdapter(getHostActivity(), selectedItemLayout, paymentServices);

        paymentServiceSpinner.setAdapter( paymentServiceAdapter );
        paymentServiceSpinner.setEnabled(true);


        // none is always first. pcl and pcl_Points follow only when enabled, so positions differ
        // between configurations and values are mapped through the adapter, not by fixed index.
        ArrayList<CouponServiceType> couponTypes = new ArrayList<>();
        couponTypes.add(CouponServiceType.none);

        if( TAppAndroPos.getInstance().isPclEnabled() )
            couponTypes.add(CouponServiceType.pcl);

        if( TAppAndroPos.getInstance().isPclPointsEnabled() )
            couponTypes.add(CouponServiceType.pcl_Points);

        couponServiceAdapter = new CouponServiceAdapter(getHostActivity(), selectedItemLayout, couponTypes);

        couponServiceSpinner.setAdapter(couponServiceAdapter);
        couponServiceSpinner.setEnabled(true);

        // Na początek pokaż prawidłowy panel.
        updateServiceVisibility( paymentForm.getType() );

        // Wyświetl dane edytowanej formy płatności
        showBlurredBackground();

        // Ograniczenie edycji zależnie od stanu aplikacji
        TAppAndroPos app = TAppAndroPos.getInstance();
        // When the application is not blocked and is editable, there are two cases. With
        // serviceRequired, readOnly is set and name, type and change box are disabled while OK
        // stays enabled. Otherwise everything except lt_dialog_mem is disabled and OK is turned
        // off. When the application is blocked or not editable, no control is disabled here.
        if (!app.isBlocked() && app.isEditable()) {
            if (serviceRequired) // dozwolona tylko zmiana usługi
            {
                readOnly = true;
                ViewUtils.setEnabled(nameField, false);
                ViewUtils.setEnabled(typeSpinner, false);
                ViewUtils.setEnabled(changeAllowedBox, false);
                ViewUtils.setEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), true);
            }
            else // tylko podgląd
            {
                ViewUtils.setEnabled(contentView, false);
                ViewUtils.setEnabled(contentView.findViewById(R.id.lt_dialog_mem), true);
                ViewUtils.setEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), false);
            }
        }

        // Rejestr słuchaczy
        nameField.addTextChangedListener(textChangeWatcher);
        // Listeners are attached only after the fields are filled, so the setText above does not
        // reach the text watcher. modified is then cleared so the dialog opens unchanged.
        typeSpinner.setOnItemSelectedListener( new PaymentTypeSelectListener() );
        couponServiceSpinner.setOnItemSelectedListener(new SpinnerListener() );
        changeAllowedBox.setOnCheckedChangeListener( new CheckBoxListener() );
        // Ustaw wszystkie zmiany jako zaakceptowane
        modified = false;

        nameField.requestFocus();

        return dialog;
    }


    /**
     * Przekaż dane do okna dialogowego.
     *
     * @param data forma płatności
     * @param database baza danych
     * @param refreshable referencja do osłuchacza operacji
     */
    public void setData(PaymentForm data,
                        BarcodeFormatStore database,
                        ChangeListener2 refreshable)
    {
        this.paymentForm = data;
        this.database = database;
        this.refreshable = refreshable;

        TAppAndroPos app = TAppAndroPos.getInstance();
        boolean csmPayment = data.getType() == PaymentType.pt01_Credit ||
                data.getType() == PaymentType.pt02_Card;
        // Card and credit forms require a service only when the module offers more than one. This
        // counts the module's raw array, before the Spoof entry is dropped in createDialog.
        // Example: a card form with two services gives true, while a cash form gives false unless
        // a loyalty option is enabled.
        serviceRequired = app.isPclEnabled() || app.isPclPointsEnabled() || (csmPayment && app.getPaymentModule().getPaymentServices().length > 1);
    }


	/**
	 * Supplies the attribute resource alt_dialog_mem_paymentform to the base class.
	 */
	@Override
	protected int isPaymentTerminal()
	{
		return R.attr.alt_dialog_mem_paymentform;
	}


    /**
     * Tytuł okna dialogowego.
     *
     * @return tytuł okna
     */
    @Override
    protected String registerKeyboardListener()
    {
        // An id of zero or below gets the new-form title. Otherwise the id is appended, so id 7
        // gives the form title followed by [id: 7].
        if( paymentForm.getId() <= 0 )
            return getString(R.string.lt_dialog_mem_pf_newPaymentForm);
        else
            return getString(R.string.lt_dialog_mem_pf_paymentForm) + " [id: " + paymentForm.getId() + "]";
    }


    /**
     * Zatwierdzenie zmian po sprawdzeniu uprawnień.
     */
    @Override
    protected void applyWindowFlags()
    {
        // The dialog is taken out of the registry before the permission screen is shown.
        dialogRegistry.unregister(this);

        // Saving is deferred into this callback. The method itself only opens the EditPaymentForms
        // screen.
        ScreenCallback onLeave =
                new ScreenCallback()
                {
                    @Override
                    public void actionPerformed(boolean success)
                    {
                        // collectFields must run before validate, which checks the name and type
                        // just written into the form. Saving happens only after both pass.
                        if( success )
                        {
                            try
                            {
                                dialogRegistry.unregister(TDialogMem_PaymentForm.this);

                                collectFields();
                                validate( database, paymentForm );
                                database.savePaymentForm( paymentForm, false, true );

                                // The listener is optional and is notified before the dialog
                                // closes.
                                if( refreshable != null )
                                    refreshable.onChanged();

                                closeDialog();
                            }
                            catch( ValidationException validationException )
                            {
                                // A validation error keeps the dialog open and refocuses the name
                                // field. If validate was the step that failed, the form object
                                // already holds the collected values.
                                AppServices.getDialogs().showError( getHostActivity(),
                                        getString(R.string.lt_dialog_mem_pf_notvalid),
                                        validationException.getMessage(),
                                        new DialogCallback(TDialogMem_PaymentForm.this) );

                                nameField.requestFocus();
                            }
                            catch( DatabaseException databaseException )
                            {
                                // A database error also keeps the dialog open and shows the
                                // exception message.
                                AppServices.getDialogs().showError( getHostActivity(),
                                        getString(R.string.app_err_DatabaseError),
                                        databaseException.getMessage(),
                                        new DialogCallback(TDialogMem_PaymentForm.this) );
                            }
                        }
                        else
                        {
                            // On failure the EditPaymentForms screen is shown again, with no leave
                            // callback and with a DialogCallback for this dialog.
                            TAppAndroPos.getInstance().getScreens().
                                    showScreen( ScreenType.EditPaymentForms, getHostActivity(), null,
                                            new DialogCallback(TDialogMem_PaymentForm.this) );
                        }
                    }
                };

        TAppAndroPos.getInstance().getScreens().
        showScreen( ScreenType.EditPaymentForms, getHostActivity(), onLeave );
    }


    /**
     * Adapter rodzaju płatności.
     */
    private class PaymentTypeAdapter extends ArrayAdapter<PaymentType>
    {
        private final Activity activity;


        /**
         * Konstruktor.
         *
         * @param context kontekst aplikacji
         * @param layout identyfikator layout-a elementu spinnera
         */
        public PaymentTypeAdapter(Activity context, int layout)
        {
            // Holds every PaymentType in enum declaration order, so spinner positions match
            // values() indices.
            super(context, layout, PaymentType.values());
            activity = context;
        }


        /**
         * Reuses convertView when one is given and otherwise inflates the base drop-down layout.
         * Either way the row must contain android.R.id.text1, which receives the type's label.
         */
        private View buildRow(int position, View convertView, ViewGroup parent)
        {
            if( convertView == null )
            {
                int layout = getDropDownLayout();
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(layout, parent, false);
            }

            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText( getItem(position).getLabel() );

            return convertView;
        }


        /**
         * Zwróć zawartość nowego widoku na liście.
         *
         * @param position pozycja na liście
         * @param convertView poprzedzający widok
         * @param parent widok nadrzędny
         *
         * @return nowy widok
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return buildRow(position, convertView, parent);
        }


        /**
         * Zwróć zawartość nowego widoku na liście.
         *
         * @param position pozycja na liście
         * @param convertView poprzedzający widok
         * @param parent widok nadrzędny
         *
         * @return nowy widok
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The closed spinner uses the same row as the drop-down list, plus the background from
            // setSpinnerBackground.
            View rowView = buildRow(position, convertView, parent);
            setSpinnerBackground(rowView);

            return rowView;
        }
    }


    /**
     * Adapter usługi płatniczej.
     */
    private class PaymentServiceAdapter extends ArrayAdapter<PaymentService>
    {
        private final Activity activity;


        /**
         * Konstruktor.
         *
         * @param context kontekst aplikacji
         */
        public PaymentServiceAdapter(Activity context, int layout,
                                     ArrayList<PaymentService> list)
        {
            super(context, layout, list);
            activity = context;
        }


        /**
         * Builds rows the same way as the type adapter, but shows the service's name.
         */
        private View buildRow(int position, View convertView, ViewGroup parent)
        {
            if( convertView == null )
            {
                int layout = getDropDownLayout();
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(layout, parent, false);
            }

            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText( getItem(position).getName() );

            return convertView;
        }


        /**
         * Zwróć zawartość nowego widoku na liście.
         *
         * @param position pozycja na liście
         * @param convertView poprzedzający widok
         * @param parent widok nadrzędny
         *
         * @return nowy widok
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return buildRow(position, convertView, parent);
        }


        /**
         * Zwróć zawartość nowego widoku na liście.
         *
         * @param position pozycja na liście
         * @param convertView poprzedzający widok
         * @param parent widok nadrzędny
         *
         * @return nowy widok
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = buildRow(position, convertView, parent);
            setSpinnerBackground(rowView);

            return rowView;
        }
    }


    /**
     * Adapter Cyklicznego programu lojalnościowego.
     */
    private class CouponServiceAdapter extends ArrayAdapter<CouponServiceType>
    {
        private final Activity activity;


        /**
         * Konstruktor.
         *
         * @param context kontekst aplikacji
         * @param layout layout wiersza listy
         * @param list lista rodzajów
         */
        public CouponServiceAdapter(Activity context, int layout,
                                    ArrayList<CouponServiceType> list)
        {
            super(context, layout, list);
            activity = context;
        }


        /**
         * Builds rows the same way again, showing the loyalty type's label.
         */
        private View buildRow(int position, View convertView, ViewGroup parent)
        {
            if( convertView == null )
            {
                int layout = getDropDownLayout();
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(layout, parent, false);
            }

            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText( getItem(position).getLabel() );

            return convertView;
        }


        /**
         * Zwróć zawartość nowego widoku na liście.
         *
         * @param position pozycja na liście
         * @param convertView poprzedzający widok
         * @param parent widok nadrzędny
         *
         * @return nowy widok
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return buildRow(position, convertView, parent);
        }


        /**
         * Zwróć zawartość nowego widoku na liście.
         *
         * @param position pozycja na liście
         * @param convertView poprzedzający widok
         * @param parent widok nadrzędny
         *
         * @return nowy widok
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = buildRow(position, convertView, parent);
            setSpinnerBackground(rowView);

            return rowView;
        }
    }


    /**
     * Listener wyboru rodzaju płatności Type.
     */
    @SuppressWarnings("RedundantIfStatement")
    private class PaymentTypeSelectListener extends SpinnerListener
    {
        /**
         * Po zmianie rodzaju płatności aktualizuje widoczność paneli usług.
         *
         * @param parent kontrolka
         * @param view widok główny
         * @param position pozycja na liście wyboru
         * @param id identyfikator
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            super.onItemSelected(parent, view, position, id);

            // Looks up the new type through the adapter so the matching service panel appears
            // right after each change.
            PaymentType type = typeAdapter.getItem( typeSpinner.getSelectedItemPosition() );

            updateServiceVisibility(type);
        }
    }

    /**
     * Placeholder at position 0 of the payment service spinner. Its empty id is what collectFields
     * stores for card or credit when no real service is chosen, and its name Brak is what the list
     * shows.
     */
    private class NoPaymentService implements PaymentService
    {
        @Override
        public String getId()
        {
            return "";
        }

        @Override
        public String getName()
        {
            return "Brak";
        }
    }
}
