/*
 * Edits one catalog product in a dialog. onCreateDialog binds the views, loads the lists behind
 * the spinners from the database and calls fillFields to copy the product into the views. onOk
 * copies the views back through saveFieldsToProduct, validates the product, saves it and refreshes
 * the caller. setup must supply the product and database before the dialog is created. A barcode
 * can be typed, and BarcodeFocusListener acts when the field loses focus, or scanned, and accept
 * handles it; both paths check the EAN digit and may link a DRS product. Child dialogs take the
 * keyboard listener while open and give it back on close, and isSingleClick keeps their buttons
 * from opening them twice.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.barcode.BarcodeListener;
import app.barcode.BarcodeReader;
import app.catalog.BarcodeFormat;
import app.catalog.CodedException;
import app.catalog.FractionRecord;
import app.catalog.ItemCollection;
import app.catalog.MaterialList;
import app.catalog.OperatorList;
import app.catalog.PackagingRecord;
import app.catalog.Product;
import app.catalog.ProductField;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList2;
import app.catalog.ProductList;
import app.catalog.ProductPackage;
import app.catalog.ProductType;
import app.catalog.TerminalMode;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.PosDatabase.ModuleCode;
import app.db.QueryBuildException;
import app.db.QueryService;
import app.filter.ProductFilter;
import app.fileselect.FileListAdapter;
import app.fileselect.FileSelectionListener;
import app.fileselect.ImageFileFilter;
import app.fileselect.SelectionDialogFragment;
import app.auth.AuthCallback;
import app.auth.Permission;
import app.dialogs3.DialogHandle;
import app.melvilix.dialogs.MelviLixMembersDialog;
import app.receipt3.CancelHandler;
import app.ui.AppContext;
import app.ui.PrefsNamespace;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import app.util.ResultCallback;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import device2.DeviceTypeDetector;
import pl.com.galnolix.android.application.AlertService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Registered as the reader's only listener in onStart and removed in onPause, so scanned codes
 * reach accept only while the dialog is started.
 */
public class ProductItemDialog extends MemDialogBase implements BarcodeListener {
  /**
   * Drives which sections are visible for the chosen type. refreshTitle is skipped on the first
   * callback, because that one comes from the initial selection and not from the user.
   */
  protected class ProductTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    private boolean _selectionSeen = false;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // Pierwsze wywolanie pochodzi z ustawienia wartosci poczatkowej.
      if (_selectionSeen)
        refreshTitle();
      else
        _selectionSeen = true;

