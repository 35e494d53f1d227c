/*
 * Builds one settings screen, picked in onCreate from the "group" fragment argument. Each build
 * method inflates an XML resource, sets icons and removes entries that the device model,
 * fiscal-terminal status, licence checks or full-version flag rule out. It then attaches listeners
 * that validate input or enable dependent entries. Slow work, such as printer and FTP tests, the
 * logout print, the e-document check, database clearing and the loyalty connection test, runs on
 * plain threads behind an AppProgressDialog, and preference changes are posted back to the UI
 * thread. While resumed, the fragment listens to preference changes and refreshes the COM port
 * summaries when a port key changes.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.Display;
import android.widget.Toast;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import app.dialogs3.KitchenServersFragment;
import pl.com.galnolix.android.andropos.commonui.TCompDRSParametersData;
import pl.com.galnolix.android.andropos.commonui.TPCLoyaltyParametersData;
import pl.com.galnolix.android.andropos.commonui.TTextPrintersPreference;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import app.devicedb.DevicePortSettings;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import app.receipt3.ReceiptEditor.PriceLevel;
import pl.com.galnolix.android.application.AndroPosApplication;
import app.ui.PrefsNamespace;
import pl.com.galnolix.android.application.AlertService;
import pl.com.galnolix.android.application.AppProgressDialog;
import app.ui.PrefsStore;
import pl.com.galnolix.android.commonui.controls.CustomSwitchPreference;
import app.db.DatabaseException;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.application.AndroPosApplication;
import ui.progress.ProgressDialogReporter;
import pl.com.galnolix.android.serialport.SerialPortInfo;
import pl.com.galnolix.android.serialport.SerialPortFactory;
import fiscal.text.StringUtils;
import app.report.ReportException;
import app.ui.PrefsNamespace;
import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.PrinterFactory;
import fiscal.printer2.PrinterException;
import app.ports.PortProbe;
import app.ports.PortGroup;
import app.trifft.service.ServiceException;
import app.trifft.service.TrifftGateway;
import pl.com.galnolix.receiptexport.ExportService;
import comm.CommPort;

/**
 * Each instance builds exactly one group, because onCreate calls a single builder. The listeners
 * attached there capture preferences from that one hierarchy, and the shared-preference listener
 * is registered only between onResume and onPause.
 */
public class FragmentPreferences extends PreferenceFragment implements OnSharedPreferenceChangeListener {

    /**
     * Maps preference keys to COM ports. onSharedPreferenceChanged asks it whether a changed key
     * is a port key, and updateComSummaries refills it with detectPorts before reading each port's
     * group, so it reflects the store only as of the last refresh.
     */
    private DevicePortSettings keyFilter = new DevicePortSettings();

    /**
     * Guard against starting a second FTP test. onCustomerScreenTestClick returns early while it
     * is true; the worker thread sets it before connecting and clears it in its finally block.
     */
    private Boolean customerScreenTestRunning = false;

    /**
     * Reads the resource id stored in one slot of the styled-attribute array; when the theme
     * leaves that attribute unset, R.drawable.icon_null is returned instead of 0.
     */
    private int getIconId(TypedArray theIcons, int theIndex) {

        return theIcons.getResourceId(theIndex, R.drawable.icon_null);
    }

