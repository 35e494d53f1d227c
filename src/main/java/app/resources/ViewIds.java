/*
 * Republishes view ids from the generated R class as named int constants, grouped by the layouts
 * that declare them: the receipt export info and preferences screens, and the floating camera
 * scanner widget. Each constant copies one R.id value and holds no state, so Java code can name
 * views without referring to R directly.
 */
package app.resources;

import pl.com.galnolix.android.andropos.R;

/** View ids as Java constants. */
public final class ViewIds {

    /**
     * Private so that this holder of constants is never instantiated.
     */
    private ViewIds() {
    }

    // receipt export screens (receiptexport): layout/tpk_info.xml, layout/tpk_preferences.xml
    public static final int address = R.id.tpk_address;
    /**
     * The receipt export constants drop the tpk_ prefix of their XML ids; for example, tpk_apiEdit
     * becomes apiEdit.
     */
    public static final int apiEdit = R.id.tpk_apiEdit;
    public static final int autoRegistrationLabel = R.id.tpk_autoRegistrationLabel;
    public static final int autoRegistrationStatus = R.id.tpk_autoRegistrationStatus;
    public static final int diagnosticDate = R.id.tpk_diagnosticDate;
    public static final int enabledCheckBox = R.id.tpk_enabledCheckBox;
    public static final int enabledStatus = R.id.tpk_enabledStatus;
    public static final int exportInfo = R.id.tpk_exportInfo;
    public static final int fiscalAddress = R.id.tpk_fiscalAddress;
    public static final int fiscalAddressLabel = R.id.tpk_fiscalAddressLabel;
    public static final int fiscalReceiptCount = R.id.tpk_fiscalReceiptCount;
    public static final int lastResultStatus = R.id.tpk_lastResultStatus;
    public static final int loadingLabel = R.id.tpk_loadingLabel;
    public static final int locationIdEdit = R.id.tpk_locationIdEdit;
    public static final int nonFiscalReceiptCount = R.id.tpk_nonFiscalReceiptCount;
    public static final int pinEdit = R.id.tpk_pinEdit;
    public static final int progressBar = R.id.tpk_progressBar;
    public static final int receiptCount = R.id.tpk_receiptCount;
    public static final int receiptCountByFlag = R.id.tpk_receiptCountByFlag;
    public static final int refreshButton = R.id.tpk_refreshButton;
    public static final int registerButton = R.id.tpk_registerButton;
    public static final int registeredLabel = R.id.tpk_registeredLabel;
    public static final int registeredStatus = R.id.tpk_registeredStatus;
    public static final int registrationDate = R.id.tpk_registrationDate;

    // floating camera scanner widget (TFloatingWidgetService): layout/floating_widget.xml
    public static final int dragHandle = R.id.dragHandle;
    /**
     * The widget ids keep their XML names unchanged, since floating_widget.xml declares them
     * without a prefix.
     */
    public static final int previewSurface = R.id.previewSurface;
}
