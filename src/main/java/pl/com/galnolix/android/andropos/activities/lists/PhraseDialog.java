/*
 * Edits a Phrase's text, type and price level in a dialog. setData must supply the phrase,
 * database and refresh listener before the dialog is created, because onCreateDialog, loadFields
 * and getTitle read the phrase. onCreateDialog builds the type and price-level spinners, fills
 * them through loadFields, and may lock the form while a data exchange is pending. On OK,
 * saveFields copies the inputs into the phrase, validatePhrase checks the text, the phrase is
 * passed to the database, the refresh listener runs and the dialog closes; validation or database
 * errors show a message instead. PhraseTypeListener calls back into updatePriceLevelVisibility
 * when the type changes.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.catalog.CodedException;
import app.catalog.Phrase;
import app.catalog.Phrase.PhraseType;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt3.CancelHandler;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import device2.DeviceTypeDetector.DeviceType;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/** A phrase dialog */
public class PhraseDialog extends MemDialogBase {

  /**
   * The phrase being edited. saveFields changes it in place, even if validation then fails.
   */
  private Phrase phrase = null;
  private PosDatabase database = null;
  /**
   * Optional; when set, refresh is called after a successful save.
   */
  private ResourceProvider refreshListener = null;

  public PhraseDialog(DialogInterface.OnCancelListener cancel_listener) {
    cancelListener3 = cancel_listener;
  }

  private TextView phraseText = null;
  private Spinner typeSpinner = null;
  private Spinner priceLevelSpinner = null;
  private View priceLevelLayout = null;

  /**
   * Spinner position i corresponds to types.get(i); the list is rebuilt in onCreateDialog.
   */
  private final ArrayList<PhraseType> types = new ArrayList<>();

  /** Update phrase data with user input */
  private void saveFields() {
    String text = phraseText.getText().toString();
    phrase.setText(text);
    // pCommon is used only if the spinner has no valid selection, since every listed position maps
    // to a type.
    PhraseType type = PhraseType.pCommon;
    int pos = typeSpinner.getSelectedItemPosition();
    if (pos >= 0  &&  pos < types.size()) {
      type = types.get(pos);
    }
    phrase.setType(type);
    // Spinner positions are 0-based and price levels 1-based: the third entry, position 2, stores
    // level 3.
    int priceLevel = priceLevelSpinner.getSelectedItemPosition() + 1;
    phrase.setPriceLevel(priceLevel);
  }

  /**
   * Show the phrase data
   *
   */
  private void loadFields() {
    phraseText.setText(phrase.getText());
    // A null type, or a type not in the list such as pCommon, maps to position 0. The spinner then
    // shows pGastroComment, and saving would store that type.
    int typePos = -1;
    if (phrase != null  &&  phrase.getType() != null) {
      typePos = types.indexOf(phrase.getType());
    }
    if (typePos < 0) {
      typePos = 0;
    }
    typeSpinner.setSelection(typePos);
    // Levels 1 to 4 become positions 0 to 3.
    int priceLevelPos = phrase.getPriceLevel() - 1;
    priceLevelSpinner.setSelection(priceLevelPos);
    // Called explicitly so the price-level row matches the loaded type before any selection
    // listener is attached.
    updatePriceLevelVisibility();
  }

  /** Show/hide price level selection */
  @SuppressWarnings("WeakerAccess") /* accessed inside UI listener */
  final void updatePriceLevelVisibility() {
    // With no selection the position is -1; Math.max turns it into 0, the first listed type.
    int typePos = typeSpinner.getSelectedItemPosition();
    PhraseType selectedPhraseType = types.get(Math.max(typePos, 0));
    // The price-level row is shown only for pWZPhrase and pTrains phrases.
    boolean isPriceLevelPhrase = selectedPhraseType == PhraseType.pWZPhrase  ||
                                 selectedPhraseType == PhraseType.pTrains;
    priceLevelLayout.setVisibility(!isPriceLevelPhrase ? View.GONE : View.VISIBLE);
  }