      // Visibility is recomputed on every callback, the first one included, so the layout follows
      // the type at once. productTypeAt maps positions past the filled slots to v99_Other.
      ProductType t = productTypeAt(productTypeSpinner.getSelectedItemPosition());
      updateFieldVisibility(t);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  }

  private Product product = null;
  private PosDatabase database = null;
  /**
   * Group tree loaded in onCreateDialog; spinner position i is item i of this list. It stays null
   * when loading fails, and saveFieldsToProduct then refuses to save.
   */
  private ProductGroupList2 productGroups = null;
  /**
   * Holds the rates in the same order as the VAT spinner once onCreateDialog has dropped the first
   * exempt rate, so a spinner position indexes this list directly in fillFields and
   * saveFieldsToProduct.
   */
  private List<VatRate> vatRates = new ArrayList<>();
  /**
   * Unit list behind the unit spinner, position for position. It is null when loading failed:
   * fillFields then shows no unit suffix, and saveFieldsToProduct refuses to save.
   */
  private OperatorList units = null;

  private TextView nameView = null;
  private TextView codeView = null;
  private TextView price1View = null;
  private TextView price2View = null;
  private TextView price3View = null;
  private TextView price4View = null;
  private TextView packageNameView = null;
  private TextView description1View = null;
  private TextView description2View = null;
  private TextView description3View = null;
  private TextView description4View = null;
  private TextView description5View = null;
  private TextView pkwiuView = null;
  private TextView soldAmountView = null;
  private TextView soldValueView = null;
  private TextView stockAmountView = null;

  private TextView gastroCommentsView = null;
  private CheckBox favoriteBox = null;
  private CheckBox isExisableBox = null;
  private CheckBox splitPaymentBox = null;
  private Spinner productTypeSpinner = null;
  private Spinner priceModifyLevelSpinner = null;
  private Spinner productGroupSpinner = null;
  private Spinner vatRateSpinner = null;
  private Spinner unitNameSpinner = null;
  /**
   * Maps type-spinner positions to types; unfilled slots keep v99_Other. Example: for an existing
   * product that is not a set, position 6 is v07_RECIPE; for a new product position 6 is
   * v06_MELVILIX and v07_RECIPE moves to 7.
   */
  private ProductType[] productTypes;
  private Spinner precisionSpinner = null;
  private Spinner gtuSpinner = null;
  private Spinner drsFractionSpinner = null;
  /**
   * Fractions in the DRS spinner's order, shifted by one because the spinner's first entry means
   * none. It stays null if loading failed.
   */
  private MaterialList drsFractionList;
  private ImageView productImage = null;
  private LinearLayout linkedPackageLayout = null;
  private View vatRateLayout = null;
  private View fractionLayout = null;
  private Button melviLixButton = null;
  private Button drsPackagesButton;

  /**
   * Box i stands for kitchen printer number i+1, so box 0 is printer 1 and box 9 is printer 10.
   */
  private CheckBox[] kPrnBoxes = new CheckBox[10];
  private CheckBox dishByWeightBox = null;

  /**
   * Once set through confirm, onOk calls its permission callback with true directly instead of
   * asking for authorization.
   */
  private boolean confirmed = false;         // Parametr okreslajacy czy uzytkownik zostal
  // sprawdzony wczesniej, czy ma wystarczajace uprawnienia.

  // Kolekcja dodatkowych kodow kreskowych.
  private ItemCollection additionalBarcodes = null;

  /**
   * Counts button clicks since the last onResult. isSingleClick is true only for the first click,
   * so a second tap before the child dialog closes does nothing.
   */
  private int clickCount = 0;

  /**
   * Called from onDestroyView with a DialogHandle for this dialog, however the dialog was closed.
   */
  private DialogInterface.OnCancelListener cancelListener = null;

  /**
   * The child dialog open right now, if any. While it is set, onActivityResult forwards results to
   * it instead of handling the package pick; setPackage and removePackage clear it so the
   * product-list result comes back here.
   */
  private MemDialogBase activeDialog = null;

  /**
   * Splits the comment box into one string per line, the reverse of the join at the end of
   * fillFields. The length check is needed because splitting an empty string gives one empty
   * element; empty text gives an empty array instead. Example: two lines "no onion" and "extra
   * sauce" become two entries, and a trailing line break adds no empty entry, since String.split
   * drops trailing empty strings.
   */
  private String[] getComments() {
    String[] result = new String[0];
    String input = gastroCommentsView.getText().toString();
    if (input.length() != 0)
      result = input.split(System.getProperty("line.separator"));
    return result;
  }

  /**
   * The dialog always uses full height; the listener is kept until onDestroyView.
   */
  public ProductItemDialog(android.content.DialogInterface.OnCancelListener cancelListener) {
    super();
    setFullHeight(true);
    this.cancelListener = cancelListener;
  }

  /**
   * When DRS is enabled and the product has no packaging links yet, looks up the DRS product tied
   * to the code through findProductByCode and, once the user agrees, adds a DRS link to it. The
   * lookups before the question run on the calling thread; the question and the link run on a new
   * thread.
   */
  private void autoCreateDrsTandem(TextView codeView) {
    if (!TAppAndroPos.getInstance().isDrsEnabled())
      return;

    try {
      ProductList currentPf = product.loadPackaging(database);
      // Any existing packaging link ends the method, so a tandem is offered only while the list is
      // empty.
      if (!currentPf.getItems().isEmpty())
        return;

      Product findProduct = findProductByCode(codeView.getText().toString());
      if (findProduct != null) {
        // askYesNo returns the answer as its result, so it waits for the user; asking from a
        // separate thread keeps the caller's thread free during that wait.
        new Thread() {
          @Override
          public void run() {
            try {
              if (AppContext.alerts().askYesNo(getActivity(),
                  getString(R.string.sup_drs_auto_tandem_title),
                  getString(R.string.sup_drs_auto_tandem_question, findProduct.getName()),
              false) == AlertService.DialogResult.YES) {
                // The single returnable package and DRS links exclude each other (setPackage
                // refuses while packaging exists), so the package id is cleared before the link is
                // added.
                product.setPackageId(0);
                ProductList pf = product.loadPackaging(database);
                ProductPackage drs = new ProductPackage();
                drs.setPackageId(findProduct.getProductId());
                drs.setProductId(product.getProductId());
                drs.setLinkType(ProductPackage.PackageLinkType.pltDRS);
                drs.setMultiplyMode(ProductPackage.QuantityMultiplier.mmQuantityMultiplied);
                drs.setRatio(Amounts.ONE);
                // The sort order continues after the last link: an empty list gives 1, and a last
                // link with order 3 gives 4.
                drs.setSortOrder(pf.size() == 0 ? 1 : pf.get(pf.size() - 1).getSortOrder()+1);
                pf.add(drs);

                // The view is changed only on the main thread; the displayed returnable-package
                // name is cleared to match the cleared package id.
                AndroidUtils.runOnMainThread(() -> {
                  try {
                    packageNameView.setText("");
                  } catch (Throwable e) {
                    AppContext.logger().logWithCause(Level.SEVERE, "Błąd podczas próby utworzenia automatycznego tamdemu DRS", e);
                  }
                });
                AppContext.logger().log(Level.INFO, String.format("Utworzono automatyczny tandem DRS: ProductName: %s -> PackageID: %s", nameView.getText() ,findProduct.getName()));
              }
            } catch (Throwable e) {
              AppContext.logger().logWithCause(Level.SEVERE, "Błąd podczas próby utworzenia automatycznego tamdemu DRS", e);
            }
          }
        }.start();
      }



    } catch (Throwable e) {
      AppContext.logger().logWithCause(Level.SEVERE, "Błąd podczas próby utworzenia automatycznego tamdemu DRS", e);
    }
  }

  /**
   * Copies every product value into the views and loads the working copy of the extra barcodes.
   * onCreateDialog calls it once, before any change listener is attached, so filling the views
   * does not count as an edit.
   */
  private void fillFields() {
    nameView.setText(product.getName());
    codeView.setText(product.getBarcode());
    price1View.setText(formatPrice(product.getPrice1()));
    price2View.setText(formatPrice(product.getPrice2()));
    price3View.setText(formatPrice(product.getPrice3()));
    price4View.setText(formatPrice(product.getPrice4()));
    description1View.setText(product.getDescription1());
    description2View.setText(product.getDescription2());
    description3View.setText(product.getDescription3());
    description4View.setText(product.getDescription4());
    description5View.setText(product.getDescription5());
    pkwiuView.setText(product.getPkwiu());

    // Obiekt jednostki miary moze byc NULLem, gdy towar ma przypisana nieaktywna jednostke.
    UnitName un = null;
    // units is null if loading failed in onCreateDialog; the lookup is then skipped, and the
    // product is treated as having no unit.
    if (units != null)
      un = units.findById(product.getUnitNameId());
    String unitName = "";
    if (un != null) {
      unitName = " " + un.getName4();
    }
    else
    {
      // Without a unit object, the warning is logged and shown. The sold amount gets no unit
      // suffix, and the unit spinner stays at position 0, so a save assigns the first listed unit,
      // as the message says.
      String err = String.format("Przed edycją towarów przypisano pierwszą aktywną jednostkę miary. Prawdopodobnie towar był w niekatywnej jednostce. UnitNameId = %d", product.getUnitNameId());
      AppContext.logger().log(Level.WARNING, err);
      Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
    }
    // The sold amount uses three digits followed by the unit suffix built above, which is empty
    // when no unit was found.
    soldAmountView.setText(product.getSoldAmount().formatWithDigits(3) + unitName);
    soldValueView.setText(product.getSoldValue().format("0.00"));
    this.stockAmountView.setText(product.getStockAmount().format("0.000"));
    favoriteBox.setChecked(product.getFavorite() != 0);
    isExisableBox.setChecked(product.isExcisable());
    splitPaymentBox.setChecked(product.isSplitPayment());
    this.dishByWeightBox.setChecked(product.isDishByWeight());
    // indexOfProductType falls back to 0, the article position, for a type the spinner does not
    // offer.
    this.productTypeSpinner.setSelection(indexOfProductType(product.getType()));
    // Visibility is also set here because the selection listener is attached only later in
    // onCreateDialog.
    updateFieldVisibility(productTypeAt(productTypeSpinner.getSelectedItemPosition()));
    // Relies on the spinner position being equal to the TerminalMode code; saveFieldsToProduct
    // converts back with fromCode on the position.
    priceModifyLevelSpinner.setSelection(product.getPriceModifyLevel().getCode());

    // A negative indexOfId result (group not in the tree) and a missing group list both select the
    // first group.
    int ri = 0;
    if (productGroups != null)
      ri = productGroups.indexOfId(product.getGroupId());
    productGroupSpinner.setSelection(ri < 0 ? 0 : ri);

    ri = 0;
    if (un != null)
      ri = units.indexOfId(product.getUnitNameId());
    unitNameSpinner.setSelection(ri < 0 ? 0 : ri);

    // Rates are matched by value in cents, not by id, and the first match wins. With no match,
    // position 0 stays, which also covers a product whose rate was dropped from the list.
    VatRate rate = product.getVatRate();
    ri = 0;
    for (int rii = 0; rii < vatRates.size(); rii++) {
      if (vatRates.get(rii).getValueCents() == rate.getValueCents()) {
        ri = rii;
        break;
      }
    }
    vatRateSpinner.setSelection(ri);

    // A non-empty stored path loads the product's bitmap; an empty path shows the placeholder
    // icon.
    if (!product.getImagePath().isEmpty()) {
      productImage.setImageBitmap(product.getImage());
    } else
      productImage.setImageResource(R.drawable.icon_photo_128);

    String packageName = "";
    // Only the name and barcode columns of the package product are read. A read error is logged
    // and leaves the displayed name empty.
    if (product.getPackageId() > 0) {
      try {
        Product package_ = database.getProduct(product.getPackageId(), PosDatabase.ProductColumn.ifName, PosDatabase.ProductColumn.ifDefaultBarcode, PosDatabase.ProductColumn.ifTangoBarcode);
        packageName = String.format("%s (%s: %s)", package_.getName(), getString(R.string.lt_dialog_mem_pi_packageBarcode), package_.getBarcode());
      } catch (DatabaseException e) {
        AppContext.logger().log(Level.SEVERE, "Błąd odczytu opakowania zwrotnego dla towaru \"" + product.getName() + "\".");
      }
    }
    packageNameView.setText(packageName);

    // Stored precision codes map to spinner positions as the inverse of the switch in
    // saveFieldsToProduct: -999 to 0, 0 to 1, 99 to 2, 98 to 3, -1 to 4, -2 to 5, -3 to 6. Any
    // other code shows as position 0 and is saved back as -999.
    switch (product.getPrecision()) {
      case -999:
        precisionSpinner.setSelection(0);
        break;
      case -3:
        precisionSpinner.setSelection(6);
        break;
      case -2:
        precisionSpinner.setSelection(5);
        break;
      case -1:
        precisionSpinner.setSelection(4);
        break;
      case 0:
        precisionSpinner.setSelection(1);
        break;
      case 99:
        precisionSpinner.setSelection(2);
        break;
      case 98:
        precisionSpinner.setSelection(3);
        break;
      default:
        precisionSpinner.setSelection(0);
        break;
    }

    // A null GTU is shown as gtu00, and saveFieldsToProduct turns gtu00 back into null.
    ModuleCode gtuCode = product.getGtu();
    if (gtuCode == null)
      gtuSpinner.setSelection(ModuleCode.gtu00.getSortOrder());
    else
      gtuSpinner.setSelection(gtuCode.getSortOrder());

    // The spinner position is the list position plus one, because entry 0 is the none entry.
    if (product.getDrsFractionId() == null)
      drsFractionSpinner.setSelection(0);
    else {
      int selection = drsFractionList != null ? drsFractionList.positionOf(product.getDrsFractionId()) : 0;
      drsFractionSpinner.setSelection(selection + 1);
    }

    // A clone is kept so the barcodes dialog edits this copy; it reaches the product only through
    // setProductDetails in saveFieldsToProduct. After a read error the copy starts empty and the
    // error is shown.
    try {
      additionalBarcodes = product.loadProductDetails(database).clone();
    } catch (DatabaseException ex) {
      additionalBarcodes = new ItemCollection();
      AppContext.alerts().showExceptionRes(getActivity(), R.string.lt_dialog_mem_pi_readAddBarcodesError, ex);
    }

    // Printer numbers outside 1 to 10 are ignored; number 3, for example, checks kPrnBoxes[2].
    // Boxes are only checked here, never cleared.
    for (Integer kp : product.getKitchenPrinters()) {
      if ((kp <= 10) && (kp >= 1)) {
        kPrnBoxes[kp - 1].setChecked(true);
      }
    }

    // Joins the stored comments with the line separator, with none after the last; getComments
    // splits them back.
    String[] comments = product.getComments();
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < comments.length) {
      sb.append(comments[i]);
      if (i < comments.length - 1)
        sb.append(System.getProperty("line.separator"));
      i++;
    }
    gastroCommentsView.setText(sb.toString());
  }

  /**
   * Opens the extra-barcodes editor on the working copy, with the code currently typed, which is
   * not yet saved. The keyboard listener is taken away while the editor is open and restored when
   * it is cancelled or when opening fails.
   */
  private void showBarcodesDialog() {
    keyboardManager.removeListener(this);
    try {
      AdditionalBarcodesDialog dialog = new AdditionalBarcodesDialog();
      PosDatabase db = TAppAndroPos.getInstance().getDatabase();
      dialog.setup(additionalBarcodes, product, codeView.getText().toString(), db,
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              //Odblokowujemy na wyjściu
              keyboardManager.addListener(ProductItemDialog.this);
            }
          });
      dialog.show(getActivity().getSupportFragmentManager(), "");
    } catch (Exception ex) {
      AppContext.alerts().showMessage(getActivity(), getString(R.string.alertUi_error), ex.getMessage(), new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          //Odblokowujemy na wyjściu
          keyboardManager.addListener(ProductItemDialog.this);
        }
      });
    }
  }

  private void clearImage() {
    product.setImagePath("");
    refreshTitle();
    productImage.setImageResource(R.drawable.icon_photo_128);
  }

  /**
   * The input lock is taken first; when no set dialog opens (another type, or the set cannot be
   * read), it is released here at once.
   */
  private void openMelviLix() {
    keyboardManager.removeListener(this);
    // Only the set type opens the member dialog. The type is read from the spinner, so an unsaved
    // type change counts.
    if (productTypeAt(productTypeSpinner.getSelectedItemPosition()) == ProductType.v06_MELVILIX) {
      try {
        MelviLixMembersDialog dialog = new MelviLixMembersDialog();
        activeDialog = dialog;
        // The set members are loaded and attached to the product before the dialog receives it.
        product.setMelviLix(database.loadMelviLix(product.getProductId(), product));
        dialog.setup(product, new DialogCloseCallback());
        dialog.show(getActivity().getSupportFragmentManager(), "");
        // Returning here leaves the listener removed; DialogCloseCallback restores it and resets
        // the click count when the set dialog ends.
        return;
      } catch (DatabaseException ex) {
        AppContext.alerts().showError(getActivity(), "", ex.getMessage(), ex);
        clearActiveDialog();
      }
    }
    // Reached when no set dialog opened: restores the keyboard listener and resets the click
    // count.
    new DialogCloseCallback().close();
  }

  //Usuniecie skojarzenia z wybranym opakowaniem zwrotnym
  private void removePackage() {
    clearActiveDialog();
    // When no package was linked, nothing changes and the title is not refreshed.
    if (product.getPackageId() != 0) {
      product.setPackageId(0);
      packageNameView.setText("");
      refreshTitle();
    }
  }

  /**
   * Starts the product list in selection mode to pick a returnable package. The chosen ProductId
   * comes back to onActivityResult under request code 5001.
   */
  private void setPackage() {
    // With no active child dialog, onActivityResult handles the result itself instead of
    // forwarding it.
    clearActiveDialog();

    // Opakowania nie mozna wybrac, gdy towar ma juz powiazane opakowania DRS.
    try {
      ProductList pf = product.loadPackaging(database);
      // Any existing packaging link blocks picking a returnable package, and the user is told why.
      if (pf.size() > 0) {
        AppContext.alerts().showInfo(getActivity(), getString(R.string.sup_drs_lock_warning_info), getString(R.string.sup_drs_lock_warning_descr));
        return;
      }
    } catch (DatabaseException ex) {
      AppContext.alerts().showMessage(getActivity(), getString(R.string.alertUi_error), ex.getMessage(), new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          //Odblokowujemy na wyjściu
          keyboardManager.addListener(ProductItemDialog.this);
        }
      });
    }

    Intent intent = new Intent(getActivity(), ActivityProductsList.class);
    // SelectAction 1 is the value onActivityResult requires before it reads ProductId.
    intent.putExtra("SelectAction", 1);
    intent.putExtra("SelectSubAction", 1);
    getActivity().startActivityForResult(intent, 5001);
  }

  /**
   * Opens the image browser in the folder saved under FileBrowser_ImgSel, or at the external
   * storage root when none is saved.
   */
  private void pickImage() {
    PrefsNamespace cfg = AppContext.settings().getNamespace("UI");
    String defaultPath = cfg.getString("FileBrowser_ImgSel", Environment.getExternalStorageDirectory().getPath());
    File file = new File(defaultPath);
    // listFiles returns null when the path is not a readable directory; the browser then starts at
    // the external storage root.
    File[] subFiles = file.listFiles();
    File startPath;
    if (subFiles == null)
      startPath = new File(Environment.getExternalStorageDirectory().getPath());
    else
      startPath = new File(cfg.getString("FileBrowser_ImgSel", Environment.getExternalStorageDirectory().getPath()));

    FileListAdapter adapter = new FileListAdapter(getActivity(), startPath,
        new ImageFileFilter(ImageFileFilter.IMAGE_EXTENSIONS));
    // ImageFileListener receives the folder and file choices; the filter limits the listing to
    // IMAGE_EXTENSIONS.
    SelectionDialogFragment dialog = new SelectionDialogFragment(startPath.getPath(), false, adapter, new ImageFileListener(), true);
    adapter.setOwnerFragment(dialog);
    dialog.show(getActivity().getSupportFragmentManager(), "TAG_MENUITEM_SELECTICON");
  }

  /**
   * Opens the DRS package editor on the product's current packaging list. Becoming activeDialog
   * makes activity results go to it. The keyboard listener comes back through DialogCloseCallback,
   * or when the error message is closed.
   */
  private void openDrsPackages() {
    keyboardManager.removeListener(this);
    try {
      ProductList pf = product.loadPackaging(database);
      SupAndDrsDialog dialog = new SupAndDrsDialog();
      dialog.setup(product, pf, new DialogCloseCallback());
      dialog.setFullHeight(true);
      activeDialog = dialog;
      dialog.show(getActivity().getSupportFragmentManager(), "TDialogMem_SupAndDrs");
    } catch (Exception ex) {
      AppContext.alerts().showMessage(getActivity(), getString(R.string.alertUi_error), ex.getMessage(), new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          keyboardManager.addListener(ProductItemDialog.this);
        }
      });
    }
  }

  /**
   * Only forgets the reference; the child dialog itself is not closed here.
   */
  private void clearActiveDialog() {
    if (activeDialog != null) {
      activeDialog = null;
    }
  }

  /**
   * Success and failure take the same path: this dialog is registered with keyboardManager again,
   * and onResult resets clickCount so the buttons work again.
   */
  private class DialogCloseCallback implements ResultCallback {
    private void close() {
      keyboardManager.addListener(ProductItemDialog.this);
      onResult();
    }

    @Override
    public void onSuccess(Object sender) {
      close();
    }

    @Override
    public void onFailure(Object sender) {
      close();
    }
  }

  /**
   * Handles choices from the image browser: each folder entered becomes the next start folder, and
   * a chosen file becomes the product image.
   */
  private class ImageFileListener extends FileSelectionListener {
    @Override
    protected boolean onDirectorySelected(File directory) {
      PrefsNamespace cfg = AppContext.settings().getNamespace("UI");
      cfg.putString("FileBrowser_ImgSel", directory.getPath());
      cfg.save();
      return false;
    }

    @Override
    protected void onFileSelected(File file) {
      try {
        product.setImagePath("file://" + file.getCanonicalPath());
        refreshTitle();
        if (!product.getImagePath().isEmpty()) {
          productImage.setImageBitmap(product.getImage());
        } else
          productImage.setImageResource(R.drawable.icon_photo_128);
      } catch (IOException ex) {
        AppContext.alerts().showExceptionRes(ProductItemDialog.this.getActivity(), R.string.alertUi_error, ex);
      }
    }
  }

  /**
   * Always throws. With a cause, such as a parse failure, the exception keeps the cause; without
   * one, the field's code is attached, and onOk reads that code to move focus. The message is the
   * bad-value text followed by the quoted field name.
   */
  private void throwFieldError(int messageId, ProductField field, Throwable cause) throws CodedException {
    if (cause != null) {
      throw new CodedException(getString(R.string.lt_dialog_mem_badFieldValue) + " \"" + getString(messageId) + '"', cause);
    } else {
      throw new CodedException(getString(R.string.lt_dialog_mem_badFieldValue) + " \"" + getString(messageId) + '"',
          field.getCode());
    }
  }

  /**
   * Rejects a barcode that another product already uses and, unless duplicate names are allowed, a
   * name that another product already uses. onOk calls it after the fields are copied and
   * product.validate has passed.
   */
  private void validateBarcodeAndName(QueryService db, Product product) throws DatabaseException, CodedException {
    try {
      // A product found under this barcode is an error unless it is the product being edited. The
      // CodedException thrown here passes through the catch, which rethrows everything except
      // QueryBuildException.
      Product product2 = db.buildSearchQuery(product.getBarcode(), true, PosDatabase.ProductColumn.ifName);
      if (product.getProductId() > 0 && product.getProductId() == product2.getProductId()) {
        //Jeśli znaleziono ten sam towar (ten sam kod kreskowy), to nie wyrzucamy blędu.
      } else
        throw new CodedException(getString(R.string.activity_pl_barcodeExists) + ": \"" + product2.getName() + "\".",
            ProductField.vt0_Barcode.getCode());
    } catch (Exception ex) {
      // buildSearchQuery reports "not found" with a QueryBuildException: a barcode no product has is accepted.
      if (!(ex instanceof QueryBuildException)) throw ex;
    }

    // Sprawdzamy tylko gdy nie zezwolono na powtarzajace sie nazwy towarow.
    if (!TAppAndroPos.getInstance().isDuplicateNameAllowed()) {
      // countMatching gives the ids of products with exactly this name. A new product (id 0 or
      // less) fails on any match; an edited product fails only if some id other than its own
      // appears. Example: editing product 42 passes with {42} and fails with {42, 17}.
      int[] items = db.countMatching(PosDatabase.ProductColumn.ifName, ProductFilter.ofNameEquals(product.getName()));
      if (items != null && items.length != 0) {
        if (product.getProductId() <= 0)
          throw new CodedException(getString(R.string.activity_pl_nameExists), ProductField.vt0_Name.getCode());
        for (int item : items)
          if (item != product.getProductId()) {
            throw new CodedException(getString(R.string.activity_pl_nameExists), ProductField.vt0_Name.getCode());
          }
      }
    }
  }

  // Poprawia cyfre kontrolna kodow EAN-13 i EAN-8.
  private void validateEan(TextView codeView) {
    // Acts only when the checksum option is on and the text has 13 or 8 characters; other lengths
    // are left alone. The checksum helper returns the code with the correct last digit. If that
    // differs from the input, the field gets the corrected code and the user is told which digit
    // is right.
    if (TAppAndroPos.getInstance().isEanChecksumChecked()) {
      String code = codeView.getText().toString();
      String msg;
      String correct;
      int len = code.length();
      if (len == 13) {
        correct = StringUtils.ean13Checksum(code);
        if (correct.equals(code)) {
          return;
        }
        this.codeView.setText(correct);
        // charAt(12) is the check digit of the corrected 13-character code; charAt(7) below plays
        // the same part for 8 characters.
        msg = String.format(getString(R.string.lt_dialog_mem_pi_badEANChecksum), code, correct.charAt(12));
      } else if (len == 8) {
        correct = StringUtils.ean8Checksum(code);
        if (correct.equals(code)) {
          return;
        }
        this.codeView.setText(correct);
        msg = String.format(getString(R.string.lt_dialog_mem_pi_badEANChecksum), code, correct.charAt(7));
      } else {
        return;
      }
      AppContext.alerts().showInfo(getActivity(), "", msg);
    }
  }

  /**
   * Falls back to 0, the article position, for a type that is not in the spinner.
   */
  private int indexOfProductType(ProductType type) {
    for (int i = 0; i < productTypes.length; i++) {
      if (productTypes[i] == type)
        return i;
    }
    return 0;
  }

  /**
   * Positions past the array give v99_Other; the unfilled slots of the 20-slot array hold
   * v99_Other as well.
   */
  private ProductType productTypeAt(int index) {
    if (index < productTypes.length)
      return productTypes[index];
    else
      return ProductType.v99_Other;
  }

  /**
   * Copies the views back into product in place, so a later failure in validation or saving leaves
   * the product object already changed. Throws CodedException for unparsable numbers or missing
   * lookup lists. Nothing is written to the database here.
   */
  private void saveFieldsToProduct() throws CodedException {
    Integer drsFractionId;
    String code;
    int i;

    product.setName(nameView.getText().toString());
    // The short name is the first 40 characters of the name.
    product.setShortName(StringUtils.truncate(product.getName(), 40));
    code = codeView.getText().toString();
    // With the ignore-leading-zeros option, codes of at most 5 characters after trim lose their
    // leading zeros but keep one digit: "00042" becomes "42" and "000" becomes "0", while the
    // 7-character "0001234" stays. The lookahead (?!$) stops the removal before the end of the
    // string.
    if (TAppAndroPos.getInstance().isIgnoreLeadingZeroes()) {
      code = code.trim();
      if (code.length() <= 5)
        code = code.replaceFirst("^0+(?!$)", "");
    }
    product.setBarcode(code, true);
    try {
      // A NumberFormatException stops the copy at that price through throwFieldError.
      product.setPrice1(Amounts.parse(price1View.getText().toString()));
    } catch (NumberFormatException ex) {
      throwFieldError(R.string.app_priceLevel1, ProductField.vt0_Price1, ex);
    }
    try {
      product.setPrice2(Amounts.parse(price2View.getText().toString()));
    } catch (NumberFormatException ex) {
      throwFieldError(R.string.app_priceLevel2, ProductField.vt0_Price2, ex);
    }
    try {
      product.setPrice3(Amounts.parse(price3View.getText().toString()));
    } catch (NumberFormatException ex) {
      throwFieldError(R.string.app_priceLevel3, ProductField.vt0_Price3, ex);
    }
    try {
      product.setPrice4(Amounts.parse(price4View.getText().toString()));
    } catch (NumberFormatException ex) {
      throwFieldError(R.string.app_priceLevel4, ProductField.vt0_Price4, ex);
    }

    product.setDescription1(description1View.getText().toString());
    product.setDescription2(description2View.getText().toString());
    product.setDescription3(description3View.getText().toString());
    product.setDescription4(description4View.getText().toString());
    product.setDescription5(description5View.getText().toString());
    product.setPkwiu(pkwiuView.getText().toString());
    product.setFavorite(favoriteBox.isChecked() ? 1 : 0);
    product.setExcisable(isExisableBox.isChecked());
    product.setSplitPayment(splitPaymentBox.isChecked());
    product.setDishByWeight(dishByWeightBox.isChecked());
    product.setType(productTypeAt(productTypeSpinner.getSelectedItemPosition()));
    product.setPriceModifyLevel(TerminalMode.fromCode(priceModifyLevelSpinner.getSelectedItemPosition()));
    // Spinner positions can only be resolved against the loaded lists, so a failed load in
    // onCreateDialog stops the save here with a database error tied to the name field.
    if (productGroups == null || units == null) {
      throw new CodedException(getString(R.string.app_err_DatabaseError), ProductField.vt0_Name.getCode());
    }
    // The spinner position indexes the same list the spinner was built from.
    product.setProductGroupId(productGroups.get(productGroupSpinner.getSelectedItemPosition()).getGroupId());

    product.setUnitNameId(units.get(unitNameSpinner.getSelectedItemPosition()).getId());

    VatRate saveVat = null;
    VatRate vatToZw = null;
    try {
      // This local list shadows the vatRates field only inside the try; the spinner lookup below
      // uses the field.
      VatRateList vatRates = database.getVatRates(false, true, false);
      // -1 is the ZW (exempt) rate's value key (VatRate.getValueCents). If loading fails, the
      // spinner rate is used.
      vatToZw = vatRates.getByRate(-1);
    } catch (DatabaseException ex) {
      AppContext.logger().logWithCause(Level.SEVERE, "Błąd podczas próby odczytu stawki ZW z bazy.", ex);
    }

    // Opakowania zwrotne i opakowania DRS dostaja stawke ZW.
    if ((product.getType() == ProductType.v01_PACKAGE || product.getType() == ProductType.v10_PACKAGE_DRS) && vatToZw != null) {
      if (product.getVatRate().getRateId() != vatToZw.getRateId())
        saveVat = vatToZw;
    }

    if (saveVat == null)
      product.setVatRate(vatRates.get(vatRateSpinner.getSelectedItemPosition()));
    else
      product.setVatRate(saveVat);

    // Only articles keep a linked returnable package, matching the package row that
    // updateFieldVisibility shows only for articles.
    if (product.getType() != ProductType.v00_ARTICLE)
      product.setPackageId(0);

    // The inverse of the precision switch in fillFields; any other position falls to the default,
    // -999.
    switch (precisionSpinner.getSelectedItemPosition()) {
      default:
        product.setPrecision(-999);
        break;
      case 1:
        product.setPrecision(0);
        break;
      case 2:
        product.setPrecision(99);
        break;
      case 3:
        product.setPrecision(98);
        break;
      case 4:
        product.setPrecision(-1);
        break;
      case 5:
        product.setPrecision(-2);
        break;
      case 6:
        product.setPrecision(-3);
        break;
    }

    // gtu00 is stored as null, the form fillFields reads back as gtu00.
    ModuleCode gtu_ = ModuleCode.fromValue(gtuSpinner.getSelectedItemPosition());
    if (gtu_.equals(ModuleCode.gtu00))
      product.setGtu(null);
    else
      product.setGtu(gtu_);

    // Entry 0 means no fraction. Other positions index drsFractionList one lower, so position 3
    // takes the fraction at index 2.
    if (drsFractionSpinner.getSelectedItemPosition() == 0)
      drsFractionId = null;
    else
      drsFractionId = drsFractionList.get(drsFractionSpinner.getSelectedItemPosition() - 1).getId();
    product.setDrsFractionId(drsFractionId);

    try {
      // The stock amount is parsed like the prices, and a parse failure points at the stock field.
      product.setStockAmount(Amounts.parse(stockAmountView.getText().toString()));
    } catch (NumberFormatException ex) {
      throwFieldError(R.string.lt_dialog_mem_pi_stock, ProductField.vt0_StockAmount, ex);
    }

    // The working barcode copy from fillFields, with any edits made in the barcodes dialog, is
    // handed to the product here.
    product.setProductDetails(additionalBarcodes);
    ArrayList<Integer> kps = new ArrayList<>();
    // Checked boxes become printer numbers 1 to 10; boxes 0 and 4 checked give [1, 5].
    for (i = 0; i < kPrnBoxes.length; i++) {
      if (kPrnBoxes[i].isChecked()) {
        kps.add(i + 1);
      }
    }
    product.setKitchenPrinters(kps);

    product.setComments(getComments());
  }

  // Szuka towaru DRS powiazanego z opakowaniem o podanym kodzie.
  private Product findProductByCode(String barcode) throws DatabaseException {
    // Returns the first product linked to the fraction of the packaging registered under the
    // barcode, or null when there is no packaging or no linked product. Linked ids are requested
    // with flag true first, and with false only when that gives none.
    PackagingRecord packagingRecord = database.findPackagingByEan(barcode, true, false);
    if (packagingRecord == null)
      return null;

    String operatorIdStr = packagingRecord.getExtFrakId();
    FractionRecord fraction = null;
    if (operatorIdStr != null)
      fraction = database.findFractionByExtId(StringUtils.parseIntOr(operatorIdStr, -1));
    // With no fraction found, id 0 is used for the linked-id lookups.
    int paymentPlanId = fraction != null ? fraction.getId() : 0;
    Integer[] prevProducts;
    Integer prevProduct = 0;
    prevProducts = database.getLinkedIds(paymentPlanId, true);
    if (prevProducts == null || prevProducts.length == 0)
      prevProducts = database.getLinkedIds(paymentPlanId, false);
    if (prevProducts != null && prevProducts.length > 0) {
      prevProduct = prevProducts[0];
    }
    // A first linked id of 0, like having no ids, means no product.
    if (prevProduct == 0)
      return null;

    return database.getProduct(prevProduct);
  }

  /**
   * The set type (v06_MELVILIX) shows only the gastro section and hides prices, descriptions, VAT,
   * product type and the other rows; every other type shows them and hides gastro. After that, the
   * linked package row shows only for articles, the VAT row only for types that are not packages,
   * and the fraction row only for v10.
   */
  private void updateFieldVisibility(ProductType t) {
    if (t == ProductType.v06_MELVILIX) {
      contentView.findViewById(R.id.lt_dlg_pi_ltGastroParams).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.lt_dlg_pi_ltPrices).setVisibility(View.GONE);
      contentView.findViewById(R.id.lt_dlg_pi_ltSpinners2).setVisibility(View.GONE);
      contentView.findViewById(R.id.lt_dlg_pi_ltPrecission).setVisibility(View.GONE);
      contentView.findViewById(R.id.lt_dlg_pi_ltLinkedPackage).setVisibility(View.GONE);
      contentView.findViewById(R.id.lt_dlg_pi_ltDescriptions).setVisibility(View.GONE);
      contentView.findViewById(R.id.lt_dlg_pi_ltTotalizers).setVisibility(View.GONE);
      contentView.findViewById(R.id.lt_dlg_pi_cbIsExisable).setVisibility(View.GONE);
      contentView.findViewById(R.id.lt_dlg_pi_ltPkwiu).setVisibility(View.GONE);
      contentView.findViewById(R.id.lt_dlg_pi_ltVatRate).setVisibility(View.GONE);
      contentView.findViewById(R.id.lt_dlg_pi_ltProductType).setVisibility(View.GONE);
    } else {
      contentView.findViewById(R.id.lt_dlg_pi_ltGastroParams).setVisibility(View.GONE);
      contentView.findViewById(R.id.lt_dlg_pi_ltPrices).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.lt_dlg_pi_ltSpinners2).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.lt_dlg_pi_ltPrecission).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.lt_dlg_pi_ltLinkedPackage).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.lt_dlg_pi_ltDescriptions).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.lt_dlg_pi_ltTotalizers).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.lt_dlg_pi_cbIsExisable).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.lt_dlg_pi_ltPkwiu).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.lt_dlg_pi_ltVatRate).setVisibility(View.VISIBLE);
      contentView.findViewById(R.id.lt_dlg_pi_ltProductType).setVisibility(View.VISIBLE);
    }

    if (t == ProductType.v00_ARTICLE) {
      linkedPackageLayout.setVisibility(View.VISIBLE);
    } else {
      linkedPackageLayout.setVisibility(View.GONE);
    }

    if (t.isPackage()) {
      // INVISIBLE hides the VAT row but keeps its space in the layout, unlike GONE.
      vatRateLayout.setVisibility(View.INVISIBLE);
    } else {
      vatRateLayout.setVisibility(View.VISIBLE);
    }
    if (t == ProductType.v10_PACKAGE_DRS) {
      fractionLayout.setVisibility(View.VISIBLE);
    } else {
      fractionLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Zero is shown as empty text and any other value with two decimals, so 12.5 becomes "12.50".
   */
  private String formatPrice(Decimal p) {
    if (p.isZero())
      return "";
    else
      return p.format("0.00");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // contentView is ready after super.onCreateDialog; every view lookup below uses it.
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    // These watchers are attached only after fillFields, so loading the values does not reach
    // them; dirty is also reset at the end.
    TextChangeWatcher textListener = new TextChangeWatcher();
    CheckBoxListener checkBoxListener = new CheckBoxListener();

    nameView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etName);
    codeView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etCode);
    price1View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etPrice1);
    price2View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etPrice2);
    price3View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etPrice3);
    price4View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etPrice4);
    packageNameView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etPackageName);
    description1View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etDesc1);
    description2View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etDesc2);
    description3View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etDesc3);
    description4View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etDesc4);
    description5View = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etDesc5);
    pkwiuView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etPkwiu);
    soldAmountView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etSoldAmount);
    soldValueView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etSoldValue);
    stockAmountView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etStockAmount);

    gastroCommentsView = (TextView) contentView.findViewById(R.id.lt_dlg_pi_etGastroComments);

    favoriteBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbFavorite);
    isExisableBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbIsExisable);
    splitPaymentBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbIsSplitPayment);
    dishByWeightBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbIsDishByWeight);

    productImage = (ImageView) contentView.findViewById(R.id.lt_dlg_pi_imgProductImage);
    drsPackagesButton = (Button) contentView.findViewById(R.id.lt_dlg_btn_sup_drs_packages);
    ImageButton pickPackageButton = (ImageButton) contentView.findViewById(R.id.lt_dlg_pi_btnPackageSet);
    ImageButton removePackageButton = (ImageButton) contentView.findViewById(R.id.lt_dlg_pi_btnPackageRemove);
    ImageButton pickBarcodesButton = (ImageButton) contentView.findViewById(R.id.lt_dlg_pi_btnAdditionalBarcodes);
    linkedPackageLayout = (LinearLayout) contentView.findViewById(R.id.lt_dlg_pi_ltLinkedPackage);
    vatRateLayout = contentView.findViewById(R.id.lt_dlg_pi_ltVatRate);
    fractionLayout = contentView.findViewById(R.id.lt_dlg_pi_fraction);
    melviLixButton = (Button) contentView.findViewById(R.id.lt_dlg_pi_btnMelviLix);

    // Checkboxy nr drukarek.
    kPrnBoxes[0] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn0);
    kPrnBoxes[1] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn1);
    kPrnBoxes[2] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn2);
    kPrnBoxes[3] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn3);
    kPrnBoxes[4] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn4);
    kPrnBoxes[5] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn5);
    kPrnBoxes[6] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn6);
    kPrnBoxes[7] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn7);
    kPrnBoxes[8] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn8);
    kPrnBoxes[9] = (CheckBox) contentView.findViewById(R.id.lt_dlg_pi_cbKPrn9);

    // The casts require these layout views to be EditText; the focus listeners below also store
    // them as the focused EditText.
    attachFocusTouch((EditText) nameView);
    attachFocusTouch((EditText) codeView);
    attachFocusTouch((EditText) price1View);
    attachFocusTouch((EditText) price2View);
    attachFocusTouch((EditText) price3View);
    attachFocusTouch((EditText) price4View);
    attachFocusTouch((EditText) pkwiuView);
    attachFocusTouch((EditText) description1View);
    attachFocusTouch((EditText) description2View);
    attachFocusTouch((EditText) description3View);
    attachFocusTouch((EditText) description4View);
    attachFocusTouch((EditText) description5View);
    attachFocusTouch((EditText) stockAmountView);
    attachFocusTouch((EditText) gastroCommentsView);

    // These fields use the base dialog's focus listener. Code, price and stock fields get their
    // own listeners further down, since a view holds only one focus listener.
    nameView.setOnFocusChangeListener(this);
    description1View.setOnFocusChangeListener(this);
    description2View.setOnFocusChangeListener(this);
    description3View.setOnFocusChangeListener(this);
    description4View.setOnFocusChangeListener(this);
    description5View.setOnFocusChangeListener(this);
    pkwiuView.setOnFocusChangeListener(this);
    gastroCommentsView.setOnFocusChangeListener(this);

    // On Sunmi devices the name is capped at 64 characters while typing.
    if (AppContext.getInstance().getDeviceProfile().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.Sunmi)) {
      nameView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
    }

    nameView.requestFocus();

    // Twenty slots, all v99_Other at first, are filled in spinner order. productTypeCount ends at
    // 10 or 11, the same count as productTypeNames.
    productTypes = new ProductType[20];
    Arrays.fill(productTypes, ProductType.v99_Other);
    ArrayList<String> productTypeNames = new ArrayList<String>();

    int productTypeCount = 0;
    productTypeNames.add(getString(ProductType.v00_ARTICLE.getNameRes()));
    productTypes[productTypeCount++] = ProductType.v00_ARTICLE;
    productTypeNames.add(getString(ProductType.v01_PACKAGE.getNameRes()));
    productTypes[productTypeCount++] = ProductType.v01_PACKAGE;
    productTypeNames.add(getString(ProductType.v02_SERVICE.getNameRes()));
    productTypes[productTypeCount++] = ProductType.v02_SERVICE;
    productTypeNames.add(getString(ProductType.v03_PREPAID.getNameRes()));
    productTypes[productTypeCount++] = ProductType.v03_PREPAID;
    productTypeNames.add(getString(ProductType.v04_FUEL.getNameRes()));
    productTypes[productTypeCount++] = ProductType.v04_FUEL;
    productTypeNames.add(getString(ProductType.v05_VIGNETTE.getNameRes()));
    productTypes[productTypeCount++] = ProductType.v05_VIGNETTE;
    // Zestaw gastro jest do wyboru dla nowego towaru albo gdy towar juz jest zestawem.
    if (product.getProductId() <= 0 || product.getType() == ProductType.v06_MELVILIX) {
      productTypeNames.add(getString(ProductType.v06_MELVILIX.getNameRes()));
      productTypes[productTypeCount++] = ProductType.v06_MELVILIX;
    }
    productTypeNames.add(getString(ProductType.v07_RECIPE.getNameRes()));
    productTypes[productTypeCount++] = ProductType.v07_RECIPE;
    productTypeNames.add(getString(ProductType.v08_PACKAGE_DISP.getNameRes()));
    productTypes[productTypeCount++] = ProductType.v08_PACKAGE_DISP;
    productTypeNames.add(getString(ProductType.v09_PACKAGE_DISP_FEE.getNameRes()));
    productTypes[productTypeCount++] = ProductType.v09_PACKAGE_DISP_FEE;
    productTypeNames.add(getString(ProductType.v10_PACKAGE_DRS.getNameRes()));
    productTypes[productTypeCount++] = ProductType.v10_PACKAGE_DRS;
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
        selectedItemLayout, productTypeNames);
    adapter.setDropDownViewResource(getDefaultId());
    productTypeSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spProductType);
    focusSpinner(productTypeSpinner);
    productTypeSpinner.setAdapter(adapter);
    // Types whose isPackage is true cannot be changed here, so the spinner is disabled.
    if (product.getType().isPackage()) {
      productTypeSpinner.setEnabled(false);
    }

    // fillFields and saveFieldsToProduct use the spinner position as the TerminalMode code, so
    // each entry's position must equal its mode's code.
    ArrayList<String> priceModifyLevelNames = new ArrayList<String>();
    priceModifyLevelNames.add(getString(TerminalMode.pml0_Closed.getResId()));
    priceModifyLevelNames.add(getString(TerminalMode.pml1_Open.getResId()));
    priceModifyLevelNames.add(getString(TerminalMode.pml2_OpenWithCard.getResId()));

    ArrayAdapter<String> priceModifyLevelAdapter = new ArrayAdapter<String>(getActivity(), selectedItemLayout, priceModifyLevelNames);
    priceModifyLevelAdapter.setDropDownViewResource(getDefaultId());
    priceModifyLevelSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spPriceModifyLevel);
    focusSpinner(priceModifyLevelSpinner);
    priceModifyLevelSpinner.setAdapter(priceModifyLevelAdapter);

    //oznaczenie GTU
    ArrayList<String> gtuNames = new ArrayList<String>();
    // Entry 0 is the none entry, followed by gtu01 to gtu13; fillFields selects through
    // getSortOrder and saveFieldsToProduct reads through fromValue, both on these positions.
    gtuNames.add(getString(R.string.lt_dialog_mem_pi_spinnerNoneSelected));
    gtuNames.add(getString(ModuleCode.gtu01.getResourceId()));
    gtuNames.add(getString(ModuleCode.gtu02.getResourceId()));
    gtuNames.add(getString(ModuleCode.gtu03.getResourceId()));
    gtuNames.add(getString(ModuleCode.gtu04.getResourceId()));
    gtuNames.add(getString(ModuleCode.gtu05.getResourceId()));
    gtuNames.add(getString(ModuleCode.gtu06.getResourceId()));
    gtuNames.add(getString(ModuleCode.gtu07.getResourceId()));
    gtuNames.add(getString(ModuleCode.gtu08.getResourceId()));
    gtuNames.add(getString(ModuleCode.gtu09.getResourceId()));
    gtuNames.add(getString(ModuleCode.gtu10.getResourceId()));
    gtuNames.add(getString(ModuleCode.gtu11.getResourceId()));
    gtuNames.add(getString(ModuleCode.gtu12.getResourceId()));
    gtuNames.add(getString(ModuleCode.gtu13.getResourceId()));

    ArrayAdapter<String> adapterGtu = new ArrayAdapter<String>(getActivity(),
        selectedItemLayout, gtuNames);
    adapterGtu.setDropDownViewResource(getDefaultId());
    gtuSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spGTU);
    gtuSpinner.setAdapter(adapterGtu);

    List<String> paymentPlanStrings = new ArrayList<String>();
    // Entry 0 is the none entry, followed by the fraction names in drsFractionList order. On a
    // load failure only the none entry is offered and the error is logged.
    paymentPlanStrings.add(getString(R.string.lt_dialog_mem_pi_spinnerNoneSelected));
    try {
      drsFractionList =  database.getDrsFractions(true, false);
      for (FractionRecord methodOfPaymentItem : drsFractionList.getItems()) {
        paymentPlanStrings.add(methodOfPaymentItem.getName());
      }
    } catch (DatabaseException ex) {
      AppContext.logger().logWithCause(Level.SEVERE, ex.getMessage(), ex);
    }

    ArrayAdapter<String> adapterDrsFraction = new ArrayAdapter<String>(getActivity(),
        selectedItemLayout, paymentPlanStrings);
    adapterDrsFraction.setDropDownViewResource(getDefaultId());
    drsFractionSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spDrsFraction);
    drsFractionSpinner.setAdapter(adapterDrsFraction);

    try {
      // On failure productGroups stays null: the spinner is empty and saving refuses with a
      // database error.
      productGroups = database.getProductGroupTree(false, false, true, false, false);
    } catch (DatabaseException ex) {
      ex.printStackTrace();
      AppContext.alerts().showInfo(getActivity(), R.string.app_err_DatabaseError);
    }

    ArrayList<String> groupStrings = new ArrayList<String>();
    if (productGroups != null) {
      for (ProductGroup group : productGroups.getItems()) {
        groupStrings.add(group.getName());
      }
    }
    ArrayAdapter<String> productGroupAdapter = new ArrayAdapter<String>(getActivity(),
        selectedItemLayout, groupStrings);
    productGroupSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spProductGroup);
    focusSpinner(productGroupSpinner);
    productGroupAdapter.setDropDownViewResource(getDefaultId());
    productGroupSpinner.setAdapter(productGroupAdapter);

    VatRateList vatRates_ = null;
    try {
      vatRates_ = database.getVatRates(false, true, false);
    } catch (DatabaseException ex) {
      ex.printStackTrace();
    }

    ArrayList<String> vatRateStrings = new ArrayList<String>();
    if (vatRates_ != null) {
      vatRates = vatRates_.getItems();

      // Usuwamy pierwsza stawke nieokreslona.
      for (VatRate tmpRate : vatRates) {
        // Only the first exempt rate is removed. The break also ends the for-each before iteration
        // goes on over the list just changed by remove.
        if (tmpRate.isExempt()) {
          vatRates.remove(tmpRate);
          break;
        }
      }

      for (VatRate rate : vatRates) {
        // Zero and exempt rates use their own text; other rates show the value with two digits and
        // a literal percent sign.
        String vatRateText = (rate.isZeroRate() || rate.isExempt()) ? rate.toString() :
            String.format("%s%%", rate.getValue().formatWithDigits(2));

        vatRateStrings.add(vatRateText);
      }
    }
    ArrayAdapter<String> vatRateAdapter = new ArrayAdapter<String>(getActivity(),
        selectedItemLayout, vatRateStrings);
    vatRateSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spVatRate);
    focusSpinner(vatRateSpinner);
    vatRateAdapter.setDropDownViewResource(getDefaultId());
    vatRateSpinner.setAdapter(vatRateAdapter);

    try {
      // On failure units stays null: the spinner is empty, fillFields warns, and saving refuses.
      units = database.getUnitNames(false, true, false);
    } catch (DatabaseException ex) {
      ex.printStackTrace();
      AppContext.alerts().showInfo(getActivity(), R.string.app_err_DatabaseError);
    }

    ArrayList<String> unitNameStrings = new ArrayList<String>();
    if (units != null) {
      for (UnitName u : units.getItems()) {
        unitNameStrings.add(u.getName4());
      }
    }
    ArrayAdapter<String> unitNameAdapter = new ArrayAdapter<String>(getActivity(),
        selectedItemLayout, unitNameStrings);
    unitNameSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spUnitName);
    focusSpinner(unitNameSpinner);
    unitNameAdapter.setDropDownViewResource(getDefaultId());
    unitNameSpinner.setAdapter(unitNameAdapter);

    precisionSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_pi_spPrecission);
    focusSpinner(precisionSpinner);
    // Entries in the order that the precision switches in fillFields and saveFieldsToProduct
    // expect: entry 0 pairs with code -999, and "1" through "0.001" with positions 1 to 6.
    ArrayList<String> precissionStrings = new ArrayList<String>();
    precissionStrings.add(getString(R.string.lt_dialog_mem_pi_precissionFromUnitName));
    precissionStrings.add("1");
    precissionStrings.add("0.5");
    precissionStrings.add("0.25");
    precissionStrings.add("0.1");
    precissionStrings.add("0.01");
    precissionStrings.add("0.001");

    ArrayAdapter<String> precisionAdapter = new ArrayAdapter<String>(getActivity(),
        selectedItemLayout, precissionStrings);
    precisionAdapter.setDropDownViewResource(getDefaultId());
    precisionSpinner.setAdapter(precisionAdapter);

    pickBarcodesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showBarcodesDialog();
      }
    });

    pickPackageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setPackage();
      }
    });
    removePackageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        removePackage();
      }
    });
    productImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickImage();
      }
    });
    productImage.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        clearImage();
        return true;
      }
    });

    // isSingleClick lets only the first tap through until DialogCloseCallback or onCancel resets
    // the count, so two quick taps open one dialog.
    melviLixButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isSingleClick()) {
          openMelviLix();
        }
      }
    });

    drsPackagesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isSingleClick()) {
          openDrsPackages();
        }
      }
    });

    // The gastro comments row and the by-weight box are made visible only when kitchen printing is
    // enabled.
    if (TAppAndroPos.getInstance().isKitchenPrinterEnabled()) {
      contentView.findViewById(R.id.lt_dlg_pi_ltGastroComments).setVisibility(View.VISIBLE);
      dishByWeightBox.setVisibility(View.VISIBLE);
    }

    //Wypelnienie pol kontrolnych danymi z aktualnie edytowanego produktu
    fillFields();
    // Bez prawa lokalnej edycji dostepne sa tylko dodatkowe kody i opakowania DRS.
    if (TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown()) {
      // Disables everything, enables the main tree again, disables OK, then enables the barcode
      // and DRS buttons. Each call overrides the earlier ones for the views it covers, so the
      // order decides what stays usable.
      AndroidUtils.setViewTreeEnabled(contentView, false);
      View dialog_mem_main = contentView.findViewById(R.id.lt_dialog_mem);
      AndroidUtils.setViewTreeEnabled(dialog_mem_main, true);
      View buttonOK = contentView.findViewById(R.id.dlg_mem_btnOk);
      AndroidUtils.setViewTreeEnabled(buttonOK, false);
      AndroidUtils.setViewTreeEnabled(pickBarcodesButton, true);
      drsPackagesButton.setEnabled(true);
    }

    // Change watchers are attached after fillFields, so only the user's edits reach them.
    nameView.addTextChangedListener(textListener);
    codeView.addTextChangedListener(textListener);
    price1View.addTextChangedListener(textListener);
    price2View.addTextChangedListener(textListener);
    price3View.addTextChangedListener(textListener);
    price4View.addTextChangedListener(textListener);
    description1View.addTextChangedListener(textListener);
    description2View.addTextChangedListener(textListener);
    description3View.addTextChangedListener(textListener);
    description4View.addTextChangedListener(textListener);
    description5View.addTextChangedListener(textListener);
    pkwiuView.addTextChangedListener(textListener);
    stockAmountView.addTextChangedListener(textListener);
    gastroCommentsView.addTextChangedListener(textListener);

    favoriteBox.setOnCheckedChangeListener(checkBoxListener);
    isExisableBox.setOnCheckedChangeListener(checkBoxListener);
    splitPaymentBox.setOnCheckedChangeListener(checkBoxListener);
    dishByWeightBox.setOnCheckedChangeListener(checkBoxListener);

    for (CheckBox prnBox : kPrnBoxes) {
      prnBox.setOnCheckedChangeListener(checkBoxListener);
    }

    // Selection listeners are attached after fillFields; the type listener skips refreshTitle on
    // its first callback.
    productTypeSpinner.setOnItemSelectedListener(new ProductTypeSelectedListener());
    priceModifyLevelSpinner.setOnItemSelectedListener(new SpinnerListener());
    productGroupSpinner.setOnItemSelectedListener(new SpinnerListener());
    vatRateSpinner.setOnItemSelectedListener(new SpinnerListener());
    unitNameSpinner.setOnItemSelectedListener(new SpinnerListener());
    precisionSpinner.setOnItemSelectedListener(new SpinnerListener());
    gtuSpinner.setOnItemSelectedListener(new SpinnerListener());
    drsFractionSpinner.setOnItemSelectedListener(new SpinnerListener());

    nameView.setSelectAllOnFocus(true);
    codeView.setSelectAllOnFocus(true);
    price1View.setSelectAllOnFocus(true);
    price2View.setSelectAllOnFocus(true);
    price3View.setSelectAllOnFocus(true);
    price4View.setSelectAllOnFocus(true);
    description1View.setSelectAllOnFocus(true);
    description2View.setSelectAllOnFocus(true);
    description3View.setSelectAllOnFocus(true);
    description4View.setSelectAllOnFocus(true);
    description5View.setSelectAllOnFocus(true);
    pkwiuView.setSelectAllOnFocus(true);
    stockAmountView.setSelectAllOnFocus(true);

    // Replaces the default handling on the code field with generation, format masking, the EAN
    // check and the DRS tandem, all run when the field loses focus.
    codeView.setOnFocusChangeListener(new BarcodeFocusListener());
    PriceFocusListener plistener = new PriceFocusListener();
    price1View.setOnFocusChangeListener(plistener);
    price2View.setOnFocusChangeListener(plistener);
    price3View.setOnFocusChangeListener(plistener);
    price4View.setOnFocusChangeListener(plistener);
    stockAmountView.setOnFocusChangeListener(new NumericFocusListener(3, false, true, Amounts.ZERO));

    // Caps the drop-down height of the longer lists at 400.
    AndroidUtils.setDropDownHeight(productGroupSpinner, 400);
    AndroidUtils.setDropDownHeight(precisionSpinner, 400);
    AndroidUtils.setDropDownHeight(gtuSpinner, 400);
    AndroidUtils.setDropDownHeight(drsFractionSpinner, 400);

    // Cleared last, so a dialog that has only been filled starts out unchanged.
    dirty = false;
    return dialog;
  }

  /**
   * Ustawienie obiektu produktu, ktorego dotyczy dialog oraz bazy danych.
   *
   * @param product Produkt, ktorego dotyczy dialog.
   * @param db      Baza danych, na ktorej dziala QueryService.
   */
  public void setup(Product product, PosDatabase db, ResourceProvider completionListener) {
    // Must run before onCreateDialog, which reads the product and loads every list from the
    // database.
    this.product = product;
    this.database = db;
    this.completionListener = completionListener;
  }

  /**
   * Marks permission as already checked, so onOk runs its callback with true without asking.
   */
  public void confirm() {
    confirmed = true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // With a child dialog open, results go to it, except intents whose FROM_ACTIVITY_SALE extra is
    // true, which are dropped. Otherwise only request 5001 with RESULT_OK and SelectAction 1 (also
    // the default when the extra is absent) is handled. ProductId arrives as text, 0 is the
    // fallback, and only a positive id becomes the returnable package.
    if (activeDialog != null) {
      if (intent != null && intent.hasExtra("FROM_ACTIVITY_SALE") && intent.getBooleanExtra("FROM_ACTIVITY_SALE", false)) {
        return;
      }

      activeDialog.onActivityResult(requestCode, resultCode, intent);
    } else {
      if (requestCode == 5001) {
        if (resultCode == Activity.RESULT_OK) {
          int action = intent.getIntExtra("SelectAction", 1);
          if (action == 1) {
            int productId = StringUtils.parseIntOr(intent.getStringExtra("ProductId"), 0);
            if (productId > 0) {
              String packageName = "";
              try {
                // Same lookup as in fillFields. A failure is logged and leaves the displayed name
                // empty, but the id is still set.
                Product package_ = database.getProduct(productId, PosDatabase.ProductColumn.ifName, PosDatabase.ProductColumn.ifDefaultBarcode, PosDatabase.ProductColumn.ifTangoBarcode);
                packageName = String.format("%s (%s: %s)", package_.getName(), getString(R.string.lt_dialog_mem_pi_packageBarcode), package_.getBarcode());
              } catch (DatabaseException ex) {
                AppContext.logger().log(Level.SEVERE, "Błąd odczytu opakowania zwrotnego dla towaru \"" + product.getName() + "\".");
              }
              packageNameView.setText(packageName);
              product.setPackageId(productId);
              refreshTitle();
            }
          }
        }
      }
    }
  }

  @Override
  public void onDestroyView() {
    // The listener comes from the constructor and receives a DialogHandle wrapping this dialog.
    if (cancelListener != null)
      cancelListener.onCancel(new DialogHandle(this));

    super.onDestroyView();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Cancelling resets the click counter.
    onResult();
  }

  @Override
  public boolean accept(final String code) {
    // The view work is posted to the UI thread: set the code, beep, correct the EAN check digit,
    // then possibly offer a DRS tandem.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        codeView.setText(code);

        AndroidUtils.playSound(R.raw.item_scan_beep);
        validateEan(codeView);
        autoCreateDrsTandem(codeView);
      }
    });
    return true;
  }

  @Override
  public void onPause() {
    // Stops receiving scans while paused; a missing reader is tolerated here.
    BarcodeReader br = TAppAndroPos.getInstance().getCardService();
    if (br != null)
      br.removeListener(this);
    super.onPause();
  }

  @Override
  public void onResult() {
    // Resets the counter, so isSingleClick is true again for the next click.
    clickCount = 0;
  }

  @Override
  public boolean isSingleClick() {
    // The first call after a reset raises the count to 1 and returns true; the second raises it to
    // 2 and returns false, and so on.
    clickCount++;
    return clickCount == 1;
  }

  @Override
  public void onStart() {
    BarcodeReader br = TAppAndroPos.getInstance().getCardService();
    // Drops every other reader listener and adds this one, so scans go only to this dialog while
    // it is started.
    br.removeAllListeners();
    br.addListener(this);
    super.onStart();
  }


  @Override
  protected int getLayoutId() {
    return R.attr.alt_dialog_mem_productitem;
  }

  /**
   * When DRS is enabled, finds on a background thread the packaging under the barcode, its
   * fraction and the first linked product (flag true, then false). It appends a DRS link to that
   * product on the product's packaging list, with ratio one and the next sort order, and stores
   * the list with setPackaging. Any error is logged with the barcode, and nothing on screen
   * changes.
   */
  public void searchDrsPackage(final String barcode) {
    if (!TAppAndroPos.getInstance().isDrsEnabled())
      return;

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          PackagingRecord pf = database.findPackagingByEan(barcode, true, false);
          if (pf != null) {
            String operatorIdStr = pf.getExtFrakId();
            // A non-numeric external fraction id parses as -1.
            FractionRecord fraction = database.findFractionByExtId(StringUtils.parseIntOr(operatorIdStr, -1));
            Integer[] prevProducts = null;
            if (fraction != null) {
              prevProducts = database.getLinkedIds(fraction.getId(), true);
            }
            if (prevProducts == null || prevProducts.length == 0) {
              prevProducts = database.getLinkedIds(fraction.getId(), false);
            }
            if (prevProducts == null || prevProducts.length == 0) {
              return;
            }

            if (prevProducts.length > 0) {
              ProductList pl = product.loadPackaging(database);
              int productId = prevProducts[0];
              Product drs = database.getProduct(productId);
              ProductPackage drsPackage = new ProductPackage();
              drsPackage.setPackageId(drs.getProductId());
              drsPackage.setProductId(product.getProductId());
              drsPackage.setLinkType(ProductPackage.PackageLinkType.pltDRS);
              drsPackage.setMultiplyMode(ProductPackage.QuantityMultiplier.mmQuantityMultiplied);
              drsPackage.setRatio(Amounts.ONE);
              // The sort order continues after the last link: an empty list gives 1, and a last
              // order of 2 gives 3.
              drsPackage.setSortOrder(pl.size() == 0 ? 1 : pl.get(pl.size() - 1).getSortOrder()+1);
              pl.add(drsPackage);
              product.setPackaging(pl);
            }
          }
        } catch (Exception ex) {
          AppContext.logger().log(Level.SEVERE, "Błąd podczas wyszukiwania opakowania DRS. Dotyczy towaru Europlatform o kodzie: \"" + barcode + "\".");
        }
      }
    }).start();
  }

  @Override
  protected String getTitle() {
    // A product with id 0 or less gets the new-item title; any other gets the item title with its
    // id, such as "[id: 15]".
    if (product.getProductId() <= 0)
      return getString(R.string.lt_dialog_mem_pi_newItem);
    return getString(R.string.lt_dialog_mem_pi_item) + " [id: " + product.getProductId() + "]";
  }

  @Override
  protected void onOk() {
    // The keyboard listener is taken away first. Permission EditProductItems is then checked,
    // unless confirm was called; with permission the product is saved, otherwise access is denied.
    keyboardManager.removeListener(this);
    AuthCallback callback = new AuthCallback() {
      @Override
      public void onResult(boolean granted) {
        if (granted) {
          try {
            // Order: views into product, product.validate, barcode and name checks, database save.
            // Any CodedException stops before the database write.
            saveFieldsToProduct();
            product.validate();
            validateBarcodeAndName(database, product);
            database.saveItem(product, false);
            ResourceProvider listener = completionListener;
            if (listener != null) {
              // ActivityProductsList gets a refresh that keeps its current filter and targets the
              // saved product's id; any other listener gets a plain refresh.
              if (listener instanceof ActivityProductsList) {
                ActivityProductsList list = (ActivityProductsList) listener;
                list.refreshList(list.getCurrentFilter(), -1, product.getProductId(), false);
              } else {
                listener.refresh();
              }
            }
            ProductItemDialog.this.dismiss();
          } catch (CodedException ex) {
            AppContext.alerts().showMessage(ProductItemDialog.this.getActivity(), getString(R.string.lt_dialog_mem_pi_notvalid),
                ex.getMessage(), new CancelHandler(ProductItemDialog.this));
            // Ustawienie fokusu na polu z bledna wartoscia.
            ProductField field = ProductField.fromCode(ex.getErrorCode());
            TextView view;
            // The error code picks the field to focus. A field with no matching view here ends the
            // handler without moving focus.
            switch (field) {
              case vt0_Name:
                view = nameView;
                break;
              case vt0_Barcode:
                view = codeView;
                break;
              case vt0_Price1:
                view = price1View;
                break;
              case vt0_Price2:
                view = price2View;
                break;
              case vt0_Price3:
                view = price3View;
                break;
              case vt0_Price4:
                view = price4View;
                break;
              case vt0_Description1:
                view = description1View;
                break;
              case vt0_Description2:
                view = description2View;
                break;
              case vt0_Description3:
                view = description3View;
                break;
              case vt0_Description4:
                view = description4View;
                break;
              case vt0_Description5:
                view = description5View;
                break;
              case vt0_StockAmount:
                view = stockAmountView;
                break;
              case vt0_Pkwiu:
                view = pkwiuView;
                break;
              default:
                return;
            }
            view.requestFocus();
          } catch (DatabaseException ex) {
            AppContext.alerts().showMessage(ProductItemDialog.this.getActivity(), getString(R.string.app_err_DatabaseError),
                ex.getMessage(), new CancelHandler(ProductItemDialog.this));
          }
        } else {
          // Without permission, access denied is shown with a CancelHandler for this dialog.
          TAppAndroPos.getInstance().getPrinterConfig().showAccessDenied(Permission.EditProductItems, ProductItemDialog.this.getActivity(), null,
              new CancelHandler(ProductItemDialog.this));
        }
      }
    };
    // confirmed skips the permission prompt entirely.
    if (confirmed) {
      callback.onResult(true);
    } else {
      TAppAndroPos.getInstance().getPrinterConfig().authorize(Permission.EditProductItems, getActivity(), callback);
    }
  }

  /**
   * When a price field loses focus, its value is reformatted: "5" becomes "5.00", and unparsable
   * text counts as zero and shows as empty. Leaving price 1 also copies its value into any empty
   * price 2 to 4, so price 1 "3" with price 2 empty gives "3.00" in both. focusedEditText tracks
   * the field being edited.
   */
  private class PriceFocusListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (v instanceof TextView) {
        TextView priceView = (TextView) v;
        if (!hasFocus) {
          focusedEditText = null;
          Decimal price = Amounts.ZERO;
          try {
            price = Amounts.parse(priceView.getText().toString());
          } catch (NumberFormatException ex) {
          }
          priceView.setText(formatPrice(price));
          // Puste ceny 2-4 dostaja wartosc ceny 1.
          if (priceView == price1View) {
            if (price2View.getText().length() == 0)
              price2View.setText(formatPrice(price));
            if (price3View.getText().length() == 0)
              price3View.setText(formatPrice(price));
            if (price4View.getText().length() == 0)
              price4View.setText(formatPrice(price));
          }
        } else {
          focusedEditText = (EditText) v;
        }
      }
    }
  }

  private class BarcodeFocusListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // On focus loss, an empty code is replaced by one generated through getProductName(6). A
      // 13-character code that matches a barcode format alias is masked; otherwise the EAN check
      // and the DRS tandem run.
      if (!hasFocus) {
        focusedEditText = null;
        String code = codeView.getText().toString();
        // Pusty kod - generowany jest nowy.
        if (code.length() == 0) {
          try {
            String newcode = database.getProductName(6);
            codeView.setText(newcode);
          } catch (DatabaseException ex) {
            AppContext.alerts().showInfo(ProductItemDialog.this.getActivity(), R.string.app_err_DatabaseError);
          }
        }
        boolean wasFormatted = false;
        // code still holds the text read before any generation, so a freshly generated code is not
        // masked here; it goes through the EAN check below instead.
        if (code.length() == 13) {
          try {
            BarcodeFormat bf = database.getBarcodeFormats(true, true, false).findByAlias(code);
            if (bf != null) {
              codeView.setText(bf.maskCode(code));
              wasFormatted = true;
            }
          } catch (DatabaseException ex) {
            AppContext.alerts().showInfo(ProductItemDialog.this.getActivity(), R.string.app_err_DatabaseError);
          } catch (Exception ex) {
            AppContext.alerts().showInfo(ProductItemDialog.this.getActivity(), R.string.app_err_UnexpectedError);
          }
        }
        // A masked code skips both the EAN check and the tandem lookup.
        if (!wasFormatted) {
          validateEan(codeView);
          autoCreateDrsTandem(codeView);
        }
      } else {
        focusedEditText = (EditText) v;
      }
    }
  }

}
