/*
 * Creates or edits one VAT rate: its value, a letter chosen from a spinner, and two flags set from
 * the tax-free and tech-zero boxes. bindVatRate must run before the dialog is created; it keeps
 * the rate and loads the full rate list that maps rates to letters. On OK, once the EditVatRates
 * permission is granted, saveVatRate validates the form into the rate and computes a new letter
 * table in result. checkVatRate then rejects duplicates and values that are too large, and the
 * rate and the letter table are stored in that order. The two checkbox listeners keep the flags
 * exclusive and the rate field consistent with them.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.CodedException;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.Table;
import app.receipt3.CancelHandler;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import decimal.Amounts;

import device2.DeviceTypeDetector.DeviceType;

import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class VatRateDialog extends MemDialogBase {
  private EditText rateField = null;
  private Spinner letterSpinner = null;
  private CheckBox taxFreeBox = null;
  private CheckBox techZeroBox = null;
  private VatRate vatRate = null;
  private VatRateList vatRates = null;
  private PosDatabase store = null;
  private ResourceProvider refreshListener = null;
  /**
   * Letter table computed by saveVatRate and written by onOk; it matches the form only right after
   * saveVatRate succeeds.
   */
  private Table result = null;
  /**
   * Kept in fields so each listener can detach and re-attach the other one while changing that
   * one's box.
   */
  private TaxFreeCheckListener taxFreeListener;
  private TechZeroCheckListener techZeroListener;

  public VatRateDialog(
      DialogInterface.OnCancelListener cancelListener) {
    this.cancelListener3 = cancelListener;
    if (AppContext.getInstance().getDeviceProfile().getDeviceType().isOneOf(
        DeviceType.SunmiPortrait, DeviceType.Pax))
      this.setFullHeight(true);
  }

  /**
   * Maps a letter to its spinner position: null gives 0, the entry with no letter, and 'A' to 'G'
   * give 1 to 7 by subtracting '@' (64), e.g. 'C' (67) gives 3.
   */
  private int letterToIndex(Character vatLetter) {
    int index = 0;
    if (vatLetter != null) {
      int c = vatLetter.charValue();
      if (c <= 'G') {
        index = c - '@';  // 'A' i 'B' mają kody 65 i 66, index ma być 1 i 2
      } else {
        index = c - 'F';
      }
    }
    return index;
  }

  /**
   * Inverse of letterToIndex for positions 0 to 7. Position 0 and any position outside that range
   * give null, meaning no letter.
   */
  private Character indexToLetter(int index) {
    Character result = null;
    switch (index) {
      case 0:
        result = null;
        break;
      case 1:
        result = Character.valueOf('A');
        break;
      case 2:
        result = Character.valueOf('B');
        break;
      case 3:
        result = Character.valueOf('C');
        break;
      case 4:
        result = Character.valueOf('D');
        break;
      case 5:
        result = Character.valueOf('E');
        break;
      case 6:
        result = Character.valueOf('F');
        break;
      case 7:
        result = Character.valueOf('G');
        break;
      default:
        break;
    }
    return result;
  }

    private void saveVatRate() throws CodedException {
    String rate = rateField.getText().toString();
    if (vatRates == null) {
      throw new CodedException(getString(R.string.app_err_DatabaseError));
    }
    if (rate.isEmpty()) {
      throw new CodedException(getString(R.string.lt_dialog_mem_vr_nameIsEmpty));  
    }

    try {
      vatRate.setValue(Amounts.parse(rate));
    } catch (NumberFormatException e) {
      // A parse failure is reported with the generic invalid-rate message and code -1.
      throw new CodedException(getString(R.string.lt_dialog_mem_vr_notvalid), -1);
    }

    // The tax-free box sets the zero-rate flag and the tech-zero box sets the exempt flag.
    vatRate.setZeroRate(taxFreeBox.isChecked());
    vatRate.setExempt(techZeroBox.isChecked());

    Character newVatLetter = indexToLetter(letterSpinner.getSelectedItemPosition());
    // A tech-zero rate with a letter needs an existing rate of value 0 whose letter comes strictly
    // before the chosen one. E.g. if the zero rate holds 'D', choosing 'C' or 'D' is refused and
    // 'E' is accepted. When no letter is chosen, this check is skipped.
    if (newVatLetter != null && techZeroBox.isChecked()) {
      VatRate zero = vatRates.getByRate(0);
      if (zero == null) {
        throw new CodedException(getString(R.string.lt_dialog_mem_vr_onlyTechZero));  // jest tylko TechZero
      }  // zero istnieje

      Character zArrayCell = vatRates.getLetter(zero); // pobiera literę stawki zero
      if (zArrayCell == null) {
        throw new CodedException(getString(R.string.lt_dialog_mem_vr_onlyWitchNoLetter));  // jest tylko TechZero i nie ma litery
      }
      if (zArrayCell.charValue() >= newVatLetter.charValue()) {
        throw new CodedException(getString(R.string.lt_dialog_mem_vr_techZeroInvalidLetter));  // litera grupy ma mniejszy indeks
      }
    }

    // Reached only when every check passed, so result is replaced only by a validated edit; a null
    // letter is passed through as is.
    result = vatRates.withLetter(newVatLetter, vatRate);
  }

    private void showVatRate() {
        // An active rate shows its stored state; a zero-rate or exempt rate shows "0.00" in a
        // disabled field whatever its amount.
        if(vatRate.isActive()) {
            if (vatRate.isZeroRate() || vatRate.isExempt()) {
                rateField.setText("0.00");
                rateField.setEnabled(false);
            } else {
                rateField.setText(vatRate.getAmount().format("0.00"));
                rateField.setEnabled(true);
            }
            // Without a rate list, no letter is looked up and position 0 is selected.
            Character vatLetter = vatRates != null ? vatRates.getLetter(vatRate) : null;
            letterSpinner.setSelection(letterToIndex(vatLetter));
            taxFreeBox.setChecked(vatRate.isZeroRate());
            techZeroBox.setChecked(vatRate.isExempt());
        } else {
            rateField.setText("");
            letterSpinner.setSelection(0);
            taxFreeBox.setChecked(false);
            techZeroBox.setChecked(false);
            // An inactive rate starts as a blank form and is marked active here, so if the form is
            // shown again it takes the branch above.
            vatRate.setActive(true);
        }
    }

    private void checkVatRate(PosDatabase store, VatRate vatRate) throws DatabaseException, CodedException {
        // Any other rate with the same value in cents is a duplicate, e.g. 23.00 against a stored
        // 23.00; the rate itself is skipped by id. After the loop, values of 10000 cents or more
        // are rejected.
        List<VatRate> rates = store.getVatRates(false, true, false).getItems();
        for (VatRate r : rates) {
            if (r.getVatRateId().intValue() != vatRate.getVatRateId().intValue() &&
                    (r.getValueCents() == vatRate.getValueCents())) {
                throw new CodedException(getString(R.string.lt_dialog_mem_vr_nameExists), -1);
            }
        }
        if (vatRate.getValueCents() >= 10000)
            throw new CodedException(getString(R.string.lt_dialog_mem_vr_rateExceeds100Perc), -1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        TextChangeWatcher textChangeWatcher = new TextChangeWatcher();

        rateField = contentView.findViewById(R.id.lt_dlg_vr_tvRate);
        letterSpinner = contentView.findViewById(R.id.lt_dlg_vr_spVatLetter);
        taxFreeBox = contentView.findViewById(R.id.lt_dlg_vr_cbIsTaxFree);
        techZeroBox = contentView.findViewById(R.id.lt_dlg_vr_cbIsTechZero);

            // The adapter must be set before showVatRate, since the spinner selection is a
            // position in this letter array.
            String[] letters = this.getResources().getStringArray(R.array.vat_rate_letter);

            ArrayAdapter<String> letterAdapter = new ArrayAdapter<String>(getContext(),
                    selectedItemLayout, letters);
            letterAdapter.setDropDownViewResource(dropdownItemLayout);
            letterSpinner.setAdapter(letterAdapter);

            attachFocusTouch(rateField);
            rateField.setOnFocusChangeListener(this);
            // Called before the checkbox listeners are attached, so setting the saved flags does
            // not clear or disable the rate field through them.
            showVatRate();

            TAppAndroPos application = TAppAndroPos.getInstance();
            // With exchange needed and the main screen not shown, only the value layout is
            // disabled here.
            if (!application.isMainShown()) {
                if (application.isExchangeNeeded()) {
                    AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.lt_dlg_vr_layValue), false);
                }
            }

            taxFreeListener = new TaxFreeCheckListener();
            techZeroListener = new TechZeroCheckListener();

            taxFreeBox.setOnCheckedChangeListener(taxFreeListener);
            techZeroBox.setOnCheckedChangeListener(techZeroListener);

            // Focusing the rate selects its whole text, so typing replaces the old value.
            rateField.setSelectAllOnFocus(true);
            rateField.setSelection(0);

            rateField.addTextChangedListener(textChangeWatcher);
            letterSpinner.setOnItemSelectedListener(new SpinnerListener());
        dirty = false;
        return dlg;
    }

  public void bindVatRate(VatRate vatRate, PosDatabase store, ResourceProvider listener) {
      this.vatRate = vatRate;
      try {
          // Read with all three flags true, unlike checkVatRate's query; this list supplies the
          // letters for showVatRate and saveVatRate.
          this.vatRates = store.getVatRates(true, true, true);
      }
      catch(DatabaseException e) {
          // If reading fails, vatRates stays null: no letter is shown and saveVatRate refuses to
          // save.
          AppContext.getLogger().logWithCause(Level.SEVERE,"TDialogMem_VatRate: błąd odczytu listy stawek VAT. Zaraz pewnie poleci NullPointerException...",e);
      }
      this.store = store;
      this.refreshListener = listener;
  }

  @Override
  protected int getLayoutId() {
    return R.attr.alt_dialog_mem_vatrate;
  }

  @Override
  protected String getTitle() {
    if (vatRate.getVatRateId().intValue() <= 0) {
      return getString(R.string.lt_dialog_mem_vr_newVatRate);
    } else {
      return getString(R.string.lt_dialog_mem_vr_vatRate) + " [id: " + vatRate.getVatRateId().intValue() + "]";
    }
  }

  @Override
  protected void onOk() {
    keyboardManager.removeListener(this);
    AuthCallback callback = new AuthCallback() {
      @Override
      public void onResult(boolean enabled) {
        if (enabled) {
          try {
            // saveVatRate fills vatRate and result, so it must run before checkVatRate reads the
            // value and before result is stored.
            saveVatRate();
            checkVatRate(store, vatRate);
            store.saveBonus(vatRate, false);
            // The letter table is written after the rate itself; a DatabaseException from either
            // call shows the database error and leaves the dialog open.
            store.saveVatRateLetters(result);
            if (refreshListener != null) {
              refreshListener.refresh();
            }
            dismiss();
          } catch (CodedException ce) {
            AppContext.getDialogs().showErrorCancellable(getActivity(), getString(R.string.lt_dialog_mem_vr_notvalid), ce.getMessage(), new CancelHandler(VatRateDialog.this));
            // Focus goes back to the rate field for any validation error, including the ones about
            // the letter.
            rateField.requestFocus();
          } catch (DatabaseException e) {
            AppContext.getDialogs().showErrorCancellable(getActivity(), getString(R.string.app_err_DatabaseError), e.getMessage(), new CancelHandler(VatRateDialog.this));
          }
        } else {
          TAppAndroPos.getInstance().getPrinterConfig().showPermissionDenied(
              Permission.EditVatRates, getActivity(), null, new CancelHandler(VatRateDialog.this));
        }
      }
    };

    TAppAndroPos.getInstance().getPrinterConfig().checkPermission(Permission.EditVatRates, getActivity(), callback);
  }

    /**
     * Checking tax-free forces "0.00", disables the field and unchecks tech-zero with that box's
     * listener detached. Without the detach, tech-zero's handler would run its unchecked branch,
     * set the text to "" and re-enable the field. Unchecking tax-free clears the field and enables
     * it.
     */
    private class TaxFreeCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            refreshTitle();
            if(isChecked) {  // zaznaczono; odznacz techZero
                rateField.setText("0.00");
                rateField.requestFocus();
                techZeroBox.setOnCheckedChangeListener(null); // odłącz listener, by odznaczenie nie wywołało jego obsługi
                techZeroBox.setChecked(false);
                techZeroBox.setOnCheckedChangeListener(techZeroListener); // i ustaw ponownie
            }
            else {
                rateField.setText("");
                rateField.clearFocus();
            }
            rateField.setEnabled(!isChecked);
        }
    };

    /**
     * Mirror of TaxFreeCheckListener: checking tech-zero forces "0.00" and unchecks tax-free
     * without running its handler, so checking one box always leaves the other unchecked.
     */
    private class TechZeroCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            refreshTitle();
            if(isChecked) {  // zaznaczono techZero; odznacz zwolnienie z podatku
                rateField.setText("0.00");
                rateField.requestFocus();
                taxFreeBox.setOnCheckedChangeListener(null); // odłącz listener, by odznaczenie nie wywołało jego obsługi
                taxFreeBox.setChecked(false);
                taxFreeBox.setOnCheckedChangeListener(taxFreeListener); // i ustaw ponownie
            }
            else {
                rateField.setText("");
                rateField.clearFocus();
            }
            rateField.setEnabled(!isChecked);
        }
    };
}