  /**
   * Check if phrase is valid
   *
   * @param db the database to check
   * @param pg the phrase to check
   * @throws CodedException if invalid
   */
  private void validatePhrase(PosDatabase db, Phrase pg)
          throws CodedException {
    // The text is checked as entered, not trimmed, and must have 1 to 255 characters.
    if (pg.getText().isEmpty()) {
      throw new CodedException(getString(R.string.lt_dialog_mem_hl_valEmptyPhrase), -1);
    }
    if (pg.getText().length() > 255) {
      throw new CodedException(getString(R.string.lt_dialog_mem_hl_valTooLong), -1);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    TextChangeWatcher changeWatcher = new TextChangeWatcher();
    SpinnerListener memSpinnerListener = new SpinnerListener();
    // Next family devices use the platform dropdown item layout for the closed spinner; other
    // devices use the app's light layout.
    int spinnerResId = R.layout.su1_spinner_light_selected_item_simple;
    if (TAppAndroPos.getInstance().getDeviceProfile().isNextFamily())
      spinnerResId = android.R.layout.simple_spinner_dropdown_item;

    phraseText = contentView.findViewById(R.id.lt_dlg_hl_tvText);
    typeSpinner = contentView.findViewById(R.id.lt_dlg_hl_spType);
    priceLevelSpinner = contentView.findViewById(R.id.lt_dlg_hl_spPriceLevel);
    priceLevelLayout = contentView.findViewById(R.id.lt_dlg_hl_layPriceLevel);
    attachFocusTouch((EditText) phraseText);
    phraseText.setOnFocusChangeListener(this);

    // add types
    types.clear();
    // The type list always starts with pGastroComment and pWZPhrase. pTrains is added only when
    // the edited phrase already has that type, so it cannot be chosen for other phrases.
    types.add(PhraseType.pGastroComment);
    types.add(PhraseType.pWZPhrase);
    boolean isTrains = phrase != null  &&  phrase.getType() == PhraseType.pTrains;
    if (isTrains) {
      types.add(PhraseType.pTrains);
    }
    List<String> typeTitles = new ArrayList<>();
    for (PhraseType pt: types) {
      // Titles are built in the same order as types, so spinner positions line up with the list.
      typeTitles.add(getString(pt.getTitleResId()));
    }
    ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getActivity(), spinnerResId, typeTitles);
    typeAdapter.setDropDownViewResource(getDefaultId());
    typeSpinner.setAdapter(typeAdapter);

    // price levels
    List<String> priceLevels = new ArrayList<>();
    // Four fixed levels; positions 0 to 3 stand for levels 1 to 4.
    priceLevels.add(getString(R.string.app_priceLevel1));
    priceLevels.add(getString(R.string.app_priceLevel2));
    priceLevels.add(getString(R.string.app_priceLevel3));
    priceLevels.add(getString(R.string.app_priceLevel4));
    ArrayAdapter<String> priceLevelsAdapter = new ArrayAdapter<>(getActivity(), spinnerResId, priceLevels);
    priceLevelsAdapter.setDropDownViewResource(getDefaultId());
    priceLevelSpinner.setAdapter(priceLevelsAdapter);

    // Fields are filled before the listeners are attached and dirty is cleared, so loaded values
    // do not count as edits.
    loadFields();

    TAppAndroPos app = TAppAndroPos.getInstance();
    // The form is restricted while an exchange is needed, the main screen is not shown and the
    // connection mode is not PCMarket.
    if (app.isExchangeNeeded()  &&  !app.isMainShown() && app.getConnectionMode()!= TAppAndroPos.ConnectionMode.PCMarket) {
      View focusView;
      // For any type other than pGastroComment, the whole view tree is disabled, the lt_dialog_mem
      // subtree is re-enabled and the OK button is disabled below, so nothing can be saved. A
      // gastro comment keeps its form and loses only the type spinner.
      if (phrase.getType() != PhraseType.pGastroComment) {
        AndroidUtils.setViewTreeEnabled(contentView, false);
        AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.lt_dialog_mem), true);
        focusView = contentView.findViewById(R.id.dlg_mem_btnOk);
      } else {
        focusView = typeSpinner;
      }
      AndroidUtils.setViewTreeEnabled(focusView, false);
    }
    // A pTrains phrase keeps its type because the spinner is locked.
    if (isTrains) {
      typeSpinner.setEnabled(false);
    }
    phraseText.addTextChangedListener(changeWatcher);
    // PhraseTypeListener adds price-level visibility updates to the base spinner behaviour; the
    // price-level spinner uses the plain base listener.
    typeSpinner.setOnItemSelectedListener(new PhraseTypeListener(this));
    priceLevelSpinner.setOnItemSelectedListener(memSpinnerListener);
    dirty = false;
    phraseText.requestFocus();
    // On SunmiPortrait and Pax devices the window pans when the soft keyboard opens, instead of
    // using the default input mode.
    if (AppContext.getInstance().getDeviceProfile().getDeviceType()
                  .isOneOf(DeviceType.SunmiPortrait, DeviceType.Pax)) {
      Window window = dialog.getWindow();
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    return dialog;
  }

  /**
   * Must be called before the dialog is created. The phrase is stored as given and edited in place
   * later.
   */
  public void setData(Phrase phrase, PosDatabase db, ResourceProvider listener) {
    this.phrase = phrase;
    this.database = db;
    this.refreshListener = listener;
  }

  @Override
  protected int getLayoutId() {
    return R.attr.alt_dialog_mem_phrase;
  }

  @Override
  protected String getTitle() {
    // An id of zero or below means a new phrase; otherwise the title ends with the id, for example
    // " [id: 17]".
    return phrase.getId() <= 0
           ? getString(R.string.lt_dialog_mem_hl_newPhrase)
           : getString(R.string.lt_dialog_mem_hl_phrase) + " [id: " + phrase.getId() + "]";
  }

  @Override
  protected void onOk() {
    // Keyboard events stop before saving, whether or not the save succeeds.
    keyboardManager.removeListener(this);
    try {
      // Inputs are copied into the phrase before validation, so after a failure the phrase object
      // already holds the edited values.
      saveFields();
      validatePhrase(database, phrase);
      // Reached only after validation passes; a DatabaseException here shows an error and leaves
      // the dialog open.
      database.countByCategory(phrase, false);
      if (refreshListener != null) {
        refreshListener.refresh();
      }
      dismiss();
    } catch (CodedException ce) {
      AppContext.getDialogs()
                .showMessage(getActivity(), getString(R.string.alertUi_error), ce.getMessage(), new CancelHandler(this));
      phraseText.requestFocus();
    } catch (DatabaseException ex) {
      AppContext.getDialogs()
                .showMessage(getActivity(), getString(R.string.app_err_DatabaseError), ex.getMessage(), new CancelHandler(this));
    }
  }
}
