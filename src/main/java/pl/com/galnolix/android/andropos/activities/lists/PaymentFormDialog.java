/*
 * Edits a payment form: its name, its payment type, its change-allowed flag, and one service name.
 * For card and credit types that name comes from the payment device list, and for coupons it comes
 * from the voucher services. setData stores the form and marks card, credit and coupon types as
 * readOnly. onCreateDialog builds the three spinner adapters and loads the form; when an exchange
 * is pending, it locks either the whole form or every field except the services. onOk checks
 * permission, copies the widgets into the form, validates it against stored forms, saves it and
 * refreshes the listener.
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

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.CodedException;
import app.catalog.EntityList;
import app.catalog.PaymentForm;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.PosDatabase.PaymentType;
import app.receipt3.CancelHandler;
import app.tlv.DeviceDescriptor;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import device2.DeviceTypeDetector;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import service.registry.Service2;

public class PaymentFormDialog extends MemDialogBase
{

  private PaymentForm paymentForm = null;
  private PosDatabase dataAccess = null;
  private ResourceProvider onChangedListener = null;
  private TextView nameField = null;
  private Spinner typeSpinner = null;
  private Spinner serviceSpinner = null;
  private Spinner couponSpinner = null;
  private CheckBox changeAllowedBox = null;
  private View paymentServiceLayout = null;
  private View couponServiceLayout = null;
  private PaymentTypeAdapter typeAdapter = null;
  private PaymentServiceAdapter serviceAdapter = null;
  private CouponAdapter couponAdapter = null;
  /**
   * Set only in onCreateDialog, when the lock applies to a readOnly type; savePaymentForm then
   * writes just the service name.
   */
  private boolean readOnlyMode = false;
  // pozwala zmienić tylko usługę płatniczą, gdy formatka jest zablokowana
  private boolean readOnly;

  public PaymentFormDialog(DialogInterface.OnCancelListener cancelListener)
  {
    super();
    // The cancel listener is kept in the base class field.
    super.cancelListener3 = cancelListener;

    AppContext appCtx = AppContext.getInstance();
    // On the two listed device types the dialog takes full height.
    if (appCtx.getDeviceProfile().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.Pax))
    {
      setFullHeight(true);
    }

  }

  public void setData(PaymentForm paymentForm, PosDatabase dataAccess, ResourceProvider onChangedListener)
  {
    this.paymentForm = paymentForm;
    this.dataAccess = dataAccess;
    this.onChangedListener = onChangedListener;

    // For example, pt01_Credit or pt04_Coupon gives readOnly true, while pt00_Cash gives false.
    boolean r_card = (paymentForm.getType() == PosDatabase.PaymentType.pt02_Card
            || paymentForm.getType() == PosDatabase.PaymentType.pt01_Credit);
    boolean coupon = paymentForm.getType() == PosDatabase.PaymentType.pt04_Coupon;
    readOnly = r_card || coupon;
  }

  @Override
  protected int getLayoutId()
  {
    return R.attr.alt_dialog_mem_paymentform;
  }

  @Override
  protected String getTitle()
  {
    // An id of zero or less marks a form not yet saved; an id of 7 gives the title suffix "[id:
    // 7]".
    if (paymentForm.getId() <= 0)
      return getString(R.string.lt_dialog_mem_pf_newPaymentForm);
    else
      return getString(R.string.lt_dialog_mem_pf_paymentForm) + " [id: " + paymentForm.getId() + "]";
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    TextChangeWatcher changeWatcher = new TextChangeWatcher();

    nameField = (TextView) contentView.findViewById(R.id.lt_dlg_pf_tvName);
    typeSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pf_spType);
    serviceSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pf_spPaymentService);
    couponSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pf_spCouponService);
    changeAllowedBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_pf_cbIsChangeAllowed);
    paymentServiceLayout = contentView.findViewById(R.id.lt_dlg_pf_ltPaymentService);
    couponServiceLayout = contentView.findViewById(R.id.lt_dlg_pf_ltCouponService);

    attachFocusTouch((EditText) nameField);
    nameField.setOnFocusChangeListener(this);

    // mapowanie na wyliczenie form płatności
    typeAdapter = new PaymentTypeAdapter(getActivity(), selectedItemLayout);
    typeSpinner.setAdapter(typeAdapter);

    // lista dostępnych usług płatniczych
    ArrayList<DeviceDescriptor> listDev = new ArrayList<DeviceDescriptor>();
    
    // Every device is listed. When there are none, one placeholder keeps the spinner non-empty, so
    // savePaymentForm always has an item to read.
    DeviceDescriptor[] cards = TAppAndroPos.getInstance().getPaymentServices().getDevices();
   for (DeviceDescriptor tSe : cards)
      listDev.add(tSe);
    if (listDev.isEmpty()) {
    	listDev.add(new EmptyPaymentService());
    }
        
    serviceAdapter = new PaymentServiceAdapter(getActivity(), selectedItemLayout, listDev);
    serviceSpinner.setAdapter(serviceAdapter);
    serviceSpinner.setEnabled(true);

    // lista usług kuponowych
    ArrayList<PosDatabase.CouponService> listCoupon = new ArrayList<PosDatabase.CouponService>();
    // Position 0 is always CouponService.none, so a form whose stored service matches no voucher
    // stays on that entry.
    listCoupon.add(PosDatabase.CouponService.none);
    Service2[] vouchers = TAppAndroPos.getVoucherServices().getServices();
    for (Service2 tSe : vouchers)
      listCoupon.add(PosDatabase.CouponService.fromServiceName(tSe.getName()));

    couponAdapter = new CouponAdapter(getActivity(), selectedItemLayout, listCoupon);
    couponSpinner.setAdapter(couponAdapter);
    couponSpinner.setEnabled(true);

    // Shows the service row that matches the stored type before loadPaymentForm selects any
    // values.
    updateServiceVisibility(paymentForm.getType());

    loadPaymentForm();

    TAppAndroPos tAppAndroPos = TAppAndroPos.getInstance();

    // With the main screen hidden and an exchange pending, a type that is not readOnly gets the
    // whole form locked, with the frame re-enabled and OK kept off. A readOnly type loses only
    // name, type and change-allowed, so its service spinners stay editable and saving remains
    // possible.
    if (!tAppAndroPos.isMainShown() && tAppAndroPos.isExchangeNeeded())
    {
      if (!readOnly)
      {
        AndroidUtils.setViewTreeEnabled(contentView, false);
        AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.lt_dialog_mem), true);
        AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), false);
      }else{
        readOnlyMode = true;
        AndroidUtils.setViewTreeEnabled(nameField, false);
        AndroidUtils.setViewTreeEnabled(typeSpinner, false);
        AndroidUtils.setViewTreeEnabled(changeAllowedBox, false);
        AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), true); // zapis pozostaje dozwolony

      }
    }

    // Listeners are attached after loadPaymentForm, so filling in the stored name does not reach
    // the text watcher.
    nameField.addTextChangedListener(changeWatcher);
    typeSpinner.setOnItemSelectedListener(new PaymentTypeSelectionListener());
    couponSpinner.setOnItemSelectedListener(new MemDialogBase.SpinnerListener());
    changeAllowedBox.setOnCheckedChangeListener(new CheckBoxListener());

    // Cleared after loading and locking, so the initial state counts as unchanged.
    dirty = false;
    nameField.requestFocus();

    return dialog;
  }

  /**
   * Copies widget values into paymentForm. The service name is always written; the other fields
   * are written only when readOnlyMode is off. An empty name throws CodedException before anything
   * is changed.
   */
  private void savePaymentForm() throws CodedException
  {
    String newName = nameField.getText().toString();
    PaymentType newType;
    String newCardPaymentService = "";

    if (newName.isEmpty())
      throw new CodedException(getString(R.string.lt_dialog_mem_pf_nameIsEmpty));

    newType = typeAdapter.getItem(typeSpinner.getSelectedItemPosition());

    // Types other than card, credit and coupon keep newCardPaymentService empty, so switching a
    // form to cash, for example, clears its stored service.
    switch (newType)
    {
      case pt02_Card:
      case pt01_Credit:
        DeviceDescriptor tService = serviceAdapter.getItem(serviceSpinner.getSelectedItemPosition());
        // jeśli dostępna jest tylko zastępcza usługa "Spoof",
        // nazwa usługi płatniczej pozostaje pusta
        newCardPaymentService = tService.getName();
        // Only the single-entry case counts here; a "Spoof" device listed among several others is
        // saved under its name.
        if (serviceSpinner.getCount() == 1 && newCardPaymentService.equals("Spoof"))
        {
          newCardPaymentService = "";
        }
        break;
      case pt04_Coupon:
        // The selected coupon service's name is stored in the same field that card forms use for
        // their payment service.
        PosDatabase.CouponService couponService = couponAdapter.getItem(couponSpinner.getSelectedItemPosition());
        newCardPaymentService = couponService.getServiceName();
        break;
      default:
        break;
    }

    paymentForm.setCardPaymentService(newCardPaymentService);

    if(!readOnlyMode){
      paymentForm.setName(newName);
      paymentForm.setType(newType);
      paymentForm.setChangeAllowed(changeAllowedBox.isChecked());
    }
  }

  /**
   * Fills the widgets from paymentForm. It must run after the adapters are set, because it selects
   * positions by matching adapter items.
   */
  private void loadPaymentForm()
  {
    nameField.setText(paymentForm.getName());
    PosDatabase.PaymentType value = paymentForm.getType();
    // There is no break, but enum values are distinct, so at most one position matches.
    for (int cnt = 0; cnt < typeAdapter.getCount(); cnt += 1)
    {
      if (typeAdapter.getItem(cnt) == value)
      {
        typeSpinner.setSelection(cnt);
      }
    }
    changeAllowedBox.setChecked(paymentForm.isChangeAllowed());

    // Only the card type is checked against the device list; credit forms are not matched here.
    if (paymentForm.getType() == PosDatabase.PaymentType.pt02_Card)
    {
      boolean found = false;

      if (paymentForm.getCardPaymentService() != null && !paymentForm.getCardPaymentService().isEmpty())
      {
        for (int cnt = 0; cnt < serviceAdapter.getCount(); cnt += 1)
        {
          DeviceDescriptor dev = serviceAdapter.getItem(cnt);

          boolean eqStr = dev.getName().equals(paymentForm.getCardPaymentService());
          if (eqStr)
          {
            serviceSpinner.setSelection(cnt);
            found = true;
            break;
          }
        }

        // A stored name with no matching device only shows an error. The spinner keeps its current
        // position, and OK would then save the selected device's name.
        if (!found)
        {
          AppContext.getAlertService().showErrorDialog(getActivity(), getString(R.string.lt_dialog_mem_pf_PaymentService), getString(R.string.lt_dialog_mem_pf_card_wrong_service));
        }

      } else
      {
        // With no stored name, a single device is accepted silently, while two or more devices
        // raise the multiple-services error.
        if (serviceAdapter.getCount() != 1)
        {
          AppContext.getAlertService().showErrorDialog(getActivity(), getString(R.string.lt_dialog_mem_pf_PaymentService), getString(R.string.lt_dialog_mem_pf_card_multiple_services));
        }
      }
    }

    // Runs for every type and selects the first coupon whose service name equals the stored one; a
    // null stored name matches nothing.
    for (int cnt = 0; cnt < couponAdapter.getCount(); cnt += 1)
    {
      if (couponAdapter.getItem(cnt).getServiceName().equals(paymentForm.getCardPaymentService()))
      {
        couponSpinner.setSelection(cnt);
        break;
      }
    }
  }

  /**
   * Checks the form, already filled by savePaymentForm, against the stored forms. Names must
   * differ by exact, case-sensitive match from those of other ids, and only one cash form may
   * exist. For example, saving id 3 named X while id 5 is also named X throws.
   */
  private void validatePaymentForm(PosDatabase dataAccess, PaymentForm paymentForm) throws DatabaseException, CodedException
  {
    EntityList paymentForms = dataAccess.getPaymentForms(false, true, false);

    // sprawdź czy pole nazwa jest unikatowe
    for (PaymentForm pF : (List<PaymentForm>) paymentForms.getItems())
    {
      if (pF.getId() != paymentForm.getId())
      {
        if (pF.getName().equals(paymentForm.getName()))
        {
          throw new CodedException(getString(R.string.lt_dialog_mem_pf_nameExists) + ": \"" + pF.getName() + "\".", -1);
        }
      }
    }

    // jeśli typ jest gotówka, to sprawdź czy nie ma innego takiego rekordu
    if (paymentForm.getType() == PosDatabase.PaymentType.pt00_Cash)
    {
      for (PaymentForm pF : (List<PaymentForm>) paymentForms.getItems())
      {
        if (pF.getType() == PosDatabase.PaymentType.pt00_Cash && pF.getId() != paymentForm.getId())
        {
          throw new CodedException(getString(R.string.lt_dialog_mem_pf_typeOnlyOneCash), -1);
        }
      }

    }
  }

  /**
   * Card and credit fall through to the final line, which hides the coupon row. Coupon returns
   * early so its row stays visible, and any other type hides both rows.
   */
  private void updateServiceVisibility(PosDatabase.PaymentType selectedType)
  {
    switch (selectedType)
    {
      case pt02_Card:
      case pt01_Credit:
      {
        paymentServiceLayout.setVisibility(View.VISIBLE);
        break;
      }
      case pt04_Coupon:
      {
        paymentServiceLayout.setVisibility(View.GONE);
        couponServiceLayout.setVisibility(View.VISIBLE);
        return;
      }
      default:
      {
        paymentServiceLayout.setVisibility(View.GONE);
      }
    }

    couponServiceLayout.setVisibility(View.GONE);
  }


  @Override
  protected void onOk()
  {
    keyboardManager.removeListener(this);
    AuthCallback isOkCallback = new AuthCallback()
    {
      @Override
      public void onResult(boolean _isOk)
      {
        if (_isOk)
        {
          try
          {
            keyboardManager.removeListener(PaymentFormDialog.this);

            // savePaymentForm runs before validation because validation reads the updated
            // paymentForm. If validation fails, the form object keeps the new values while the
            // dialog stays open.
            savePaymentForm();

            validatePaymentForm(dataAccess, paymentForm);
            dataAccess.saveDocument(paymentForm, false, true);

            if (onChangedListener != null)
              onChangedListener.refresh();

            dismiss();

          } catch (CodedException exception)
          {
            AppContext.getAlertService().showErrorCancellable(getActivity(), getString(R.string.lt_dialog_mem_pf_notvalid), exception.getMessage(), new CancelHandler(PaymentFormDialog.this));
            nameField.requestFocus();
          } catch (DatabaseException exception)
          {
            AppContext.getAlertService().showErrorCancellable(getActivity(), getString(R.string.app_err_DatabaseError), exception.getMessage(), new CancelHandler(PaymentFormDialog.this));
          }
        } else
        {
          TAppAndroPos tAppAndroPos = TAppAndroPos.getInstance();
          // A refused check requests authorization and passes null as the message text.
          tAppAndroPos.getPrinterConfig().requestAuthorization(Permission.EditPaymentForms, getActivity(), null, new CancelHandler(PaymentFormDialog.this));
        }
      }
    };

    TAppAndroPos.getInstance().getPrinterConfig().checkPermission(Permission.EditPaymentForms, getActivity(), isOkCallback);
  }

  /**
   * Lists every PaymentType value and shows its database code. Both the closed view and the
   * dropdown inflate getDefaultId(), and only the closed view gets the spinner background.
   */
  private class PaymentTypeAdapter extends ArrayAdapter<PaymentType>
  {
    private final Activity activity;    // kontekst widoku Activity

    public PaymentTypeAdapter(Activity activityContext, int layoutResourceId)
    {
      super(activityContext, layoutResourceId, PaymentType.values());

      activity = activityContext;
    }

    private View bindView(int position, View viewToUse, ViewGroup viewGroup)
    {
      // jeśli zwrócimy null, lub wcześniej użyty obiekt zostanie do nas zwrócony
      View view = viewToUse;

      // utworzymy obiekt widoku
      if (view == null)
      {
        // tworzymy nowy obiekt LayoutInflater
        LayoutInflater inflater = activity.getLayoutInflater();
        // i na jego podstawie nowy definiowany tutaj obiekt View
        // argument drugi określa rodzica dla naszego obiektu
        view = inflater.inflate(getDefaultId(), viewGroup, false);
      }

      // pobieramy obiekt danych do wyświetlenia
      PaymentType paymentType = getItem(position);

      // i ustawiamy opis formy płatności
      TextView text1 = (TextView) view.findViewById(android.R.id.text1);
      text1.setText(paymentType.getDbCode());

      return view;
    }

    @Override
    public View getDropDownView(int position, View viewToUse, ViewGroup viewGroup)
    {
      return bindView(position, viewToUse, viewGroup);
    }

    @Override
    public View getView(int position, View viewToUse, ViewGroup viewGroup)
    {
      View view = bindView(position, viewToUse, viewGroup);
      applySpinnerBackground(view);
      return view;
    }
  }

  /**
   * Runs the base handling first, then shows the service row for the newly selected type.
   */
  private class PaymentTypeSelectionListener extends MemDialogBase.SpinnerListener
  {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long rowid)
    {
      super.onItemSelected(parent, view, position,
              rowid);
      PaymentType selectedType = typeAdapter.getItem(typeSpinner.getSelectedItemPosition());
      updateServiceVisibility(selectedType);
    }
  }

  /**
   * Shows each device by its description, while savePaymentForm and loadPaymentForm match devices
   * on getName().
   */
  private class PaymentServiceAdapter extends ArrayAdapter<DeviceDescriptor>
  {
    private final Activity activity; // kontekst widoku Activity

    public PaymentServiceAdapter(Activity activityContext, int layoutResourceId, ArrayList<DeviceDescriptor> listPaymentServices)
    {
      super(activityContext, layoutResourceId, listPaymentServices);

      activity = activityContext;
    }

    private View bindView(int position, View viewToUse, ViewGroup viewGroup)
    {
      // jeśli zwrócimy null, lub wcześniej użyty obiekt zostanie do nas zwrócony
      View view = viewToUse;

      // utworzymy obiekt widoku
      if (view == null)
      {
        // tworzymy nowy obiekt LayoutInflater
        LayoutInflater inflater = activity.getLayoutInflater();
        // i na jego podstawie nowy definiowany tutaj obiekt View
        // argument drugi określa rodzica dla naszego obiektu
        view = inflater.inflate(getDefaultId(), viewGroup, false);
      }

      // pobieramy obiekt danych do wyświetlenia
      DeviceDescriptor device = getItem(position);

      // i ustawiamy wartość pole danego typu
      TextView text1 = (TextView) view.findViewById(android.R.id.text1);
      text1.setText(device.getDescription());

      return view;
    }

    @Override
    public View getDropDownView(int position, View viewToUse, ViewGroup viewGroup)
    {
      return bindView(position, viewToUse, viewGroup);
    }

    @Override
    public View getView(int position, View viewToUse, ViewGroup viewGroup)
    {
      View view = bindView(position, viewToUse, viewGroup);
      applySpinnerBackground(view);
      return view;
    }
  }

  // zastępcza pozycja, gdy nie ma żadnej usługi płatniczej
  private class EmptyPaymentService implements DeviceDescriptor
  {
     private EmptyPaymentService()
    {
     }
     
	/**
	 * The empty name means choosing this entry saves an empty service name; the description is
	 * only the visible label.
	 */
	@Override
	public String getName()
	{
		return "";
	}

	@Override
	public String getDescription()
	{
		return "Brak";
	}
	   
	}
  
  /**
   * Shows each coupon service by its display name, in the order of listCoupon, with none first.
   */
  private class CouponAdapter extends ArrayAdapter<PosDatabase.CouponService>
  {
    private final Activity activity; // kontekst widoku Activity

    public CouponAdapter(Activity activityContext, int layoutResourceId, ArrayList<PosDatabase.CouponService> listCoupon)
    {
      super(activityContext, layoutResourceId, listCoupon);

      activity = activityContext;
    }

    private View bindView(int position, View viewToUse, ViewGroup viewGroup)
    {
      // jeśli zwrócimy null, lub wcześniej użyty obiekt zostanie do nas zwrócony
      View view = viewToUse;

      // utworzymy obiekt widoku
      if (view == null)
      {
        // tworzymy nowy obiekt LayoutInflater
        LayoutInflater inflater = activity.getLayoutInflater();
        // i na jego podstawie nowy definiowany tutaj obiekt View
        // argument drugi określa rodzica dla naszego obiektu
        view = inflater.inflate(getDefaultId(), viewGroup, false);
      }

      // pobieramy obiekt danych do wyświetlenia
      PosDatabase.CouponService couponService = getItem(position);

      // i ustawiamy wartość pole danego typu
      TextView text1 = (TextView) view.findViewById(android.R.id.text1);
      text1.setText(couponService.getDisplayName());

      return view;
    }

    @Override
    public View getDropDownView(int position, View viewToUse, ViewGroup viewGroup)
    {
      return bindView(position, viewToUse, viewGroup);
    }

    @Override
    public View getView(int position, View viewToUse, ViewGroup viewGroup)
    {
      View view = bindView(position, viewToUse, viewGroup);
      applySpinnerBackground(view);
      return view;
    }
  }
}