    /**
     * Inflates the general settings and prunes them. Every removal here goes through
     * findPreference after the XML is loaded, so a key that is already removed comes back as null
     * on later lookups; the checks below rely on that.
     */
    private void buildGeneralPreferences() {

        addPreferencesFromResource(R.xml.preferences_andropos);

        // Aktualizacja ikon.//
        PreferenceScreen ps = getPreferenceScreen();
        // Icons are applied right after inflation, so the entries removed below have already
        // received one.
        applyPreferenceIcons(ps);

        // Usunięcia ekranów zależnie od urządzenia.//
        PreferenceCategory catr = (PreferenceCategory) findPreference("mplatform_rad3_category");
        // On fiscal terminals the layout, login mode, language and printer-online entries and the
        // whole invoice category go away, and the drawer-control summary is replaced when that
        // entry exists.
        if (AndroPosApplication.getInstance().getDeviceInfo().isFiscalTerminal()) {

            final Preference uiLayout = findPreference("Basic/UiLayout");
            final Preference loginMode = findPreference("Basic/LoginMode");
            final Preference language = findPreference("Basic/Language");
            final Preference printerOnline = findPreference("Basic/PrinterOnline");
            final PreferenceCategory cati = (PreferenceCategory) findPreference("invoice_category");
            final Preference drawerControl = findPreference("Basic/DrawerControl");

            PreferenceCategory catg = (PreferenceCategory) findPreference("general_category");
            catg.removePreference(uiLayout);
            catg.removePreference(loginMode);
            catg.removePreference(language);
            catg.removePreference(printerOnline);
            ps.removePreference(cati);

            // The drawer-control entry is optional in the XML, hence the null check before
            // replacing its summary.
            if (drawerControl != null) {

                drawerControl.setSummary(getResources().getString(R.string.preferences_drawerControl_aldelin_summary));
            }
        } else {

            // On other devices the fiscal-printer-specific switches go away. Login mode and
            // printer-online are removed in both branches, so neither ever appears on this screen.
            final PreferenceCategory catg = (PreferenceCategory) findPreference("general_category");
            catg.removePreference(findPreference("Basic/PrinterOnline"));
            catg.removePreference(findPreference("FiscalPrinter/FiscalOnLineByPrinterK17"));
            catg.removePreference(findPreference("FiscalPrinter/UseFsThread"));
            catg.removePreference(findPreference("FiscalPrinter/PrinterInfoInvoice"));
            catg.removePreference(findPreference("FiscalPrinter/DailyReportControl"));
            catg.removePreference(findPreference("Basic/SaveReceiptInSeparatedThread"));
            catg.removePreference(findPreference("Basic/ShowNamesOnCodeEntry"));
            catg.removePreference(findPreference("Basic/LoginMode"));
            // The UI layout choice stays only when the application's feature registry reports the
            // named feature enabled.
            if (!AndroPosApplication.getInstance().getFeatures().isEnabled("AndroPos_UI_BF")) {

                catg.removePreference(findPreference("Basic/UiLayout"));
            }
        }

        // Aktualizacja nazw.//
        if (AndroPosApplication.getInstance().getDeviceInfo().isFiscalTerminal() || AndroPosApplication.getInstance().getDeviceInfo().hasMplatform()) {

            // The category title and the invoice-sending summary are formatted with the platform
            // name returned by getPlatformName, inserted into the string resources' placeholders.
            catr.setTitle(AndroPosApplication.getContext().getString(R.string.preferences_mplatform_rad3_prefsName, TAppAndroPos.getApp().getPlatformName()));
            findPreference("Mplatform/SendInvoices").setSummary(AndroPosApplication.getContext().getString(R.string.preferences_mplatform_sinv_summary, TAppAndroPos.getApp().getPlatformName()));
        }

        // Usunięcia paneli przycisków sterujących.//
        switch (TAppAndroPos.getApp().getDeviceInfo().getModel()) {

            // These models lose the whole "button_panels" category; every other model falls to
            // default and keeps it.
            case Common:
            case Sunmi:
            case SunmiPortrait:
            case K2Pay:
            case Pax:

                // Both the lookup and the removal work on the screen root, so the category must be
                // a direct child of the screen.
                PreferenceCategory cati = (PreferenceCategory) findPreference("button_panels");
                ps.removePreference(cati);
                break;

            default:
                break;
        }

        // Usunięcie parametru trybu obcinacza.//
        if (TAppAndroPos.getApp().getDeviceInfo().getModel().isOneOf(DeviceInfo.DeviceModel.K19_One,
                DeviceInfo.DeviceModel.K31_OnePro)) {

            // Only the two models checked above lose the cutter-mode entry; all others keep it.
            PreferenceCategory catg = (PreferenceCategory) findPreference("general_category");
            catg.removePreference(findPreference("FiscalPrinter/CutterMode"));
        }

        // Usunięcie parametru "Sprzedaż ze wszytkimi cenami 0".//
        if (!TAppAndroPos.getApp().getDeviceInfo().allowsZeroPrice()) {

            // The zero-price switch is shown only when the device info allows zero prices.
            PreferenceCategory catg = (PreferenceCategory) findPreference("general_category");
            catg.removePreference(findPreference("Basic/ZeroPriceAllowed"));
        }

        // Obsługa czasu oczekiwania na zamrożenie ekranu.//
        final EditTextPreference freezingTime = (EditTextPreference) findPreference("Basic/FreezingTime");
        // Accepts 0 or any whole number of at least 10. Text that does not parse shows a warning
        // and rejects the change. For example, entering 5 writes "10" through setText, which
        // stores it at once, shows the info warning and returns false, so the stored value ends as
        // 10, not 5.
        freezingTime.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            boolean accepted;
            // Parsed when the listener object is created, so the stored text must already be an
            // integer; otherwise Integer.valueOf throws while the screen is being built.
            int initialValue = Integer.valueOf(freezingTime.getText());

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Lower bound for nonzero values; 0 is let through separately below.
                int minValue = 10;
                int val;
                try {
                    // Any parse failure, including empty text, is caught and the change is
                    // rejected.
                    val = Integer.valueOf(newValue.toString());
                } catch (Exception ex) {
                    AndroPosApplication.getDialogs().showWarning(getActivity(), R.string.preferences_screenfreeze_toastwarning);
                    return false;
                }

                // Example: 0 → accepted, 10 → accepted, 9 → replaced by 10 and rejected, 600 →
                // accepted.
                if (val >= minValue || val == 0) {

                    accepted = true;
                } else {
                    ((EditTextPreference) preference).setText(String.valueOf(minValue));
                    AndroPosApplication.getDialogs().showWarning(getActivity(), R.string.preferences_screenfreeze_toastinfo);
                    accepted = false;
                }
                return accepted;
            }
        });

        // Initial state: the freezing-time field is editable only while the system-freeze switch
        // is off.
        SwitchPreference freeze = (SwitchPreference) findPreference("Basic/FreezeBySystem");
        if (freeze.isChecked())
            freezingTime.setEnabled(false);
        else
            freezingTime.setEnabled(true);

        // Keeps the freezing-time field in step with later toggles: on disables it, off enables
        // it. The toggle itself is always accepted.
        freeze.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // SwitchPreference delivers its new state as a Boolean, so the unboxing cast holds
                // here.
                boolean isFreezeBySystem = (boolean) newValue;
                freezingTime.setEnabled(!isFreezeBySystem);
                return true;
            }
        });

        // Read once and reused by the category checks below and by the default-tab and e-document
        // code.
        final DeviceInfo deviceInfo = AndroPosApplication.getInstance().getDeviceInfo();

        // The platform category is kept only on the two listed models or on fiscal terminals.
        boolean bCore = deviceInfo.getModel().isOneOf(DeviceInfo.DeviceModel.Sunmi, DeviceInfo.DeviceModel.SunmiPortrait);
        bCore |= (deviceInfo.isFiscalTerminal());
        if (!bCore)
            ps.removePreference(catr);

        // The same model-or-fiscal-terminal test is recomputed for this second category, giving
        // identical keep/remove results for both.
        PreferenceCategory catn;
        catn = (PreferenceCategory) findPreference("nielsen_category");
        bCore = deviceInfo.getModel().isOneOf(DeviceInfo.DeviceModel.Sunmi, DeviceInfo.DeviceModel.SunmiPortrait);
        bCore |= (deviceInfo.isFiscalTerminal());
        if (!bCore) {

            ps.removePreference(catn);
        }

        // Usunięcie parametrów niedostępnych w tej wersji.//
        if (!TAppAndroPos.getApp().isFullVersion()) {

            // Without the full version the auto-receipt category, the platform search timeout and
            // a set of general entries are removed; each lookup may be null, so removals are
            // guarded.
            PreferenceCategory cata = (PreferenceCategory) findPreference("autoreceipts_category");
            if (cata != null) {
                ps.removePreference(cata);
            }
            // catr may already have been removed from the screen above, but the reference is still
            // valid, so taking the entry out of it keeps both paths consistent.
            if (catr != null) {
                final Preference rpSearchTimeout = findPreference("Mplatform/MplatformRAD3RpSearchTimeout");
                if (rpSearchTimeout != null) {
                    catr.removePreference(rpSearchTimeout);
                }
            }

            // All lookups run before any of these removals. Entries the non-fiscal branch already
            // removed come back as null here.
            final Preference backgroundBlur = findPreference("UI/BlurDialogBackground");
            final Preference blurRadius = findPreference("UI/BlurDialogBackgroundRadius");
            final Preference version = findPreference("Basic/CheckNewVersion");
            final Preference vatMarkup = findPreference("Basic/VatMarkup");
            final Preference fiscalOnLine = findPreference("FiscalPrinter/FiscalOnLineByPrinterK17");
            final Preference safeInThread = findPreference("Basic/SaveReceiptInSeparatedThread");
            final Preference useFsThread = findPreference("FiscalPrinter/UseFsThread");
            final Preference logFilesNo = findPreference("Basic/LogFilesNo");
            final Preference logFilesSize = findPreference("Basic/LogFilesSize");
            final Preference trains = findPreference("Basic/Trains");
            final Preference checkConsoleVer = findPreference("Basic/CheckConsoleVer");
            final Preference createDumpOOM = findPreference("Basic/CreateDumpOOM");

            // The general category is null-checked because the lookups above do not require it to
            // exist.
            PreferenceCategory catg = (PreferenceCategory) findPreference("general_category");
            if (catg != null) {
                catg.removePreference(backgroundBlur);
                catg.removePreference(blurRadius);
                catg.removePreference(version);
                catg.removePreference(logFilesNo);
                catg.removePreference(logFilesSize);
                catg.removePreference(trains);
                catg.removePreference(checkConsoleVer);
                catg.removePreference(createDumpOOM);
                // These three entries are removed only on fiscal terminals, because on other
                // devices the branch near the top already took them out.
                if (AndroPosApplication.getInstance().getDeviceInfo().isFiscalTerminal()) {
                    catg.removePreference(fiscalOnLine);
                    catg.removePreference(safeInThread);
                    catg.removePreference(useFsThread);
                }

                // The VAT markup entry stays only on fiscal terminals when the full version is
                // absent.
                if (!AndroPosApplication.getInstance().getDeviceInfo().isFiscalTerminal()) {
                    catg.removePreference(vatMarkup);
                }
            }
        }

        // Powrót do poprzedniego ekranu.//
        final Preference back_preference = findPreference("backkey");
        // When the activity shows headers in a multi-pane layout, the back category is removed
        // from the screen; otherwise its entry stays and closes the screen through onBackPressed.
        final PreferenceCategory cat = (PreferenceCategory) findPreference("backkey_category");
        final FragmentPreferences fragment = this;
        final ActivityPreferences activity = (ActivityPreferences) getActivity();
        // Both conditions must hold for removal: a single-pane layout, or a hidden header list,
        // keeps the back entry.
        if (!activity.onIsHidingHeaders() && activity.isMultiPane())
            ps.removePreference(cat);
        // The click listener is attached even when the category was just removed; it then simply
        // never fires.
        if (back_preference != null)
            back_preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    getActivity().onBackPressed();
                    return true;
                }
            });
        //Zerowanie priceLevel.//
        final Preference priceLevel = findPreference("Basic/DefaultPriceLevel");
        // Any change to the default price level first clears the application's current level to
        // null. The new value itself is not inspected and is always accepted.
        priceLevel.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The explicit cast chooses the setPriceLevel overload that takes a PriceLevel.
                TAppAndroPos.getApp().setPriceLevel((PriceLevel) null);
                return true;
            }
        });

        // Wydruki logowań/wylogowań.//
        final CustomSwitchPreference cashierPrint = (CustomSwitchPreference) findPreference("Basic/CashierPrintLogOnOff");
        // The login/logout print switch is optional; when present, its changes go to
        // onPrintToggled.
        if (cashierPrint != null) {
            // The lambda captures the fragment reference so that the private handler runs on this
            // instance.
            cashierPrint.setOnPreferenceChangeListener((preference, newValue) -> fragment.onPrintToggled(preference, newValue));
        }

        // Zakładki dostępne do wyboru.//
        try {
            // Builds the default-tab list at runtime. Entries and entryValues are parallel arrays:
            // index i of one labels index i of the other, so every append below grows both by one.
            final ListPreference defaultTab = (ListPreference) findPreference("Basic/DefaultTab");
            DeviceInfo.DeviceModel model = TAppAndroPos.getApp().getDeviceInfo().getModel();

            // Podstawowy zestaw zakładek dostępny dla każdej platformy.//
            CharSequence[] entries = new CharSequence[]{
                    (model.isOneOf(DeviceInfo.DeviceModel.K17_Next, DeviceInfo.DeviceModel.K17_NextOnline, DeviceInfo.DeviceModel.K30_NextPro) ?
                            getString(R.string.activity_sale_tab_codesK17) :
                            (model.isOneOf(DeviceInfo.DeviceModel.K19_One,
                                    DeviceInfo.DeviceModel.K31_OnePro,
                                    DeviceInfo.DeviceModel.NexGo,
                                    DeviceInfo.DeviceModel.K2Pay,
                                    DeviceInfo.DeviceModel.SunmiPortrait,
                                    DeviceInfo.DeviceModel.Pax) ?
                                    getString(R.string.activity_sale_tab_codesK19) :
                                    getString(R.string.activity_sale_tab_codes))),
                    getString(R.string.activity_sale_tab_sysbuttons),
                    getString(R.string.activity_sale_tab_products),
                    getString(R.string.activity_sale_tab_productsFavorites)};

            // The four base values are fixed. Only the first label differs by model group: one
            // text for the three listed models, another for the next six, and a generic one
            // otherwise.
            CharSequence[] entryValues = new CharSequence[]{ActivitySale.PanelType.tp_Keyboard.toString(),
                    ActivitySale.PanelType.tp_SysButtons.toString(),
                    ActivitySale.PanelType.tp_Items.toString(),
                    ActivitySale.PanelType.tp_ItemsFavourites.toString()};

            // Extra tabs are considered only when gastro panels exist, the device is not a fiscal
            // terminal and the model is not the one excluded here.
            if (TAppAndroPos.getApp().hasGastroPanels() && !deviceInfo.isFiscalTerminal() && !deviceInfo.getModel().isOneOf(DeviceInfo.DeviceModel.NexGo)) {

                // The frozen-receipts tab is appended only when its section's "ShowPanel" flag is
                // stored true; an absent flag counts as false.
                PrefsNamespace savedTrans = AndroPosApplication.getInstance().getSection("FrozenReceipts");
                if (savedTrans.getBoolean("ShowPanel", false)) {
                    // Arrays.copyOf grows the array by one and leaves the new slot null until the
                    // next line fills it. Example: 4 base tabs with both flags true give 6
                    // entries, frozen receipts at index 4 and tables at index 5.
                    entries = Arrays.copyOf(entries, entries.length + 1);
                    entries[entries.length - 1] = getString(R.string.activity_sale_tab_frozenreceipts);

                    entryValues = Arrays.copyOf(entryValues, entryValues.length + 1);
                    entryValues[entryValues.length - 1] = ActivitySale.PanelType.tp_FrozenReceipts.toString();

                }

                // The tables tab follows the same rule and always lands after frozen receipts when
                // both are present.
                PrefsNamespace tables = AndroPosApplication.getInstance().getSection("Tables");
                if (tables.getBoolean("ShowPanel", false)) {
                    entries = Arrays.copyOf(entries, entries.length + 1);
                    entries[entries.length - 1] = getString(R.string.activity_sale_tab_tables);

                    entryValues = Arrays.copyOf(entryValues, entryValues.length + 1);
                    entryValues[entryValues.length - 1] = ActivitySale.PanelType.tp_Tables.toString();
                }
            }

            // Both arrays are set together, so the list stays aligned.
            defaultTab.setEntries(entries);
            defaultTab.setEntryValues(entryValues);
        } catch (Exception ex) {

            // Any failure while building the list is only logged, and the list keeps whatever the
            // XML defined.
            TAppAndroPos.getLogger().log(Level.SEVERE,
                    "Domyślna zakładka - błąd podczas tworzenia listy wyboru dla tego parametru.");
        }

        // Obsługa parametru eDokumentów.//
        CustomSwitchPreference edPref = (CustomSwitchPreference) findPreference("Basic/eDocument");
        // On the one model checked here the e-document switch is removed. Everywhere else its
        // changes start the background check in onEDocumentToggled.
        if (deviceInfo.getModel().isOneOf(DeviceInfo.DeviceModel.K17_Next)) {

            final PreferenceCategory catg = (PreferenceCategory) findPreference("general_category");
            if (catg != null) {
                catg.removePreference(edPref);
            }

        } else {
            // edPref is only dereferenced in this branch, so it must exist in the XML on every
            // model except the one checked above.
            edPref.setOnPreferenceChangeListener((preference, newValue) -> fragment.onEDocumentToggled(preference, newValue));
        }
    }

    /**
     * Inflates the device settings. The steps run in this order: scale port conflict checks,
     * monitoring connection fields, remote-server summary, the back entry, category removals by
     * device, the fiscal printer list and its test, the customer screen, card payment and order
     * printers.
     */
    private void buildDevicePreferences() {

        addPreferencesFromResource(R.xml.preferences_devices);

        // Aktualizacja ikon.//
        PreferenceScreen ps = getPreferenceScreen();
        applyPreferenceIcons(ps);

        // Both scale ports and both scale types are taken as present in the XML; they are
        // dereferenced below without null checks.
        Preference scalesPort = findPreference("Scales/Port");
        Preference scales2Port = findPreference("Scales2/Port");
        Preference scalesDeviceType = findPreference("Scales/DeviceType");
        Preference scales2DeviceType = findPreference("Scales2/DeviceType");
        PrefsNamespace scales = AndroPosApplication.getInstance().getSection("Scales");
        PrefsNamespace scales2 = AndroPosApplication.getInstance().getSection("Scales2");

        // An unset type reads as "SpoofScale", which disables the port conflict check below and
        // the tolerance field.
        String deviceTypeScale1 = scales.getString("DeviceType", "SpoofScale");
        String deviceTypeScale2 = scales2.getString("DeviceType", "SpoofScale");

        // Change listener for one scale's port that refuses a port already stored for the other
        // scale. It is built with the other scale's section name, so each scale checks against its
        // partner.
        class ConfigSectionChecker implements OnPreferenceChangeListener {

            /**
             * Name of the other scale's section, set by the constructor; the empty default is
             * always replaced.
             */
            String sectionName = "";

            ConfigSectionChecker(String theSectionName) {
                super();

                sectionName = theSectionName;
            }

            /**
             * The check runs only when both scales have a type other than "SpoofScale" and the new
             * value starts with "UNIX". Any other change is accepted without comparison.
             */
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Validate not empty.//
                if (newValue == null || !(newValue instanceof String))
                    return true;

                // Load preference values.//
                PrefsNamespace scales = AndroPosApplication.getInstance().getSection("Scales");
                // Types are re-read from the store on every change rather than taken from the
                // values captured when the screen was built, so a type changed earlier on this
                // screen is honoured.
                PrefsNamespace scales2 = AndroPosApplication.getInstance().getSection("Scales2");
                String deviceTypeScale1 = scales.getString("DeviceType", "SpoofScale");
                String deviceTypeScale2 = scales2.getString("DeviceType", "SpoofScale");
                String value = (String) newValue;

                // Example: both types set to real devices, the partner storing port string P, and
                // the user picking P → warning and rejection; picking anything else → accepted.
                if ("SpoofScale".equals(deviceTypeScale1) == false && "SpoofScale".equals(deviceTypeScale2) == false) {

                    if (value.startsWith("UNIX")) {
                        // The section named at construction, that is, the other scale's settings.
                        PrefsNamespace otherScales = AndroPosApplication.getInstance().getSection(sectionName);

                        String scalesComPort = "";
                        boolean bScalesPortFound = false;
                        try {
                            // readString throws ReportException when the key is absent. That case
                            // counts as "no port found", so the change is allowed.
                            scalesComPort = otherScales.readString("Port");
                            bScalesPortFound = true;
                        } catch (ReportException ex) {
                            scalesComPort = "";
                        }

                        // Protect duplicit port usage.//
                        if (bScalesPortFound && scalesComPort.equals(value) == true) {

                            // The duplicate port is rejected with a warning, and the preference
                            // keeps its old value.
                            AndroPosApplication.getDialogs().showWarning(getActivity(), R.string.preferences_scales_error);
                            return false;
                        }
                    }
                }
                // Every path that finds no conflict accepts the change.
                return true;
            }
        }
        // The listeners are cross-wired: the first scale's port is checked against the second
        // scale's section and the other way round.
        scalesPort.setOnPreferenceChangeListener(new ConfigSectionChecker("Scales2"));
        scales2Port.setOnPreferenceChangeListener(new ConfigSectionChecker("Scales"));


        // Captured for the lambdas below, which call private handlers on this fragment.
        final FragmentPreferences fragment = this;
        // Type changes only re-evaluate whether the matching tolerance field is enabled, and they
        // are always accepted.
        scalesDeviceType.setOnPreferenceChangeListener((preference, newValue) -> fragment.onScaleTypeChanged(preference, newValue));
        scales2DeviceType.setOnPreferenceChangeListener((preference, newValue) -> fragment.onScale2TypeChanged(preference, newValue));
        // Sets the initial tolerance state from the stored types, before any user change.
        updateScaleTolerance(deviceTypeScale1);
        updateScale2Tolerance(deviceTypeScale2);

        // Update fields for HTTP/Serial port monitoring.//
        PrefsNamespace monitorSection = AndroPosApplication.getInstance().getSection("Monitoring");
        // The connection type is taken as non-null, because getValue is compared directly.
        ListPreference connType = (ListPreference) findPreference("Monitoring/ConnectionType");
        Preference httpHost = findPreference("Monitoring/HttpHost");
        Preference serialPort = findPreference("Monitoring/SerialConnectString");

        // For a serial connection only the connect-string field is enabled.
        boolean serial = connType.getValue().equals("SerialPort");
        if (serial) {
            httpHost.setEnabled(false);
            serialPort.setEnabled(true);

            // Built-in default host:port text, used when the section has no stored connect string.
            String tcpipConn = "192.168.0.39:5000";
            try {
                // The connect string is split at ":" into host and port keys, stored in the
                // monitoring section. Example: "a:b" stores TCPIPHost = "a" and TCPIPPort = "b".
                tcpipConn = monitorSection.getString("SerialConnectString", "192.168.0.39:5000");

                // With no colon the split yields one element, so the host is written and the port
                // write throws. The exception is caught and printed, leaving TCPIPPort unchanged.
                String[] tcpipParams = tcpipConn.split(":");
                monitorSection.putString("TCPIPHost", tcpipParams[0]);
                monitorSection.putString("TCPIPPort", tcpipParams[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // For other types the host field is enabled only when the type text contains
            // "HTTP(JSON)" or "TCPIP"; the serial field is always disabled.
            if (connType.getValue().contains("HTTP(JSON)") ||
                    connType.getValue().contains("TCPIP")) {
                httpHost.setEnabled(true);
            } else {
                httpHost.setEnabled(false);
            }
            serialPort.setEnabled(false);
        }

        // Later changes reuse updateMonitoringFields, which applies the same enable rules to the
        // new value; the change is always accepted.
        connType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                updateMonitoringFields(newValue.toString());

                if (newValue.toString() == "MatrixPrinter40") {

                    updateMonitoringFields(newValue.toString());
                }
                return true;
            }
        });

        // Update summary for remote diagnostic server.//
        String baseAddress = getLocalIpAddress() + ":4444";
        // The remote-server summary shows the first non-loopback IPv4 address of the device
        // followed by ":4444", or "x.x.x.x:4444" when none is found.
        SwitchPreference remServ = (SwitchPreference) findPreference("FiscalPrinter/RemoteServer");
        remServ.setSummary(getString(R.string.preferences_fiscalprinter_remoteServer_summary, baseAddress));

        // Powrót do poprzedniego ekranu.//
        final Preference back_preference = findPreference("backkey");
        // Same back-entry handling as the other screens: the category is hidden in a multi-pane
        // layout with headers shown.
        final PreferenceCategory cat = (PreferenceCategory) findPreference("backkey_category");
        final ActivityPreferences activity = (ActivityPreferences) getActivity();
        if (!activity.onIsHidingHeaders() && activity.isMultiPane())
            ps.removePreference(cat);
        if (back_preference != null)
            back_preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    getActivity().onBackPressed();
                    // The returned id is not used; the click always reports handled.
                    fragment.getId();
                    return true;
                }
            });

        // Remove fiscal printer settings.//
        if (AndroPosApplication.getInstance().getDeviceInfo().isFiscalTerminal() ||
                AndroPosApplication.getInstance().getDeviceInfo().getBrand() == DeviceInfo.DeviceBrand.SunmiT10) {

            // On fiscal terminals, and on the one device brand checked here, the whole fiscal
            // printer category goes away, which makes the later lookup of that category return
            // null.
            PreferenceCategory catg = (PreferenceCategory) findPreference("fiscalprinter_category");
            ps.removePreference(catg);
        }
        // Remove port remapping settings.//
        if (!AndroPosApplication.getInstance().getDeviceInfo().isFiscalTerminal()) {

            // The port remapping category exists only for fiscal terminals.
            PreferenceCategory catg = (PreferenceCategory) findPreference("remappingPC2_category");
            ps.removePreference(catg);
        }
        // Fetched before the branch because the fiscal-terminal path removes single COM entries
        // from it.
        PreferenceCategory catg = (PreferenceCategory) findPreference("paramsCom_category");
        // Non-fiscal devices lose the whole COM parameters category, so updateComSummaries finds
        // nothing to update there.
        if (!AndroPosApplication.getInstance().getDeviceInfo().isFiscalTerminal()) {

            ps.removePreference(catg);
        } else {

            // Remove COM3 settings.//
            if (AndroPosApplication.getInstance().getDeviceInfo().getModel().isOneOf(DeviceInfo.DeviceModel.K19_One, DeviceInfo.DeviceModel.K31_OnePro)) {

                // COM entries absent on a model are removed before the summaries are filled, so
                // updateComSummaries finds them null and skips them.
                Preference com3 = findPreference("Unused/COM3");
                catg.removePreference(com3);
            }

            // Remove COM1 settings.//
            if (AndroPosApplication.getInstance().getDeviceInfo().getModel().isOneOf(DeviceInfo.DeviceModel.K30_NextPro)) {

                // The one model checked here loses the first COM entry instead.
                Preference com1 = findPreference("Unused/COM1");
                catg.removePreference(com1);
            }

            // Setup summaries for each available location.//
            updateComSummaries();
        }

        // Fibo application launcher.//
        PreferenceCategory fprCat = (PreferenceCategory) findPreference("fiscalprinter_category");
        // Null when the category was removed above, and then the launcher and printer list
        // handling is skipped.
        if (fprCat != null) {
            // Looked up inside the category, so only an entry that is a direct child of the
            // category is found.
            Preference elzabPref = fprCat.findPreference("FiscalPrinterElzab/Fibo");
            // On the two listed models the entry stays and launches the external application; on
            // all others it is removed.
            if (AndroPosApplication.getInstance().getDeviceInfo().getModel().isOneOf(DeviceInfo.DeviceModel.Sunmi, DeviceInfo.DeviceModel.K2Pay)) {

                PackageManager packageManager = getActivity().getPackageManager();
                // getLaunchIntentForPackage returns null when the package is not installed. The
                // entry then stays visible with no click handler.
                final Intent launchIntent = packageManager.getLaunchIntentForPackage("pl.elzab.fibo");
                if (launchIntent != null)
                    elzabPref.setOnPreferenceClickListener(preference -> fragment.startIntent(launchIntent, preference));
            } else {
                fprCat.removePreference(elzabPref);
            }

            // Add Pax printer.//
            if (AndroPosApplication.getInstance().getDeviceInfo().getModel().isOneOf(DeviceInfo.DeviceModel.Pax)) {

                // On the one model checked here an extra printer type is added to the device-type
                // list.
                ListPreference printers = (ListPreference) fprCat.findPreference("FiscalPrinter/DeviceType");
                if (printers != null) {
                    CharSequence[] names = printers.getEntries();
                    CharSequence[] values = printers.getEntryValues();

                    // The arrays are copied into lists, so an element can be inserted in the
                    // middle; the XML arrays themselves are not changed.
                    List<CharSequence> listNames = new ArrayList<>(Arrays.asList(names));
                    List<CharSequence> listValues = new ArrayList<>(Arrays.asList(values));

                    // Inserted at index 1 in both lists to keep labels and values aligned.
                    // Example: [A, B, C] becomes [A, new, B, C].
                    listNames.add(1, getString(R.string.preferences_printer_pax_title));
                    listValues.add(1, getString(R.string.preferences_printer_pax_value));
                    // The array is sized from listValues for both calls; the two lists always have
                    // the same length here.
                    printers.setEntries(listNames.toArray(new CharSequence[listValues.size()]));
                    printers.setEntryValues(listValues.toArray(new CharSequence[listValues.size()]));
                }
           }

        }
        // Remove settings section.//
        PreferenceCategory elzab_cat = (PreferenceCategory) findPreference("fiscalprinter_elzab_category");
        // The extra printer settings category is removed on every device.
        ps.removePreference(elzab_cat);

        // Enable/disable port disconnect option.//
        PrefsNamespace printerSection = AndroPosApplication.getInstance().getSection("FiscalPrinter");
        // The disconnect-per-command switch starts enabled or disabled according to the stored
        // port; "" means no port and leaves it enabled.
        String port = printerSection.getString("Port", "");
        updateDisconnectEnabled(port);

        // Later port changes re-run the same Bluetooth test through onPortChanged.
        Preference port_preference = findPreference("FiscalPrinter/Port");
        if (port_preference != null) {
            port_preference.setOnPreferenceChangeListener((preference, newValue) ->
                    fragment.onPortChanged(preference, newValue));
        }

        // The device-type list may be absent when the fiscal printer category was removed, hence
        // the null check before the listener.
        ListPreference printers = (ListPreference) findPreference("FiscalPrinter/DeviceType");
        // An unset type reads as "", which leaves the control parameters disabled.
        String deviceType = printerSection.getString("DeviceType", "");
        // Must run even when the list is gone; updateControlParamsEnabled null-checks its own
        // entry.
        updateControlParamsEnabled(deviceType);

        if (printers != null) {
            printers.setOnPreferenceChangeListener((preference, newValue) -> fragment.onFiscalDeviceTypeChanged(preference, newValue));
        }

        //      TEST POLECEŃ
        final Preference test_preference = findPreference("FiscalPrinter/TestConnection");
        // The test button reads the printer section when clicked, so it tests the stored settings,
        // not edits that are still pending.
        if (test_preference != null) {
            // Obsługa kliknięcia na tym przycisku.//
            test_preference.setOnPreferenceClickListener((preference) -> fragment.onFiscalTestClick(printerSection, preference));
        }

        // Hide screen customers option on devices without second screen attached.//
        final PreferenceCategory csc = (PreferenceCategory) findPreference("customerscreen_category");
        // The customer screen category is kept only when the display service reports at least one
        // presentation display.
        DisplayManager displayManager = (DisplayManager) getActivity().getSystemService(Context.DISPLAY_SERVICE);
        Display displays[];
        // The assignment inside the condition runs only when the manager is non-null, and the
        // length test then uses that array.
        if (displayManager != null
                && (displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)).length != 0) {

            // The choice list is rebuilt from the attached displays, and the XML list is replaced.
            ListPreference pref = (ListPreference) findPreference("CustomerScreen/Screen");
            ArrayList names = new ArrayList<String>();
            ArrayList values = new ArrayList<String>();

            // "None" is always the first choice, so the list is never empty.
            names.add(getResources().getString(R.string.preferences_customerscreen_none));
            values.add("None");
            // Only displays carrying FLAG_PRESENTATION are added. Their name serves as both label
            // and stored value, so a renamed display no longer matches a stored choice.
            for (int i = 0; i < displays.length; i++) {
                if ((displays[i].getFlags() & Display.FLAG_PRESENTATION) != 0) {
                    names.add(displays[i].getName());
                    values.add(displays[i].getName());
                }
            }

            // The raw lists are converted to String arrays for the entry and value setters.
            pref.setEntries((String[]) names.toArray(new String[names.size()]));
            pref.setEntryValues((String[]) values.toArray(new String[values.size()]));

            // The FTP fields and test button are usable only while online updating is switched on.
            SwitchPreference cscPref = (SwitchPreference) findPreference("CustomerScreen/OnlineActualization");

            final Preference cscHost = findPreference("CustomerScreen/FTPHost");
            final Preference cscPort = findPreference("CustomerScreen/FTPPort");
            final Preference cscLogin = findPreference("CustomerScreen/FTPLogin");
            final Preference cscPass = findPreference("CustomerScreen/FTPPassword");
            final Preference cscDir = findPreference("CustomerScreen/FTPDir");
            final Preference cscTest = findPreference("CustomerScreen/TestConnection");

            // Initial state: with the switch off all six FTP entries start disabled. Otherwise
            // they keep the enabled state from the XML.
            if (!cscPref.isChecked()) {
                cscHost.setEnabled(false);
                cscPort.setEnabled(false);
                cscLogin.setEnabled(false);
                cscPass.setEnabled(false);
                cscDir.setEnabled(false);
                cscTest.setEnabled(false);
            }

            // Toggling the switch sets all six entries to the new state, and the change is
            // accepted.
            cscPref.setOnPreferenceChangeListener((preference, newValue) -> onToggleEnabled(cscHost, cscPort, cscLogin, cscPass, cscDir, cscTest, preference, newValue));

            // The test reads the stored FTP values when clicked.
            cscTest.setOnPreferenceClickListener((preference) -> fragment.onCustomerScreenTestClick(preference));
        } else {
            // Without a presentation display the whole customer screen category is hidden.
            ps.removePreference(csc);
        }

        // Usuwanie parametrów dla Nexgo i Pax.//
        if (AndroPosApplication.getInstance().getDeviceInfo().getModel() == DeviceInfo.DeviceModel.NexGo || AndroPosApplication.getInstance().getDeviceInfo().getModel() == DeviceInfo.DeviceModel.Pax) {

            // Card payment settings are removed on the two models checked here, so the later
            // cashback lookup returns null on them.
            PreferenceCategory cpc = (PreferenceCategory) findPreference("card_payment_category");
            ps.removePreference(cpc);
        }

        // Zanim pozwolimy wybrać wydruk zamówień na drukarkach tekstowych, sprawdzimy
        // czy te urządzenia sa dodane. Bez tego nie będzie można zapisać zmiany.//
        final ListPreference ficter =  (ListPreference) findPreference("OrderPrinters/DeviceType");
        // Choosing an order-printer type that contains "Text" is allowed only when
        // hasKitchenPrinters finds a text printer or an active kitchen point.
        ficter.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Non-string values are accepted unchanged.
                if (newValue instanceof String) {

                    // Example: a value containing "Text", with no configured text printers and the
                    // kitchen flag stored false → warning and rejection.
                    if (((String) newValue).contains("Text") && !hasKitchenPrinters()) {

                        TAppAndroPos.getDialogs().showWarning(getActivity(), R.string.preferences_orderprinters_noexternalprinter);
                        // getValue still returns the old selection here, because the new value is
                        // not stored until this listener accepts it; writing it back keeps the
                        // list on the old selection.
                        String value = ((ListPreference) preference).getValue();
                        ficter.setValue(value);
                        // Returning false keeps the old value stored.
                        return false;
                    }
                }
                return true;
            }

        });

        // Reset paringu z terminalem.//
        Preference cp_reset = findPreference("CardPayment/ResetParing");
        // The reset-pairing entry is optional; a click runs the confirmation and deletion on a
        // worker thread.
        if (cp_reset != null) {

            cp_reset.setOnPreferenceClickListener(preference -> fragment.onCardPaymentResetClick(preference));
        }

        // Usunięcie parametru cashback.//
        PreferenceCategory catCp = (PreferenceCategory) findPreference("card_payment_category");
        // Both lookups return null when the card payment category was removed above. Checking
        // cp_cashback first means catCp is never dereferenced in that case.
        Preference cp_cashback = findPreference("CardPayment/CashbackLimit");
        // The cashback limit stays only on fiscal terminals.
        if (cp_cashback != null && !TAppAndroPos.getApp().getDeviceInfo().isFiscalTerminal()) {

            catCp.removePreference(cp_cashback);
        }

        // Przeładowanie ekranu po kliknięciu portu czytnika kodów kreskowych.//
        Preference cpr_reset = findPreference("BarcodeReader1/Port");
        // Clicking the barcode reader port entry reloads the whole preferences activity.
        if (cpr_reset != null) {

            // The click handler returns true, so the click counts as handled.
            cpr_reset.setOnPreferenceClickListener(preference -> fragment.onRestartClick(preference));
        }
    }

    /**
     * The external database group needs no pruning: XML plus icons.
     */
    private void buildExtDbPreferences() {
        // The resource name itself carries the package path of the database settings XML.
        addPreferencesFromResource(R.xml.pl_com_galnolix_android_db_dbase_pcposjdbc);

        // Aktualizacja ikon.//
        applyPreferenceIcons(getPreferenceScreen());
    }

    /**
     * Inflates the loyalty screen. Offline and online loyalty are kept mutually exclusive through
     * their listeners, and the external loyalty switch is likewise turned off whenever offline
     * loyalty is on.
     */
    private void buildLoyaltyPreferences() {

        addPreferencesFromResource(R.xml.preferences_loyaltyservice);

        // Aktualizacja ikon.//
        PreferenceScreen ps = getPreferenceScreen();
        applyPreferenceIcons(ps);

        // Ustużkowywanie pozycji menu UI zależnie od stanu konfiguracji.//
        final SwitchPreference loyaltyTrifft_disable = (SwitchPreference) findPreference("LoyaltyService/Trifft");
        // These casts take the entries as present with the declared custom types; a different type
        // in the XML would throw ClassCastException here.
        final TPCLoyaltyParametersData loyaltyOnline = (TPCLoyaltyParametersData) findPreference("LoyaltyService/PcLoyaltyOnlineParams");
        final SwitchPreference offline = (SwitchPreference) findPreference("LoyaltyService/PcLoyaltyOffline");
        final SwitchPreference online = (SwitchPreference) findPreference("LoyaltyService/PcLoyaltyOnline");
        final SwitchPreference couponsPmtService = (SwitchPreference) findPreference("LoyaltyService/PcLoyaltyOnline/PelnoZaPmtService");
        final SwitchPreference pointsPmtService = (SwitchPreference) findPreference("LoyaltyService/PcLoyaltyOnline/PCLPointsPmtService");
        final SwitchPreference importRuleSkipShop = (SwitchPreference) findPreference("PCLoyaltyService/ImportRuleSkipShop");

        // Shop skipping on rule import is locked while QualaTra is logged in.
        if (TAppAndroPos.getApp().getPreferenceStore().getBoolean("QualaTra", "LoggedIn", false)) {
            // Shop skipping on rule import is disabled when the preference store's "LoggedIn" flag
            // in that section is true; an absent flag counts as false.
            importRuleSkipShop.setEnabled(false);
        }
        // Without a licence both loyalty switches are disabled, their summaries are replaced, and
        // no change listeners are attached.
        if (!TAppAndroPos.getApp().isPcLoyaltyLicensed()) {

            // Obsługa menu dla braku licencji PC-Loyalty.//
            offline.setEnabled(false);
            // The same summary is used for both switch states, so the text does not change with
            // the checked state.
            offline.setSummaryOff(R.string.prefs_pcloyalty_notSerialized);
            offline.setSummaryOn(R.string.prefs_pcloyalty_notSerialized);
            online.setEnabled(false);
            online.setSummaryOff(R.string.prefs_pcloyalty_notSerialized);
            online.setSummaryOn(R.string.prefs_pcloyalty_notSerialized);
        } else {

            // Switching offline loyalty on shows a recommendation to re-import data, writes the
            // re-import marker into the database, and turns online loyalty and its dependents off.
            offline.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only Boolean values are handled, and every change is accepted.
                    if (newValue instanceof Boolean) {
                        boolean value = (boolean) newValue;
                        if (value) {
                            // The dialog and the database write happen only when the switch turns
                            // on; turning it off does nothing else.
                            final String message = AndroPosApplication.getContext().getString(
                                    R.string.acty_menu_recommended_import);
                            TAppAndroPos
                                    .getApp()
                                    .getDialogs()
                                    .showInfoDialog(getActivity(), "Uwaga",
                                            message);
                            // writeTriple stores the marker value under the
                            // "SQLite"/"DatabaseType" key. Failures are only printed, and the
                            // switch change still goes through.
                            try {
                                // The same write is repeated in the online listener, so enabling
                                // either mode leaves the same marker.
                                TAppAndroPos.getApp().getDatabase()
                                        .writeTriple("SQLite", "DatabaseType", "DataExchangeImportAgain");
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            // setChecked does not call the other switch's change listener, so the
                            // dependent online entries are disabled and unchecked here directly.
                            if (online.isChecked()) {
                                online.setChecked(false);
                                loyaltyOnline.setEnabled(false);
                                couponsPmtService.setChecked(false);
                                pointsPmtService.setChecked(false);
                            }
                            // The external loyalty switch may be absent from the XML, hence the
                            // null check.
                            if (loyaltyTrifft_disable != null)
                                loyaltyTrifft_disable.setChecked(false);
                        }
                    }
                    return true;
                }
            });

            //////////////////////////////////////////////////////
            //	Obsługa menu.
            //////////////////////////////////////////////////////
            online.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                // Switching online loyalty on mirrors the offline listener. Switching it off only
                // disables the two payment-service switches and leaves their checked state and the
                // online parameters untouched.
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        boolean value = (boolean) newValue;
                        // When online turns on, offline turns off, and the online parameters are
                        // enabled.
                        if (value) {
                            final String message = AndroPosApplication.getContext().getString(
                                    R.string.acty_menu_recommended_import);
                            TAppAndroPos
                                    .getApp()
                                    .getDialogs()
                                    .showInfoDialog(getActivity(), "Uwaga",
                                            message);
                            try {
                                TAppAndroPos.getApp().getDatabase()
                                        .writeTriple("SQLite", "DatabaseType", "DataExchangeImportAgain");
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            if (offline.isChecked())
                                offline.setChecked(false);
                            // Enabling the parameter block does not re-enable the two
                            // payment-service switches disabled in the other branch.
                            loyaltyOnline.setEnabled(true);
                        } else {
                            // Only the enabled state changes; their stored checked values stay as
                            // they were.
                            couponsPmtService.setEnabled(false);
                            pointsPmtService.setEnabled(false);
                        }

                    }
                    return true;
                }
            });

            // Initial state of the online parameter block, which follows the stored online switch.
            loyaltyOnline.setEnabled(online.isChecked());
        }

        // Powrót do poprzedniego ekranu.//
        final Preference back_preference = findPreference("backkey");
        // This screen's back category uses its own key but the same multi-pane rule.
        final PreferenceCategory cat = (PreferenceCategory) findPreference("backkey_loyaltyService");
        final ActivityPreferences activity = (ActivityPreferences) getActivity();
        if (!activity.onIsHidingHeaders() && activity.isMultiPane())
            ps.removePreference(cat);
        if (back_preference != null)
            back_preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    getActivity().onBackPressed();
                    getId();
                    return true;
                }
            });

        // Sekcja ParagonParams.//
        try {
            // Without that licence the receipt-parameter switch is removed from the online
            // category. With it, the parameter block is put into paragon mode and follows its
            // connection-data switch.
            if (!TAppAndroPos.getApp().isObtaRiaLicensed()) {

                PreferenceCategory online_cat = (PreferenceCategory) findPreference("LoyaltyService/PcLoyaltyOnlineCategory");
                CustomSwitchPreference paragon = (CustomSwitchPreference) findPreference("LoyaltyService/ObtaRia");
                online_cat.removePreference(paragon);
            } else {

                // Both entries are optional; the wiring happens only when both exist.
                SwitchPreference connDataFromPclOnline =
                        (SwitchPreference) findPreference("LoyaltyService/ObtaRia/ConnectionDataFromPCLOnline");
                final TPCLoyaltyParametersData oParagonParams =
                        (TPCLoyaltyParametersData) findPreference("LoyaltyService/ObtaRiaParams");

                if (connDataFromPclOnline != null && oParagonParams != null) {

                    // Set before the enabled state, so the block is in paragon mode from the
                    // start.
                    oParagonParams.setParagonMode(true);
                    // Turning the switch on enables the parameter block and turning it off
                    // disables it; the change is always accepted.
                    connDataFromPclOnline.setOnPreferenceChangeListener((preference, newValue) -> onLoyaltyEnabledChanged(oParagonParams, preference, newValue));
                    oParagonParams.setEnabled(connDataFromPclOnline.isChecked());
                }
            }
        } catch (Exception ex) {
            // Any failure in this section is logged at WARNING level with its message, and the
            // rest of the screen is still built.
            if (TAppAndroPos.getLogger() != null) {
                TAppAndroPos.getLogger().log(Level.WARNING, "Błąd podczas konstruowania parametrów PC-Paragon.");
                TAppAndroPos.getLogger().log(Level.WARNING, ex.getMessage());
            }
        }

        //------------------------------------------------
        // Obsługa lojalności Trifft.
        //------------------------------------------------
        final EditTextPreference apiAddress = (EditTextPreference) findPreference("LoyaltyService/Trifft/ApiAddress");
        // Each summary shows the current value. The token and venue ID are masked as set or not
        // set, while the address and timeout show their text.
        final EditTextPreference token = (EditTextPreference) findPreference("LoyaltyService/Trifft/Token");
        final EditTextPreference venueID = (EditTextPreference) findPreference("LoyaltyService/Trifft/VenueID");
        final ListPreference venueType = (ListPreference) findPreference("LoyaltyService/Trifft/VenueType");
        final EditTextPreference timeout = (EditTextPreference) findPreference("LoyaltyService/Trifft/Timeout");

        // Each call also installs a listener that keeps the summary current after a change.
        updateTextSummary(apiAddress, false);
        updateTextSummary(token, true);
        updateTextSummary(venueID, true);
        updateListSummary(venueType);
        updateTextSummary(timeout, false);

        // Toggling the loyalty switch enables or disables all five connection fields and, when
        // turned on, switches offline loyalty off.
        loyaltyTrifft_disable.setOnPreferenceChangeListener((theFieldsEnabledSwitch, newValue) -> onFieldsToggled(apiAddress, token, venueID, venueType, timeout, offline, theFieldsEnabledSwitch, newValue));

        // When the application reports this loyalty service disabled, its category is removed; the
        // listeners attached above then belong to entries that are no longer on screen.
        if (!TAppAndroPos.getApp().isTrifftEnabled()) {
            PreferenceCategory trifftCategory = (PreferenceCategory) findPreference("LoyaltyService/TrifftCategory");
            getPreferenceScreen().removePreference(trifftCategory);
        }

        // Offline loyalty wins at build time: if it is on, the other loyalty switch is forced off.
        boolean offlineEnabled = offline.isChecked();
        if (offlineEnabled)
            loyaltyTrifft_disable.setChecked(false);
        // The fields' enabled state follows the stored boolean under "LoyaltyService/Trifft" in
        // the application preferences, not the switch object itself.
        setFieldsEnabled(apiAddress, AndroPosApplication.getInstance().getPreferences().getBoolean("LoyaltyService/Trifft", false), token, venueID, venueType, timeout);

        // Przycisk próby połączenia z WS lojalności.//
        Preference preference = findPreference("LoyaltyService/Trifft/ConnectionTest");
        // The connection-test button is optional; it starts a background check of the configured
        // service.
        if (preference != null) {
            preference.setOnPreferenceClickListener(theCheckPreference -> this.testLoyaltyConnection(theCheckPreference));
        }
    }

    /**
     * Inflates the coupon and discount screen. The discount-service switch controls its parameter
     * block; the two price lists are enabled from it only once, at build time.
     */
    private void buildCouponPreferences() {

        addPreferencesFromResource(R.xml.preferences_coupons);

        // Aktualizacja ikon.//
        PreferenceScreen ps = getPreferenceScreen();
        applyPreferenceIcons(ps);

        //////////////////////////////////////////////////////
        //	Ustużkowywanie pozycji menu UI zależnie od stanu konfiguracji.//
        //////////////////////////////////////////////////////

        // Parametry Systemu Dodatkowych Rabatów - Bony i rabaty.//
        final SwitchPreference drsCompServPreference = (SwitchPreference) findPreference("DRS/DRSCompService");
        // A later toggle enables or disables only this parameter block; the two price lists keep
        // their state until the screen is rebuilt.
        final TCompDRSParametersData compDRSParams = (TCompDRSParametersData) findPreference("DRS/CompDRSParams");
        drsCompServPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (newValue instanceof Boolean) {

                    boolean value = (boolean) newValue;
                    compDRSParams.setEnabled(value);
                }
                return true;
            }
        });


        // Opis wybranego źródła ceny.//
        final String[] PRICE_SOURCE_LIST = getResources().getStringArray(R.array.preferences_coupons_priceSource_listOptions);
        // Shared by both price-source lists. The stored value is an index into the option array,
        // and a non-numeric value falls back to 0. Example: "2" shows the third option's text.
        Preference.OnPreferenceChangeListener priceSaleOptionsChangeListener = new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference thePreference, Object theValue) {
                if (theValue instanceof String) {
                    // StringUtils.parseInt with default 0 maps unparsable text to the first
                    // option.
                    final int SOURCE_PRICE_INDEX = StringUtils.parseInt((String) theValue, 0);
                    // The array is read again from resources on each change; it has the same
                    // content as PRICE_SOURCE_LIST.
                    thePreference.setSummary(getResources().
                            getStringArray(R.array.preferences_coupons_priceSource_listOptions)[SOURCE_PRICE_INDEX]);
                }
                return true;
            }
        };

        // Domyślna cena sprzedaży.//
        final ListPreference priceSale = (ListPreference) findPreference("DRS/CompDRSPriceSale");
        // Initial summary from the stored value, using the same index rule as the listener.
        priceSale.setSummary(PRICE_SOURCE_LIST[StringUtils.parseInt(priceSale.getValue(), 0)]);
        priceSale.setOnPreferenceChangeListener(priceSaleOptionsChangeListener);

        // Domyślna cena zwrotu.//
        final ListPreference priceSaleReturn = (ListPreference) findPreference("DRS/CompDRSPriceReturn");
        // The return price uses the same option array and listener as the sale price.
        priceSaleReturn.setSummary(PRICE_SOURCE_LIST[StringUtils.parseInt(priceSaleReturn.getValue(), 0)]);
        priceSaleReturn.setOnPreferenceChangeListener(priceSaleOptionsChangeListener);

        // Option labels for the cash-or-coupon list, indexed by its stored value in the same way.
        final String[] CASH_OR_COUPON_LIST = getResources().getStringArray(R.array.preferences_coupons_cashOrCoupon_listOptions);
        Preference.OnPreferenceChangeListener cashOrCouponOptionsChangeListener = new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference thePreference, Object theValue) {
                if (theValue instanceof String) {
                    // Example: a stored "1" shows the second label, and "x" shows the first.
                    final int WHAT_MODE_INDEX = StringUtils.parseInt((String) theValue, 0);
                    thePreference.setSummary(getResources().
                            getStringArray(R.array.preferences_coupons_cashOrCoupon_listOptions)[WHAT_MODE_INDEX]);
                }
                return true;
            }
        };

        // Gotówka czy kupony.//
        final ListPreference cashOrCouponPreference = (ListPreference) findPreference("DRS/CompCashOrCoupon");

        // The summary is set before the listener, so it reflects the stored choice.
        cashOrCouponPreference.setSummary(CASH_OR_COUPON_LIST[StringUtils.parseInt(cashOrCouponPreference.getValue(), 0)]);
        cashOrCouponPreference.setOnPreferenceChangeListener(cashOrCouponOptionsChangeListener);

        // Wyłączamy parametry rabatów w przypadku braku licencji.//
        if (!TAppAndroPos.getApp().isDrsLicensed()) {
            // Without a licence the switch is forced off and disabled with a licence summary, so
            // the enable step below disables the whole block.
            drsCompServPreference.setChecked(false);
            drsCompServPreference.setEnabled(false);
            drsCompServPreference.setSummaryOff(R.string.prefs_pcloyalty_notSerialized);
            drsCompServPreference.setSummaryOn(R.string.prefs_pcloyalty_notSerialized);
        }

        // The parameter block and both price lists follow the switch's final checked state, after
        // the licence override.
        compDRSParams.setEnabled(drsCompServPreference.isChecked());
        priceSale.setEnabled(drsCompServPreference.isChecked());
        priceSaleReturn.setEnabled(drsCompServPreference.isChecked());

        // Powrót do poprzedniego ekranu.//
        final Preference back_preference = findPreference("backkey");
        final PreferenceCategory cat = (PreferenceCategory) findPreference("backkey_coupons");
        final FragmentPreferences fragment = this;
        final ActivityPreferences activity = (ActivityPreferences) getActivity();
        if (!activity.onIsHidingHeaders() && activity.isMultiPane())
            ps.removePreference(cat);
        // The back entry closes the screen through onBackKeyPressedCashier.
        if (back_preference != null)
            back_preference.setOnPreferenceClickListener(preference -> fragment.onBackKeyPressedCashier(preference));
    }

    /**
     * Inflates the gastronomy screen. On fiscal terminals without the full version both the
     * frozen-receipt and the kitchen-server categories are removed; otherwise the kitchen entries
     * are wired.
     */
    private void buildGastroPreferences() {

        addPreferencesFromResource(R.xml.preferences_gastro);

        // Aktualizacja ikon.//
        PreferenceScreen ps = getPreferenceScreen();
        applyPreferenceIcons(ps);

        //////////////////////////////////////////////////////
        //	Ustużkowywanie pozycji menu UI zależnie od stanu konfiguracji.//
        //////////////////////////////////////////////////////

        // Usunięcie panelu szybkiego dostępu do transakcji zamrożonych.//
        if (AndroPosApplication.getInstance().getDeviceInfo().isFiscalTerminal() && !TAppAndroPos.getApp().isFullVersion()) {

            // The frozen-receipt quick-access category goes away under the same condition that
            // also removes the kitchen servers below.
            PreferenceCategory cat = (PreferenceCategory) findPreference("frozen_receipts_category");
            ps.removePreference(cat);
        }

        // Usunięcie panelu serwerów wystawiania zamówienia.//
        if (AndroPosApplication.getInstance().getDeviceInfo().isFiscalTerminal() && !TAppAndroPos.getApp().isFullVersion()) {

            // bindKitchenPreferences runs only when this category stays, because it dereferences
            // the kitchen entries without null checks.
            PreferenceCategory cat = (PreferenceCategory) findPreference("kitchen_servers_category");
            ps.removePreference(cat);
        } else {

            // Bindowanie kontrolki.//
            bindKitchenPreferences();
        }

        // Powrót do poprzedniego ekranu.//
        final Preference back_preference = findPreference("backkey");
        final PreferenceCategory cat = (PreferenceCategory) findPreference("backkey_gastro");
        final FragmentPreferences fragment = this;
        final ActivityPreferences activity = (ActivityPreferences) getActivity();
        if (!activity.onIsHidingHeaders() && activity.isMultiPane())
            ps.removePreference(cat);
        if (back_preference != null)
            back_preference.setOnPreferenceClickListener(preference -> fragment.onBackKeyPressedGastro(preference));
    }

    /**
     * Inflates the data exchange screen. bTango decides whether the communication-method section
     * exists and receives its listeners. Minimum sync intervals depend on the full-version flag
     * and the connection mode.
     */
    private void buildDataExchangePreferences() {

        addPreferencesFromResource(R.xml.preferences_dataexchange);

        // Aktualizacja ikon.//
        PreferenceScreen ps = getPreferenceScreen();
        applyPreferenceIcons(ps);

        //////////////////////////////////////////////////////
        //	Ustużkowywanie pozycji menu UI zależnie od stanu konfiguracji.//
        //////////////////////////////////////////////////////

        // Usunięcie parametru importu dokumentów.//
        PreferenceCategory cat = (PreferenceCategory) findPreference("pl.com.galnolix.android.db.exchange.scserver");
        // All three categories are fetched up front; some are removed later depending on the
        // device and version.
        PreferenceCategory catTango = (PreferenceCategory) findPreference("pl.com.galnolix.android.db.exchange.tango");
        PreferenceCategory Estorage = (PreferenceCategory) findPreference("pl.com.galnolix.android.estorage");
        final Preference eDocument = findPreference("DataExchange/ImportDocuments1");
        // The document-import entry is removed from its category without the full version.
        if (!TAppAndroPos.getApp().isFullVersion()) {

            // cat is taken as present in the XML, because it is used here without a null check.
            cat.removePreference(eDocument);
        }

        // Tango czy nie?
        final DeviceInfo cInfo = AndroPosApplication.getInstance().getDeviceInfo();
        // True on fiscal terminals and on the two listed models; it also gates the
        // communication-method listener further down.
        boolean bTango = cInfo.isFiscalTerminal() ||
                cInfo.getModel().isOneOf(DeviceInfo.DeviceModel.Sunmi, DeviceInfo.DeviceModel.SunmiPortrait);
        // Other devices lose the section if it exists.
        if (!bTango) {

            if (catTango != null)
                ps.removePreference(catTango);
        } else {

            // Switching leading-zero ignoring off asks for confirmation through
            // TangoZeroWarningListener.
            SwitchPreference ign = (SwitchPreference) findPreference("Tango/IgnoreLeadingZeroes");
            ign.setOnPreferenceChangeListener(new TangoZeroWarningListener());
        }

        // eStorage czy nie?
        if (!TAppAndroPos.getApp().isFullVersion()) {

            // Without the full version the storage category is removed.
            ps.removePreference(Estorage);
        }

        // Dezaktywacja konfiguracji Tango po zainicjowaniu wymiany danych.//
        PrefsNamespace diSection = AndroPosApplication.getInstance().getSection("DataExchange");
        // Once exchange has been initiated, and the application does not allow that section, the
        // section is disabled rather than removed, and the event is logged at SEVERE level.
        if (diSection.getBoolean("IsInitiated", false) && TAppAndroPos.getApp().isTangoAllowed() == false) {

            TAppAndroPos.getLogger().log(Level.SEVERE,
                    "Deaktywacja konfiguracji Tango: DataExchange/IsInitiated == true [FragmentPreferences.onCreate()]");
            if (catTango != null) {
                catTango.setEnabled(false);
            }
        }

        // Turning data exchange on may reset the communication method and offer to clear a demo
        // database; turning it off does nothing extra.
        final SwitchPreference isEnabled = (SwitchPreference) findPreference("DataExchange/IsEnabled");
        isEnabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (newValue instanceof Boolean) {
                    // Unboxed only after the type check, so non-Boolean values are simply
                    // accepted.
                    onDataExchangeToggled((boolean) newValue);
                }
                return true;
            }
        });

        // Without the full version the switch is greyed out, though its listener stays attached.
        if (!TAppAndroPos.getApp().isFullVersion()) {
            isEnabled.setEnabled(false);
        }

        // Kontrola wartości parametru czasu wymiany.//
        final EditTextPreference et = (EditTextPreference) findPreference("DataExchange/SyncTime");
        // Same scheme as the freezing time: 0 or values at or above the minimum pass. A lower
        // value writes the minimum through setText, shows an error and rejects the change.
        et.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            boolean accepted;
            // Parsed when the listener is created, so the stored sync time must already be
            // numeric.
            int initialValue = Integer.valueOf(et.getText());

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The minimum is 1, raised to 60 when the full version is absent and the
                // connection mode is anything other than PCMarket. Example: in that case 30
                // becomes 60 and is rejected, while 45 is rejected with the full version only if
                // it is below 1.
                int minValue = 1;
                if (TAppAndroPos.getApp().isFullVersion() == false &&
                        TAppAndroPos.getApp().getConnectionMode() != TAppAndroPos.ConnectionMode.PCMarket) {

                    minValue = 60;
                }

                int val;
                try {
                    val = Integer.valueOf(newValue.toString());
                } catch (Exception ex) {

                    AndroPosApplication.getDialogs().showWarning(getActivity(), R.string.preferences_dataexchange_noEntry);
                    return false;
                }

                // The minimum is computed on each change, so switching the connection mode first
                // changes which values pass.
                if (val >= minValue || val == 0) {

                    accepted = true;
                } else {
                    ((EditTextPreference) preference).setText(String.valueOf(minValue));
                    String message = getString(R.string.preferences_dataexchange_minValExceeded, minValue);
                    AndroPosApplication.getDialogs().showError(getActivity(), getString(R.string.alertUi_error), message);
                    accepted = false;
                }
                return accepted;
            }
        });

        // Zmiana trybu wymiany z PCMarket na inny. Wymuszenie zmiany czasu wymiany.//
        ListPreference cp = (ListPreference) findPreference("DataExchange/ConnectionMode");
        // When the mode captured at build time is PCMarket and a different mode is chosen, a sync
        // time below 60 is raised to 60 and a toast explains this. The mode change itself is
        // always accepted.
        cp.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            // Captured once when the listener is created, so switching back and forth on one
            // screen is always compared with the mode the screen opened with.
            TAppAndroPos.ConnectionMode initialMode = TAppAndroPos.getApp().getConnectionMode();

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The list values must be enum constant names; valueOf throws on any other text.
                TAppAndroPos.ConnectionMode selectedMode = TAppAndroPos.ConnectionMode.valueOf((String) newValue);
                int minValue = 60;

                // Czy wymuszać zmianę czasu wymiany?//
                if (initialMode == TAppAndroPos.ConnectionMode.PCMarket &&
                        initialMode != selectedMode) {

                    // Reads the sync-time text directly from its preference, so it must be
                    // numeric.
                    int actualValue = Integer.valueOf(et.getText());
                    // Example: stored 15 → set to "60" and toast shown; stored 120 → unchanged.
                    if (actualValue < minValue) {

                        // Wymuszenie zmiany czasu wymiany.//
                        et.setText(Integer.toString(minValue));

                        // String.format fills the minimum into the second message variant.
                        String message = String.format(
                                getString(R.string.preferences_dataexchange_minValExceeded2), minValue);
                        AndroPosApplication.getDialogs().showToast(getActivity(), message);
                    }
                }
                return true;
            }
        });

        // Przy wyborze innego systemu komunikacji reset ustawień dla Tango.//
        if (bTango) {
            // Only registered when the section exists. Any choice other than "disabled" runs
            // resetTangoSettings with confirmation.
            ListPreference dim = (ListPreference) findPreference("Tango/CommunicationMethod");
            dim.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    if (newValue instanceof String) {

                        // Picking "disabled" changes nothing else; the value is still accepted.
                        if (!("disabled".equals((String) newValue))) {

                            resetTangoSettings(true);
                        }
                    }
                    return true;
                }
            });
        }

        // Powrót do poprzedniego ekranu.//
        final Preference back_preference = findPreference("backkey");
        // This screen's back entry uses the shared "backkey_category" key.
        final PreferenceCategory back_cat = (PreferenceCategory) findPreference("backkey_category");
        final FragmentPreferences fragment = this;
        final ActivityPreferences activity = (ActivityPreferences) getActivity();
        if (!activity.onIsHidingHeaders() && activity.isMultiPane())
            ps.removePreference(back_cat);
        if (back_preference != null)
            back_preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    getActivity().onBackPressed();
                    fragment.getId();
                    return true;
                }
            });
    }

    /**
     * Inflates the upload-service screen. Without the full version four entries are removed and
     * the update period gets a higher minimum. No icons are applied on this screen.
     */
    private void buildRalteDexPreferences() {

        addPreferencesFromResource(R.xml.preferences_raltedex);

        // Removals go through the screen root, so they only take out entries that are direct
        // children of the screen.
        PreferenceScreen ps = getPreferenceScreen();

        //////////////////////////////////////////////////////
        //	Ustużkowywanie pozycji menu UI zależnie od stanu konfiguracji.//
        //////////////////////////////////////////////////////

        // Usunięcie niektórych parametrów.//
        if (!TAppAndroPos.getApp().isFullVersion()) {

            // Null lookups are collected and then skipped in the loop below.
            Preference[] prefs = new Preference[]{findPreference("RalteDex/UrlApi"),
                    findPreference("RalteDex/UrlPosLogin"),
                    findPreference("RalteDex/Reset"),
                    findPreference("RalteDex/Nip")};

            for (Preference p : prefs) {
                if (p != null) {
                    ps.removePreference(p);
                }
            }
        }

        // Obsługa częstotliwości wysyłki.//
        final EditTextPreference office = (EditTextPreference) findPreference("RalteDex/UpdatePeriod");
        // Accepts 0 or at least the minimum: 1 normally, 10 without the full version. Below that,
        // the minimum is written, an error shows, and the change is rejected.
        office.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            boolean accepted;
            // Requires numeric stored text when the listener is built, because parseInt throws
            // otherwise.
            int initialValue = Integer.parseInt(office.getText());

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Example without the full version: 5 → "10" written and rejected; 0 and 10 are
                // accepted.
                int minValue = 1;
                if (!TAppAndroPos.getApp().isFullVersion())
                    minValue = 10;

                int val;
                try {
                    val = Integer.parseInt(newValue.toString());
                } catch (Exception ex) {

                    AndroPosApplication.getDialogs().showWarning(getActivity(), R.string.preferences_dataexchange_noEntry);
                    return false;
                }

                // Non-numeric input was already rejected above, so val holds a parsed number here.
                if (val >= minValue || val == 0) {

                    accepted = true;
                } else {
                    ((EditTextPreference) preference).setText(String.valueOf(minValue));
                    // The message is formatted with the minimum that applied to this change.
                    String message = getString(R.string.preferences_raltedex_minValExceeded, minValue);
                    AndroPosApplication.getDialogs().showError(getActivity(), getString(R.string.alertUi_error), message);
                    accepted = false;
                }
                return accepted;
            }
        });

        // Powrót do poprzedniego ekranu.//
        final Preference back_preference = findPreference("backkey");
        final PreferenceCategory cat = (PreferenceCategory) findPreference("backkey_category");
        final FragmentPreferences fragment = this;
        final ActivityPreferences activity = (ActivityPreferences) getActivity();
        if (!activity.onIsHidingHeaders() && activity.isMultiPane())
            ps.removePreference(cat);
        // The back entry closes the screen through onBackKeyPressed.
        if (back_preference != null)
            back_preference.setOnPreferenceClickListener(preference -> fragment.onBackKeyPressed(preference));
    }

    /**
     * Back handler for the coupon screen: it leaves the screen through the activity and reports
     * the click as handled.
     */
    private boolean onBackKeyPressedCashier(Preference thePreference) {
        // Opuszczenie ekranu preferencji.//
        getActivity().onBackPressed();
        getId();
        return true;
    }

    /**
     * Enables the parameter block to match the switch. The new value must be a Boolean, and the
     * change is always accepted.
     */
    private static boolean onLoyaltyEnabledChanged(TPCLoyaltyParametersData thePCLParams, Preference thePic, Object theValue) {
        thePCLParams.setEnabled((Boolean) theValue);
        return true;
    }

    /**
     * Back handler for the gastronomy screen, with the same behaviour as the other back handlers.
     */
    private boolean onBackKeyPressedGastro(Preference thePreference) {
        // Opuszczenie ekranu preferencji.//
        getActivity().onBackPressed();
        getId();
        return true;
    }

    /**
     * Back handler for the upload-service screen.
     */
    private boolean onBackKeyPressed(Preference thePreference) {
        // Opuszczenie ekranu preferencji.//
        getActivity().onBackPressed();
        getId();
        return true;
    }

    /**
     * Sets the enabled state of all six FTP entries to the new switch value and accepts the
     * change; the switch preference itself is not touched.
     */
    private static boolean onToggleEnabled(Preference theHost, Preference thePort, Preference theLogin,
                                    Preference thePass, Preference theDir, Preference theTest, Preference theCheckPreference, Object theNewValue) {

        // The Boolean is unboxed, so a null value would throw here; switch preferences deliver
        // non-null Booleans.
        if ((Boolean) theNewValue == true) {
            theHost.setEnabled(true);
            thePort.setEnabled(true);
            theLogin.setEnabled(true);
            thePass.setEnabled(true);
            theDir.setEnabled(true);
            theTest.setEnabled(true);
        } else {
            theHost.setEnabled(false);
            thePort.setEnabled(false);
            theLogin.setEnabled(false);
            thePass.setEnabled(false);
            theDir.setEnabled(false);
            theTest.setEnabled(false);
        }

        // Continue with action.//
        return true;
    }

    /**
     * Only switching the print option off triggers an immediate logout printout on a worker thread
     * behind a spinner; switching it on does nothing else. The change is accepted in both cases,
     * even if the printout later fails.
     */
    private boolean onPrintToggled(Preference thePreference, Object theNewValue) {

        // The new value is unboxed from the Boolean the switch delivers.
        boolean value = (boolean) theNewValue;
        if (!value) {
            // Pokazywanie okna postępu.//
            AppProgressDialog progressDialog = new AppProgressDialog(getActivity());
            // The dialog cannot be cancelled, and it closes when logoutCashier releases the
            // reporter.
            progressDialog.setTitle(R.string.preferences_print);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            // The reporter wraps the dialog so that the worker thread can update and release it.
            final ProgressDialogReporter progressTask = new ProgressDialogReporter(progressDialog, getActivity());

            progressTask.setStageDescription(getResources().getString(R.string.preferences_print_logout));

            // Execute nonUI request.//
            new Thread(() -> logoutCashier(progressTask)).start();
        }

        // Continue with state change.//
        return true;
    }

    /**
     * Any toggle of the e-document switch, on or off, starts a background check of the fiscal
     * printer. The new state is accepted at once, and runEDocumentTest may uncheck it later.
     */
    private boolean onEDocumentToggled(Preference thePreference, Object theNewValue) {

        // Pokazywanie okna postępu.//
        AppProgressDialog progressDialog = new AppProgressDialog(getActivity());
        // The dialog cannot be cancelled; runEDocumentTest releases it in its finally block.
        progressDialog.setTitle(R.string.preferences_edocument_title);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The stage text is set before the worker thread starts.
        final ProgressDialogReporter progressTask = new ProgressDialogReporter(progressDialog, getActivity());

        progressTask.setStageDescription(getResources().getString(R.string.preferences_edocument_params));

        // Execute nonUI request.//
        new Thread(() -> runEDocumentTest(thePreference, progressTask)).start();

        // Continue with state change.//
        return true;
    }

    /**
     * Runs on the worker thread. The switch stays on only when the printer reports special mode; a
     * false result or an exception leaves result false, and the switch is then unchecked on the
     * main thread.
     */
    private void runEDocumentTest(Preference thePreference, ProgressDialogReporter theProgressTask) {

        CustomSwitchPreference edp = (CustomSwitchPreference) thePreference;

        // Starts false, so an exception skips the assignment and counts as a failed check.
        boolean result = false;
        FiscalPrinter fiscalDevice = TAppAndroPos.getApp().getFiscalPrinter();

        try {
            // The answer from isSpecialMode is the only thing that decides success.
            result = fiscalDevice.isSpecialMode();
            // A plain false result shows a warning, while an exception shows an error with its
            // message; both lead to the uncheck below.
            if (!result)
                AndroPosApplication.getDialogs().showWarning(getActivity(), R.string.preferences_edocument_error);
        } catch (Exception ex) {
            AndroPosApplication.getDialogs().showError(getActivity(), getString(R.string.preferences_edocument_title), ex.getMessage());
        } finally {
            // The progress dialog is released on every path before the switch state is touched.
            theProgressTask.release();
        }

        // setChecked does not invoke the change listener, so unchecking here does not start
        // another check.
        if (!result)
        {
            //  Zmiana stanu preferencji musi być wykonana w głównym wątku.
            new Handler(Looper.getMainLooper()).post(() -> uncheckPreference(edp));
        }
    }

    /**
     * Sets icons on the entries directly inside each top-level category. Deeper nesting and
     * top-level non-category entries are not visited. The listed models get no icons at all.
     */
    private void applyPreferenceIcons(PreferenceScreen ps) {

        // Icons are skipped on the six listed models; every other model gets them.
        boolean usesIcons = !AndroPosApplication.getInstance().getDeviceInfo().getModel().isOneOf(DeviceInfo.DeviceModel.K19_One,
                DeviceInfo.DeviceModel.K31_OnePro,
                DeviceInfo.DeviceModel.NexGo,
                DeviceInfo.DeviceModel.K2Pay,
                DeviceInfo.DeviceModel.SunmiPortrait,
                DeviceInfo.DeviceModel.Pax);

        // The icon set comes from theme attributes, so the active theme decides the actual
        // drawables.
        if (usesIcons) {
            // The positions in this attribute array are the indices passed to getIconId below, so
            // reordering it changes which key gets which icon.
            TypedArray icons = getActivity().getTheme().obtainStyledAttributes(R.style.AppTheme,
                    new int[]{
                            R.attr.icon_null, // 0
                            R.attr.icon_receipt_printer, // 1
                            R.attr.icon_textprinter, // 2
                            R.attr.icon_cardpayment, // 3
                            R.attr.icon_barcode_cam, // 4
                            R.attr.icon_scale, // 5
                            R.attr.icon_posdisplay, // 6
                            R.attr.icon_surveillance, // 7
                            R.attr.icon_serialport, // 8
                            R.attr.icon_pcl, //9
                            R.attr.icon_wizard, // 10
                            R.attr.icon_customerscreen, //11
                    });

            // Index 0 is the neutral icon, used for every entry without a specific mapping.
            int iconIndex = getIconId(icons, 0);
            int icon;
            // Only one level of categories under the screen root is walked.
            for (int i = 0; i < ps.getPreferenceCount(); i++) {

                Preference p = ps.getPreference(i);
                // Top-level entries that are not categories get no icon.
                if (p instanceof PreferenceCategory) {

                    PreferenceCategory cat = (PreferenceCategory) p;
                    // Each child of a category gets an icon, even when it has no key.
                    for (int j = 0; j < cat.getPreferenceCount(); j++) {

                        Preference pref = cat.getPreference(j);
                        // Starts from the default icon, and the switch replaces it for the mapped
                        // keys. Example: "Scales2/DeviceType" → index 5 → the scale icon;
                        // "backkey" → a fixed grey back drawable.
                        icon = iconIndex;
                        // Entries without a key keep the default icon.
                        if (pref.hasKey()) {

                            // Customize settings.//
                            switch (pref.getKey()) {

                                case "FiscalPrinter/DeviceType":
                                    icon = getIconId(icons, 1);
                                    break;
                                case "FiscalPrinterElzab/Fibo":
                                    // Some keys use fixed drawables instead of theme attributes,
                                    // so their icon does not follow the theme.
                                    icon = R.drawable.icon_fibo;
                                    break;
                                case "TextPrinters/DeviceParameters":
                                    icon = getIconId(icons, 2);
                                    break;
                                case "CardPayment/DeviceParameters":
                                    icon = getIconId(icons, 3);
                                    break;
                                case "BarcodeReader1/DeviceType":
                                    icon = getIconId(icons, 4);
                                    break;
                                case "Scales/DeviceType":
                                case "Scales2/DeviceType":
                                    icon = getIconId(icons, 5);
                                    break;
                                case "CustomerDisplay/DeviceType":
                                    icon = getIconId(icons, 6);
                                    break;
                                case "Monitoring/ConnectionType":
                                    icon = getIconId(icons, 7);
                                    break;
                                case "Unused/COM1":
                                case "Unused/COM2":
                                case "Unused/COM3":
                                    icon = getIconId(icons, 8);
                                    break;
                                case "OrderPrinters/DeviceType":
                                    icon = getIconId(icons, 1);
                                    break;
                                case "LoyaltyService/PcLoyaltyOffline":
                                case "LoyaltyService/PcLoyaltyOnline":
                                    icon = getIconId(icons, 9);
                                    break;
                                case "backkey":
                                    icon = R.drawable.icon_back_grey;
                                    break;
                                case "Unused/PCMWizard":
                                    icon = getIconId(icons, 10);
                                    break;
                                case "CustomerScreen/Screen":
                                    icon = getIconId(icons, 11);
                                    break;
                                case "Tables/ShowPanel":
                                    icon = R.drawable.icon_tables_dark;
                                    break;
                            }
                        }

                        // Apply icon.//
                        pref.setIcon(icon);
                    }
                }
            }
        }
    }

    /**
     * Disables the first scale's tolerance entry and re-enables it only for the one scale type
     * compared here. The default "SpoofScale" and every other type leave it disabled.
     */
    private void updateScaleTolerance(String scaleType) {

        Preference pref = findPreference("Scales/Scale_Tolerance");
        if (pref != null) {

            // Disable all possible models.//
            pref.setEnabled(false);

            // Enable for ELZAB PRIMA.//
            if ("ElzabPrima".equals(scaleType)) {
                // The comparison is exact and case-sensitive.
                pref.setEnabled(true);
            }
        }
    }

    /**
     * Change listener for the first scale's type; newValue must be non-null for toString.
     */
    private boolean onScaleTypeChanged(Preference preference, Object newValue) {

        updateScaleTolerance(newValue.toString());
        return true;
    }

    /**
     * Same rule as updateScaleTolerance, applied to the second scale's tolerance entry.
     */
    private void updateScale2Tolerance(String scale2Type) {

        Preference pref = findPreference("Scales2/Scale_Tolerance");
        if (pref != null) {

            // Disable all possible models.//
            pref.setEnabled(false);

            // Enable for ELZAB PRIMA.//
            if ("ElzabPrima".equals(scale2Type)) {
                pref.setEnabled(true);
            }
        }
    }

    /**
     * Change listener for the second scale's type.
     */
    private boolean onScale2TypeChanged(Preference preference, Object newValue) {

        updateScale2Tolerance(newValue.toString());
        return true;
    }

    /**
     * Starts the FTP connection test unless one is already running. The parameters are read from
     * the stored customer-screen section on the UI thread and handed to the worker thread.
     */
    private boolean onCustomerScreenTestClick(Preference preference) {

        // Returning true while a test runs makes a repeated click count as handled without
        // starting anything.
        if (customerScreenTestRunning) {
            return true;
        }

        // Pokazywanie okna postępu.//
        AppProgressDialog progressDialog = new AppProgressDialog(getActivity());
        progressDialog.setTitle(R.string.preferences_customerscreen_test_title);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The dialog is shown before the thread starts and is released by the worker.
        final ProgressDialogReporter progressTask = new ProgressDialogReporter(progressDialog, getActivity());

        // Pobranie parametrów połączenia do FTP.//
        PrefsNamespace ci = AndroPosApplication.getInstance().getSection("CustomerScreen");
        // Absent values read as empty strings and are passed on unchanged.
        final String host = ci.getString("FTPHost", "");
        // The port defaults to 21 both when the key is absent and when its text is not a number.
        // Example: "abc" → 21, "2121" → 2121.
        final int port = StringUtils.parseInt(ci.getString("FTPPort", "21"), 21);
        final String login = ci.getString("FTPLogin", "");
        final String pass = ci.getString("FTPPassword", "");
        final String dir = ci.getString("FTPDir", "");

        new Thread(() -> testCustomerScreenConnection(progressTask, host, port, login, pass, dir)).start();

        // Continue with state change.//
        return true;
    }

    /**
     * Runs on the worker thread. The result message starts as success and is replaced by the
     * failure text plus the exception's localized message if checkConnection throws; an info
     * dialog then shows the outcome.
     */
    private void testCustomerScreenConnection(ProgressDialogReporter progressTask, String host, int port, String login, String pass, String dir) {

        progressTask.setStageDescription(getResources().getString(R.string.preferences_customerscreen_test_title));

        // Success is assumed unless an exception replaces this message.
        String resultMessage = getResources().getString(R.string.preferences_customerscreen_test_success);
        try {

            // Set here, on the worker thread, and cleared in finally, so the flag covers only the
            // connection attempt.
            customerScreenTestRunning = true;

            // Ustanawiamy połączenie do FTP.//
            TAppAndroPos.getApp().getCustomerScreen().checkConnection(host, port, login, pass, dir);
        } catch (Exception e) {

            // Example: a failure with message "timeout" shows the failure text followed by "
            // timeout".
            resultMessage = getResources().getString(R.string.preferences_customerscreen_test_failure) + " " + e.getLocalizedMessage();
        } finally {

            // The flag is cleared and the progress dialog released on every path, before the
            // result dialog appears.
            customerScreenTestRunning = false;
            progressTask.release();
        }

        // Pokazanie komunikatu slużącego do informacji.//
        TAppAndroPos.getApp().getDialogs().showInfoDialog(getActivity(), getResources().getString(R.string.preferences_customerscreen_test_title),
                resultMessage);
    }

    /**
     * Prints the operator footer for the current cashier and POS number; the number is passed as
     * text. Any failure is swallowed, and the progress reporter is released in all cases.
     */
    private static void logoutCashier(ProgressDialogReporter progressTask) {

        try {

            // Wylogowanie kasjera.//
            TAppAndroPos oTAA = TAppAndroPos.getApp();
            // Needs the application's fiscal receipt printer and current cashier to exist; any
            // exception from these calls lands in the empty catch.
            oTAA.getFiscalReceiptPrinter().printOperatorFooter(oTAA.getCashier(), String.valueOf(oTAA.getPosNumber()));
        } catch (Exception e) {

        } finally {

            // Releasing here closes the spinner opened in onPrintToggled.
            progressTask.release();
        }
    }

    /**
     * Only called on the main thread through a Handler post; setChecked does not fire the change
     * listener.
     */
    private static void uncheckPreference(CustomSwitchPreference thePreference) {
        thePreference.setChecked(false);
    }

    /**
     * The confirmation and file work run on a new thread; the click is reported as handled at
     * once.
     */
    private boolean onCardPaymentResetClick(Preference preference) {

        // The worker thread reads the dialog answer as a return value, so askYesNoCancel must be
        // called off the UI thread here.
        new Thread(() -> resetCardPaymentPairing()).start();
        return true;
    }

    /**
     * Deletes the stored pairing key file only after a YES answer, then reloads the activity. NO,
     * CANCEL or an absent file leave everything as it was.
     */
    private void resetCardPaymentPairing() {

        if (TAppAndroPos
                .getApp()
                .getDialogs()
                .askYesNoCancel(getActivity(),
                        getResources().getString(R.string.preferences_card_payment),
                        getResources().getString(R.string.preferences_card_payment_reset_paring_question), false) == AlertService.DialogResult.YES) {

            // The path is built under the application's private files directory.
            File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/data/frob_aes_key.dat");
            // The reload happens only when a file was actually there to delete; the delete result
            // is not checked.
            if (file.exists()) {

                file.delete();
                ((ActivityPreferences) getActivity()).reload();
            }
        }
    }

    /**
     * The kitchen-servers entry follows the kitchen-active switch. Its initial state comes from
     * the default SharedPreferences, and clicking it opens the server list fragment.
     */
    private void bindKitchenPreferences() {

        // Initial state is read from storage, with false when absent, before the listener is
        // attached.
        updateKitchenServersEnabled(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("Kitchen/kitchenActive", false));
        SwitchPreference kitchenActiv = (SwitchPreference) findPreference("Kitchen/kitchenActive");
        // Each toggle updates the servers entry to the new value and is accepted.
        kitchenActiv.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                updateKitchenServersEnabled((boolean) newValue);
                return true;
            }
        });
        //Obsługa nawigacji konfiguracji serwerów wystawiania.//
        Preference kitchenServers = findPreference("Kitchen/kitchenServers");
        // The navigation replaces the whole content view with KitchenServersFragment.
        kitchenServers.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // addToBackStack(null) lets the back key return to this screen.
                getFragmentManager().beginTransaction().
                        replace(android.R.id.content, new KitchenServersFragment()).
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                        addToBackStack(null).commit();
                // Returning false means the click is not marked as handled.
                return false;
            }
        });
    }

    /**
     * Enables or disables the kitchen-servers entry through setPreferenceEnabled.
     */
    private void updateKitchenServersEnabled(boolean isEnabled) {
        setPreferenceEnabled("Kitchen/kitchenServers", isEnabled);
    }

    /**
     * The key must exist on the current screen; a null lookup would throw.
     */
    private void setPreferenceEnabled(String key, boolean enabled) {
        Preference preference = findPreference(key);
        preference.setEnabled(enabled);
    }


    /**
     * Chooses the screen from the "group" argument. Without arguments nothing is built, and an
     * unknown group leaves an empty screen. "exit" builds nothing and navigates away instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The arguments are set by whoever creates the fragment; a missing bundle is tolerated.
        Bundle args = getArguments();
        if (args != null) {
            // When a bundle is present it must carry a non-null "group", because equals is called
            // on it directly.
            String group = args.getString("group");

            // Wybór wyświetlanej zakładki.//
            if (group.equals("general")) {
                buildGeneralPreferences();
            } else if (group.equals("devices")) {
                buildDevicePreferences();
            } else if (group.equals("extDb")) {
                buildExtDbPreferences();
            } else if (group.equals("loyaltyService")) {
                buildLoyaltyPreferences();
            } else if (group.equals("coupons")) {
                buildCouponPreferences();
            } else if (group.equals("gastro")) {
                buildGastroPreferences();
            } else if (group.equals("dataexchange")) {
                buildDataExchangePreferences();
            } else if (group.equals("raltedex")) {
                buildRalteDexPreferences();
            } else if (group.equals("exit")) {
                // The "exit" group builds no screen; it leaves through exitApp.
                exitApp();
            }
        }
    }

    /**
     * Unregistering here, paired with registration in onResume, keeps the listener active only
     * while the fragment is resumed.
     */
    @Override
    public void onPause() {
        // Uses the same SharedPreferences instance as onResume, so the unregister matches the
        // register.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Registered after every build, so changes made while the screen is visible reach
     * onSharedPreferenceChanged.
     */
    @Override
    public void onResume() {
        // Registration comes before super.onResume.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    /**
     * Only keys that keyFilter recognises as port settings cause a refresh of the COM summaries;
     * other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String theKey) {
        //	Obsługa zdarzenia zmiany parametru lub grupy parametrów.//
        if (keyFilter.containsPort(theKey)) {
            // Re-runs port detection, so the summaries show the new mapping.
            updateComSummaries();
        }
    }

    /**
     * Navigates up to the maintenance menu, passing the activity's restart-all flag. With
     * restart-all set, a "finishActivitySale" broadcast is sent. When navigateUpTo fails, every
     * activity in the task affinity is finished.
     */
    private void exitApp() {
        // Powrót do menu serwisowego.//
        boolean finishSale = false;
        ActivityPreferences activity = (ActivityPreferences) getActivity();
        // The restart flag travels in the "RestartAll" extra of the intent.
        Intent intent = new Intent(getActivity(), ActivityMenuMaintenance.class);
        intent.putExtra("RestartAll", activity.isRestartAll());
        // navigateUpTo returns false when the target activity could not be reached; that result
        // decides the fallback below.
        finishSale = activity.navigateUpTo(intent);

        if (activity.isRestartAll()) {

            // The broadcast is sent regardless of the navigation result.
            Intent message = new Intent("finishActivitySale");
            getActivity().sendBroadcast(message);
        }
        // Fallback path, taken only when navigation failed.
        if (!finishSale) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // finishAffinity closes this activity and the ones below it that share its
                    // affinity.
                    getActivity().finishAffinity();
                }
            });
        }
    }

    /**
     * Builds a new store connection and checks it on a worker thread. The current exporter gateway
     * is kept so that it can be restored when creation or the check fails.
     */
    private boolean testLoyaltyConnection(Preference theCheckPreference) {

        // Saved before anything else, so every failure path can put it back.
        final TrifftGateway previousConnection = ExportService.getTrifftGateway();
        try {

            // Creation runs on the UI thread; an exception here skips the worker thread.
            TrifftGateway connection = TAppAndroPos.createStoreConnection(TAppAndroPos.getLogger());
            // The worker thread decides whether the new connection replaces the exporter gateway.
            new Thread(() -> connectToStore(connection, previousConnection)).start();

        } catch (Exception ex) {
            // Creation failures show a long toast with the exception message and restore the
            // previous gateway.
            Toast.makeText(AndroPosApplication.getContext(), "Błąd: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            ExportService.setTrifftGateway(previousConnection);
        }
        return true;
    }

    /**
     * Runs on the worker thread. On ServiceException the error is shown on the UI thread and the
     * previous gateway restored. On success the new connection is installed and a toast names the
     * store. A null name without an exception changes nothing.
     */
    private void connectToStore(TrifftGateway connection, TrifftGateway value) {
        String storeName = null;

        try {
            // A non-null store name is the success signal.
            storeName = connection.checkConnection();
        } catch (ServiceException ex) {

            // Copied into final locals for the anonymous Runnable.
            final ServiceException e = ex;
            final TrifftGateway oPreviousStore = value;
            ((ActivityPreferences) getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    showConnectionError(e, oPreviousStore);
                }
            });

        }

        // Only a non-null name installs the new connection.
        if (storeName != null) {
            // Installed on the worker thread, before the toast is posted.
            ExportService.setTrifftGateway(connection);
            final String connectedStoreName = storeName;
            ((ActivityPreferences) getActivity()).runOnUiThread(() -> showConnectedToast(connectedStoreName));
        }
    }

    /**
     * Logs the message at WARNING, shows a generic connection-error toast and puts the previous
     * gateway back. It is called on the UI thread.
     */
    private static void showConnectionError(ServiceException e, TrifftGateway value) {
        String msg = e.getMessage();
        TAppAndroPos.getLogger().log(Level.WARNING, msg);

        Toast.makeText(AndroPosApplication.getContext(),
                R.string.connection_error_please_check_your_input_and_try_again, Toast.LENGTH_LONG).show();

        // Restores whatever gateway was active before the test, which may be null.
        ExportService.setTrifftGateway(value);
    }

    /**
     * The toast text, in Polish, says that the connection was established and names the store.
     */
    private static void showConnectedToast(String theStoreName) {

        Toast.makeText(AndroPosApplication.getContext(),
                "Nawiązano połączenie prawidłowo.\n\n" + "Sklep: " + theStoreName,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK to the shared launch intent before starting it. Adding the flag
     * again on later clicks changes nothing.
     */
    private boolean startIntent(Intent intent, Preference preference) {

        // The same Intent object is reused on every click, so the flag stays set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
    }

    /**
     * Starts the fiscal printer test unless one is running. Type and port are read from the
     * printer section, with "SpoofFiscalPrinter" and "" as defaults, and the port is parsed and
     * its CommPort created on the UI thread before the worker starts.
     */
    private boolean onFiscalTestClick(final PrefsNamespace printerSection, Preference preference) {

        // fiscalTestRunning is set and cleared only inside testFiscalPrinter.
        if (fiscalTestRunning) {
            return true;
        }

        // Pokazywanie okna postępu.//
        AppProgressDialog progressDialog = new AppProgressDialog(getActivity());
        progressDialog.setTitle(R.string.preferences_fiscalprinter_test_title);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        final ProgressDialogReporter progressTask = new ProgressDialogReporter(progressDialog, getActivity());

        // An unset type falls back to the spoof printer type.
        final String deviceType = printerSection.getString("DeviceType", "SpoofFiscalPrinter");
        final String portName =  printerSection.getString("Port", "");
        // The stored port string is parsed into settings whose type picks the port implementation
        // below.
        final SerialPortInfo connectionSettings =  SerialPortFactory.parsePort(portName);
        // The port object is created here, with the activity as context, and handed to the worker.
        final CommPort connection = SerialPortFactory.createPort(getActivity(), connectionSettings.getType());

        new Thread(() -> testFiscalPrinter(progressTask, deviceType, printerSection, connection)).start();

        // Continue with state change.//
        return true;
    }

    /**
     * Guard flag for the printer test, read by onFiscalTestClick and set by testFiscalPrinter.
     */
    private Boolean fiscalTestRunning = false;

    /**
     * Returns the first non-loopback IPv4 address, in the order the network interfaces are listed.
     * IPv6 addresses are skipped, and "x.x.x.x" is returned when none is found or the listing
     * fails.
     */
    private String getLocalIpAddress() {

        // Fallback text shown in the remote-server summary.
        String ret = "x.x.x.x";

        try {

            // The outer loop walks interfaces, the inner loop their addresses, and the first match
            // returns at once.
            for (final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements(); ) {
                final NetworkInterface networkInterface = networkInterfaces.nextElement();
                for (final Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses(); enumInetAddress.hasMoreElements(); ) {
                    final InetAddress inetAddress = enumInetAddress.nextElement();
                    // Both tests must pass: loopback and IPv6 addresses are skipped.
                    if (inetAddress.isLoopbackAddress() == false && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }
        // Reached only when no address matched or a SocketException was swallowed.
        return ret;
    }

    /**
     * Runs on the worker thread. It closes the application's current printer connection, builds a
     * temporary printer from the section, initializes it and reads its clock. Any exception turns
     * into the failure message, and the temporary connection is closed in finally.
     */
    private void testFiscalPrinter(ProgressDialogReporter progressTask, String deviceType, PrefsNamespace printerSection, CommPort connection) {

        progressTask.setStageDescription(getResources().getString(R.string.preferences_fiscalprinter_test));

        // Success is assumed unless an exception replaces this message.
        String resultMessage = getResources().getString(R.string.preferences_fiscalprinter_test_success);
        FiscalPrinter fiscalDevice = null;

        try {

            // Set on the worker thread and cleared in finally.
            fiscalTestRunning = true;
            // This printer type cannot be tested; the thrown exception produces the failure
            // message with the not-available text.
            if (deviceType.equals("MatrixPrinter40")) {
                throw new Exception(getResources().getString(R.string.preferences_fiscalprinter_test_not_available));
            }

            // Zatrzymanie bieżącej drukarki fiskalnej.//
            TAppAndroPos.getApp().getFiscalPrinter().closeConnection();

            // Utworzenie obiektu drukarki fiskalnej.//
            fiscalDevice = PrinterFactory.createPrinter(deviceType, printerSection, printerSection, AndroPosApplication.getInstance().getLogger(), connection, false, null, true,
                    null, false, null);

            // initialize must succeed before the clock read.
            fiscalDevice.initialize();

            // Reading the clock is the actual connectivity check; the returned value is not used.
            fiscalDevice.getClock();

        } catch (Exception e) {

            e.printStackTrace();

            resultMessage = getResources().getString(R.string.preferences_fiscalprinter_test_failure) + " " + e.getLocalizedMessage();
        } finally {

            // The flag and the dialog are cleared on every path.
            fiscalTestRunning = false;
            progressTask.release();
            // fiscalDevice stays null when the exception happened before creation, so only a
            // created printer is closed. The application's own printer, closed above, is not
            // reopened here.
            if (fiscalDevice != null)
                fiscalDevice.closeConnection();
        }

        // Pokazanie komunikatu slużącego do informacji.//
        TAppAndroPos.getApp().getDialogs().showInfoDialog(getActivity(), getResources().getString(R.string.preferences_fiscalprinter_test_title),
                resultMessage);
    }

    /**
     * Sets the summary to the current value, or to "Nie ustawiono" (not set) when the value is
     * null or empty. With secret true, a non-empty value shows only "Ustawiono" (set). A listener
     * then keeps the summary current after changes.
     */
    private void updateTextSummary(EditTextPreference thePreference, boolean secret) {

        //	Podstawianie aktualnie ustawionej wartości w opisie parametru.//
        if (thePreference != null) {
            // getText returns null when nothing has been stored yet.
            String value = thePreference.getText();
            // Example: "" → "Nie ustawiono"; "abc" with secret false → "abc"; "abc" with secret
            // true → "Ustawiono".
            if (value == null || value.isEmpty()) {
                value = "Nie ustawiono";
            } else {
                if (secret)
                    value = "Ustawiono";
            }
            // A null preference is skipped entirely, with no summary and no listener.
            thePreference.setSummary(value);
            // After a change the listener shows the new text as typed, or "Ustawiono" for secrets,
            // without the empty check made here.
            thePreference.setOnPreferenceChangeListener((preference, newValue) -> updateSecretSummary(secret, preference, newValue));
        }
    }

    /**
     * Summary update for a changed text field: secrets always show "Ustawiono", others show
     * newValue's text. It always accepts.
     */
    private static boolean updateSecretSummary(boolean secret, Preference preference, Object newValue) {
        preference.setSummary(secret ? "Ustawiono" : newValue.toString());
        return true;
    }

    /**
     * Shows the label of the current selection and keeps it current through onListValueChanged.
     */
    private void updateListSummary(ListPreference theList) {

        //	Podstawianie aktualnie ustawionej wartości w opisie parametru.//
        if (theList != null) {

            // getEntry returns null when the stored value matches no entry, which leaves the
            // summary empty.
            theList.setSummary(theList.getEntry());
            theList.setOnPreferenceChangeListener((preference, newValue) -> onListValueChanged(preference, newValue));
        }
    }

    /**
     * Looks up the label for the new value. A value absent from the list shows "Nie ustawiono";
     * the change is accepted either way.
     */
    private static boolean onListValueChanged(Preference preference, Object newValue) {
        ListPreference oList = (ListPreference) preference;
        // findIndexOfValue returns -1 when no entry value equals the text.
        int index = oList.findIndexOfValue(newValue.toString());
        preference.setSummary(index >= 0 ? oList.getEntries()[index] : "Nie ustawiono");
        return true;
    }

    /**
     * Sets one enabled state on all five connection fields; every argument must be non-null.
     */
    private static void setFieldsEnabled(EditTextPreference apiAddress, boolean enabled, EditTextPreference token, EditTextPreference venueID, ListPreference venueType, EditTextPreference timeout) {
        apiAddress.setEnabled(enabled);
        token.setEnabled(enabled);
        venueID.setEnabled(enabled);
        venueType.setEnabled(enabled);
        timeout.setEnabled(enabled);
    }

    /**
     * Handles the loyalty service switch. A Boolean value enables or disables the five fields, and
     * turning the service on also turns offline loyalty off; non-Boolean values are accepted
     * unchanged.
     */
    private static boolean onFieldsToggled(EditTextPreference apiAddress, EditTextPreference token,
                                           EditTextPreference venueID, ListPreference venueType, EditTextPreference timeout, SwitchPreference loyaltyOffline, Preference theCheckPreference, Object theNewValue) {

        // Only boolean values are handled.//
        if (theNewValue instanceof Boolean) {

            // The value is unboxed after the type check.
            boolean enabled = (boolean) theNewValue;
            setFieldsEnabled(apiAddress, enabled, token, venueID, venueType, timeout);

            // Make sure offline loyalty is turned off.//
            if (enabled && loyaltyOffline.isChecked())
                loyaltyOffline.setChecked(false);
        }
        // The change is always accepted, so the switch state is stored.
        return true;
    }

    /**
     * Disables and unchecks the disconnect-per-command switch when the port text contains
     * "Bluetooth"; otherwise it is enabled. Example: a port text containing "Bluetooth" → off and
     * disabled; null → enabled.
     */
    private void updateDisconnectEnabled(String val) {

        // The switch is optional; without it nothing happens.
        SwitchPreference oDiscon = (SwitchPreference) findPreference("FiscalPrinter/DisconnectEveryCmd");
        if (oDiscon != null) {

            // Disable disconnect for Bluetooth ports.//
            boolean enabled = true;
            // The test is a case-sensitive substring match.
            if (val != null && val.contains("Bluetooth")) {

                enabled = false;
                // Unchecking stores false, so the option stays off while it is disabled.
                oDiscon.setChecked(false);
            }
            // Applied on both paths, so changing the port back to a non-Bluetooth one re-enables
            // the switch.
            oDiscon.setEnabled(enabled);
        }
    }

    /**
     * The port list delivers its new value as a String.
     */
    private boolean onPortChanged(Preference thePreference, Object theValue) {
        updateDisconnectEnabled((String) theValue);
        return true;
    }

    /**
     * True when at least one text printer is configured or the kitchen-active flag is stored true.
     * The flag is read from the application preferences, with false when absent.
     */
    private boolean hasKitchenPrinters() {
        // The text-printer entry must exist on this screen, since countConfiguredPrinters is
        // called on it without a check.
        TTextPrintersPreference ficter = (TTextPrintersPreference) findPreference("TextPrinters/DeviceParameters");
        SwitchPreference kitchenActiv = (SwitchPreference) findPreference("Kitchen/kitchenActive");

        // Check active printer configs.//
        boolean hasTextPrinters = ficter.countConfiguredPrinters() > 0;

        // Check default print point.//
        boolean isZenleLinPointActive = AndroPosApplication.getInstance().getPreferences().getBoolean("Kitchen/kitchenActive", false);

        // Push result.//
        return hasTextPrinters || isZenleLinPointActive;
    }

    /**
     * Re-evaluates the control-parameters entry for the chosen device type and accepts the change.
     */
    private boolean onFiscalDeviceTypeChanged(Preference thePreference, Object theValue) {
        // Enable control parameters for the selected device type.//
        updateControlParamsEnabled(theValue.toString());
        return true;
    }

    /**
     * The control parameters are enabled only for "MatrixPrinter40"; every other type, including
     * "", disables them. val must be non-null.
     */
    private void updateControlParamsEnabled(String val) {
        Preference controlParams = findPreference("FiscalPrinter/ControlParameters");
        if(controlParams != null)
        {
            // Disabled first, then re-enabled on the single match.
            controlParams.setEnabled(false);
            if(val.equals("MatrixPrinter40"))
                controlParams.setEnabled(true);
        }
    }

    /**
     * Confirms switching leading-zero ignoring off. The change is accepted at once; a NO answer
     * switches it back on through the UI thread.
     */
    private class TangoZeroWarningListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {

            // Non-Boolean values and switching on are accepted without a question.
            if (newValue instanceof Boolean) {
                // Matches only an explicit false.
                if (Boolean.valueOf(false).equals(newValue)) {
                    // The question runs on a new thread because askQuestion returns the answer
                    // directly.
                    Thread th = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            // Pytanie zadawane z wątku w tle, zmiana przełącznika w wątku UI.//
                            Activity activity = getActivity();
                            // Only NO reverts the switch; YES and any other result keep it off.
                            if (AndroPosApplication.getDialogs().askQuestion(activity, R.string.alertUi_warning,
                                    R.string.preferences_tango_ignoreZerosInPLUWarning, false) == AlertService.DialogResult.NO) {
                                // The switch is changed on the UI thread; setChecked(true) stores
                                // the value without calling this listener again.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((SwitchPreference) preference).setChecked(true);
                                    }
                                });
                            }
                        }
                    });
                    th.start();
                }
            }
            // Always returns true, so the off state is stored before the question is answered.
            return true;
        }
    }

    /**
     * Reloads the preferences activity from a new thread and reports the click as handled.
     */
    private boolean onRestartClick(final Preference p)
    {
        // Przeładowanie ekranu preferencji.//
        Thread th = new Thread(() -> reloadActivity());
        // The click returns immediately; the reload happens on the new thread.
        th.start();
        return true;
    }

    /**
     * Casts the hosting activity to ActivityPreferences and calls its reload.
     */
    private void reloadActivity()
    {
        ((ActivityPreferences) getActivity()).reload();
    }

    /**
     * Called when data exchange is switched on or off; only switching on does anything. It may
     * reset the communication method, then offers to clear a demo database.
     */
    private void onDataExchangeToggled(boolean isEnabled)
    {
        // Switching off leaves every other setting untouched.
        if (isEnabled)
        {
            // Reset metody komunikacji Tango na pierwszą z listy.//
            if (AndroPosApplication.getInstance().getDeviceInfo().isFiscalTerminal() || !TAppAndroPos.getApp().isTangoAllowed())
            {
                // Runs on fiscal terminals or when the application disallows the section; the
                // method list is taken as present on the screen then.
                ListPreference commMethod = (ListPreference) findPreference("Tango/CommunicationMethod");
                CharSequence[] entryValues = commMethod.getEntryValues();
                // The reset happens only when the list has at least one value.
                if (entryValues != null && entryValues.length > 0)
                {
                    // setValue stores the first value without firing the list's change listener,
                    // so resetTangoSettings is not triggered from here.
                    commMethod.setValue(entryValues[0].toString());
                }
            }
            // The non-section question text is used; clearing proceeds only for a demo database.
            clearDatabase(false);
        }
    }

    /**
     * Does nothing unless withConfirm is true. When the application disallows the section, data
     * exchange is switched off and a demo-database clear is offered; in every confirmed case the
     * leading-zero switch is turned back on.
     */
    private void resetTangoSettings(boolean withConfirm)
    {
        // Reset typu transmisji Tango.//
        if(withConfirm)
        {
            // The reset is driven by the allowed flag alone, not by which method was chosen.
            boolean reset = (TAppAndroPos.getApp().isTangoAllowed() == false);
            if (reset)
            {
                // Disable data exchange.//
                SwitchPreference isEnabledTango = (SwitchPreference) findPreference("DataExchange/IsEnabled");
                // setChecked(false) stores the value without calling the switch's listener, so
                // onDataExchangeToggled does not run.
                isEnabledTango.setChecked(false);

                // Czyszczenie bazy.//
                clearDatabase(true);
            }

            // Ostrzeżenie o PLU zaczynającym się od zera.//
            SwitchPreference ign = (SwitchPreference) findPreference("Tango/IgnoreLeadingZeroes");
            // Set on every confirmed call, also when the section is allowed; setChecked does not
            // trigger TangoZeroWarningListener.
            ign.setChecked(true);
        }
    }

    /**
     * Clears product lists only when the database type reads "demo", in any letter case. A read
     * failure counts as non-demo. Two YES answers are needed; any NO switches data exchange back
     * off through ClearDbFailureRunnable.
     */
    private void clearDatabase(boolean isTango)
    {
        // Stays false when the read throws, so nothing is cleared.
        boolean demo = false;
        try {

            // Reads the same key that the loyalty listeners write their re-import marker to.
            String type = TAppAndroPos.getApp().getDatabase().readKeyValue("SQLite", "DatabaseType");
            // Example: "Demo" or "DEMO" count as demo; the re-import marker or any other text does
            // not.
            demo = "demo".equalsIgnoreCase(type);
        } catch (Exception e) {
        }

        // Czyszczenie bazy tylko dla bazy demo.//
        if (!demo) return;
        // The progress dialog is shown before the questions are asked and stays up until the
        // worker's finally block.
        AppProgressDialog progressDialog = new AppProgressDialog(getActivity());
        progressDialog.setTitle(R.string.acty_menu_titleDbClear);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // showIn attaches the dialog to the given activity.
        progressDialog.showIn(getActivity());
        final ProgressDialogReporter progressTask = new ProgressDialogReporter(progressDialog, getActivity());

        // The worker thread is named "DbClear"; it asks its questions and deletes the lists off
        // the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    // The first question differs when the clear comes from the section reset.
                    int textId = R.string.dataExchange_dbListsClearQuestion1;
                    if (isTango)
                        textId = R.string.dataExchange_dbListsClearQuestion1Tango;

                    // The first NO skips the second question and unchecks the data exchange
                    // switch.
                    if (AndroPosApplication.getDialogs().
                            askQuestion(getActivity(), R.string.acty_menu_titleDbClear,
                                    textId, false) == AlertService.DialogResult.YES) {

                        // Drugie pytanie potwierdzające.//
                        if (AndroPosApplication.getDialogs().
                                askQuestion(getActivity(), R.string.acty_menu_titleDbClear,
                                        R.string.dataExchange_dbListsClearQuestion2, false) == AlertService.DialogResult.YES) {
                            try {
                                // The progress reporter is passed to the deletion so that it can
                                // report progress; the info message follows success.
                                TAppAndroPos.getApp().deleteLists(progressTask, true);
                                AndroPosApplication.getDialogs().showInfo(
                                        getActivity(), R.string.acty_menu_dbListsClearInfo);
                            } catch (DatabaseException ex) {

                                // Database failures show an exception dialog; the switch is left
                                // as it is.
                                AndroPosApplication.getDialogs().showException(
                                        getActivity(), getString(R.string.app_err_DatabaseError), getString(R.string.acty_menu_dbClearDbError), ex);
                            }
                        } else
                            getActivity().runOnUiThread(new ClearDbFailureRunnable(FragmentPreferences.this));

                    } else
                        getActivity().runOnUiThread(new ClearDbFailureRunnable(FragmentPreferences.this));

                } finally {
                    // The dialog is released on every path, including after exceptions.
                    progressTask.release();
                }
            }
        }, "DbClear").start();
    }

    /**
     * The demo database was not cleared (a question answered NO): data exchange, which needs the
     * lists cleared first, is switched off again. Runs on the UI thread.
     */
    private static class ClearDbFailureRunnable implements Runnable {

        /**
         * The nested class is static, so it needs the fragment passed in explicitly to look up the
         * switch.
         */
        private final FragmentPreferences fragment;

        /**
         * The reference is kept until the runnable runs on the UI thread.
         */
        ClearDbFailureRunnable(FragmentPreferences fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // The switch may no longer be on the current screen, hence the null check.
            SwitchPreference isEnabled = (SwitchPreference) fragment.findPreference("DataExchange/IsEnabled");
            if (isEnabled != null) {
                isEnabled.setChecked(false);
            }
        }
    }

    /**
     * Applies the monitoring enable rules to a new connection type: serial enables only the
     * connect string; types containing "HTTP(JSON)" or "TCPIP" enable only the host; any other
     * type disables both. It does not write the host or port keys as the build step does.
     */
    private void updateMonitoringFields(String value)
    {
        Preference httpHost = findPreference("Monitoring/HttpHost");
        Preference serialPort = findPreference("Monitoring/SerialConnectString");

        // The match is exact, so only the value "SerialPort" counts as serial.
        boolean serial = value.equals("SerialPort");
        if(serial)
        {
            serialPort.setEnabled(true);
            httpHost.setEnabled(false);
        }
        else
        {
            // Substring tests; for example, a value containing "TCPIP" enables the host field.
            if (value.contains("HTTP(JSON)") ||
                    value.contains("TCPIP"))
                httpHost.setEnabled(true);
            else
                httpHost.setEnabled(false);

            serialPort.setEnabled(false);
        }
    }

    /**
     * On fiscal terminals, re-detects which settings use each COM port and writes their labels,
     * one per line, into the matching COM entry summaries. On other devices it does nothing.
     */
    private void updateComSummaries() {
        // Non-fiscal devices have no COM category, so nothing is detected.
        if (AndroPosApplication.getInstance().getDeviceInfo().isFiscalTerminal()) {

            // Detection reads the application's preference store, not only the framework
            // SharedPreferences.
            PrefsStore ps = TAppAndroPos.getApp().getPreferenceStore();
            // Refills keyFilter before it is read, so all three summaries come from one detection
            // pass.
            keyFilter.detectPorts(ps, getActivity());

            // COM entries removed for the model are null and skipped.
            Preference com1 = findPreference("Unused/COM1");
            if (com1 != null) {
                com1.setSummary(joinLabels(keyFilter.getGroup(PortGroup.PortName.COM1)));
            }

            Preference com2 = findPreference("Unused/COM2");
            if (com2 != null) {
                com2.setSummary(joinLabels(keyFilter.getGroup(PortGroup.PortName.COM2)));
            }

            Preference com3 = findPreference("Unused/COM3");
            if (com3 != null) {
                com3.setSummary(joinLabels(keyFilter.getGroup(PortGroup.PortName.COM3)));
            }
        }
    }

    /**
     * Joins the label text of each probe in the group with newlines. An empty group gives "".
     */
    private String joinLabels(PortGroup ports) {
        StringBuilder summary = new StringBuilder();
        for (PortProbe p : ports.getProbes()) {
            // Each probe's labelId is resolved to its string and followed by a newline.
            summary.append(getString(p.labelId)).append("\n");
        }
        // Example: labels A and B build "A\nB\n", and the trailing newline is cut to give "A\nB".
        if (summary.length() > 0) {
            // Only the final newline is removed; an empty builder is left as it is.
            summary.setLength(summary.length() - 1);
        }
        return summary.toString();
    }
}
