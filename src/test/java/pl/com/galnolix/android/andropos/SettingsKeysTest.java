package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device2.DeviceTypeDetector;
import fiscal.printer2.AbstractFiscalPrinter;
import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.LockedFiscalPrinter;
import fiscal.printer2.PrinterFactory;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Settings the settings pages write, read by the parts that use them under the same key and in the
 * form they parse.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsKeysTest {

    private TAppAndroPos app;

    @Before
    public void startApp() {
        app = AppStartTest.startModules();
    }

    /** The operator picks one of the list's values as the settings screen does: the page's check, then the store. */
    static void choose(ListPreference list, String value) {
        assertTrue(value + " is not on the list", list.findIndexOfValue(value) >= 0);
        Preference.OnPreferenceChangeListener check = list.getOnPreferenceChangeListener();
        assertTrue(check == null || check.onPreferenceChange(list, value));
        list.setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cutterModeChosenOnTheGeneralPageIsTheModeThePrinterTakes() throws Exception {
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "general");
        choose((ListPreference) page.findPreference("FiscalPrinter/CutterMode"), "Full");

        // the printer as the start makes it from the FiscalPrinter section
        FiscalPrinter printer = PrinterFactory.createPrinter("SpoofFiscalPrinter", app.getPrefs("FiscalPrinter"),
                app.getPrefs("FiscalPrinter"), TAppAndroPos.getLogger(), null, false, null, true, null, false, app.getShopInfo());
        java.lang.reflect.Field delegate = LockedFiscalPrinter.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        java.lang.reflect.Field cutter = AbstractFiscalPrinter.class.getDeclaredField("cutterMode");
        cutter.setAccessible(true);
        assertEquals("FULL", String.valueOf(cutter.get(delegate.get(printer))));
    }

    @Test
    public void disconnectingAfterEveryCommandSwitchedOffOnTheDevicesPageKeepsThePrintersConnection() throws Exception {
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "devices");
        ((SwitchPreference) page.findPreference("FiscalPrinter/DisconnectEveryCmd")).setChecked(false);

        AppStartTest.startModules(); // the next start makes the printer of the FiscalPrinter section
        java.lang.reflect.Field closeAfterCall = LockedFiscalPrinter.class.getDeclaredField("closeAfterCall");
        closeAfterCall.setAccessible(true);
        assertEquals(false, closeAfterCall.get(app.getFiscalPrinter()));
    }

    @Test
    public void openingTheSettingsPagesKeepsTheDefaultsTheirReadersUse() {
        FragmentPreferencesTest.openPage(app, "general");
        FragmentPreferencesTest.openPage(app, "devices");

        // FiscalPrinterDriver and RegisterCardDialog read these with default true, CustomerScreenSync this one
        assertTrue(app.getPrefs("FiscalPrinter").readBooleanOr("FiscalOnLineByPrinterK17", true));
        assertTrue(app.getPrefs("FiscalPrinter").readBooleanOr("UseFsThread", true));
        assertTrue(app.getNamespace("CustomerScreen").readBoolean("OnlineActualization", true));
    }

    @Test
    public void theRalteDexPageOfATrialVersionHidesItsFullVersionEntries() {
        app.getDeviceInfo().setDeviceType(DeviceTypeDetector.DeviceType.Sunmi); // the settings offer the RalteDex page on Sunmi and Next devices
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "raltedex");

        // not registered: the page removes the server addresses, the NIP and the reset
        assertNull(page.findPreference("RalteDex/UrlApi"));
        assertNull(page.findPreference("RalteDex/UrlPosLogin"));
        assertNull(page.findPreference("RalteDex/Nip"));
        assertNull(page.findPreference("RalteDex/Reset"));
        assertNotNull(page.findPreference("RalteDex/UpdatePeriod"));
    }

    /** The operator taps the entry on the page, types the value in its dialog and confirms it. */
    static void type(FragmentPreferences page, EditTextPreference entry, String value) {
        PreferenceScreen screen = page.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (screen.getRootAdapter().getItem(i) == entry) screen.onItemClick(null, null, i, i);
        AlertDialog dialog = (AlertDialog) entry.getDialog();
        assertNotNull(entry.getKey() + " opens no dialog", dialog);
        entry.getEditText().setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBluetoothPortTypedForTheFiscalPrinterIsThePortItsStartReadsAndTurnsDisconnectingOff() {
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "devices");
        type(page, (EditTextPreference) page.findPreference("FiscalPrinter/Port"), "Bluetooth:00;11;22;33;44;55");

        // the start makes the printer's port from FiscalPrinter/Port
        assertEquals("Bluetooth:00;11;22;33;44;55", app.getPrefs("FiscalPrinter").readStringOr("Port", ""));
        // the page's port check: a Bluetooth link is not dropped after every command
        SwitchPreference disconnect = (SwitchPreference) page.findPreference("FiscalPrinter/DisconnectEveryCmd");
        assertFalse(disconnect.isEnabled());
        assertFalse(app.getPrefs("FiscalPrinter").readBooleanOr("DisconnectEveryCmd", true));
    }

    @Test
    public void aScaleModelChosenOnTheDevicesPageIsTheModelTheScalesAreMadeOf() {
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "devices");
        choose((ListPreference) page.findPreference("Scales/DeviceType"), "ElzabPrima");

        // getPosScales makes the scale of Scales/DeviceType; the tolerance is an Elzab Prima setting
        assertEquals("ElzabPrima", app.getPrefs("Scales").readStringOr("DeviceType", "SpoofScale"));
        assertTrue(page.findPreference("Scales/Scale_Tolerance").isEnabled());
    }

    /** The matrix printer's control sequences, typed in their dialog on the devices page, under the keys its print parameters read. */
    @Test
    public void controlSequencesTypedInTheirDialogAreSavedWhereTheMatrixPrinterReadsThem() throws Exception {
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "devices");
        choose((ListPreference) page.findPreference("FiscalPrinter/DeviceType"), "MatrixPrinter40");
        android.preference.DialogPreference sequences = (android.preference.DialogPreference) page.findPreference("FiscalPrinter/ControlParameters");
        PreferenceScreen screen = page.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (screen.getRootAdapter().getItem(i) == sequences) screen.onItemClick(null, null, i, i);
        AlertDialog dialog = (AlertDialog) sequences.getDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_LinesPerPage)).setText("12");
        ((android.widget.EditText) dialog.findViewById(R.id.et_SeqNextPage)).setText("0C");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("12", app.getPrefs("FiscalPrinter").readStringOr("SeqLinesPerPage", ""));
        assertEquals("0C", app.getPrefs("FiscalPrinter").readStringOr("SeqNextPage", ""));
    }

    /** The same dialog closed with Cancel: what was typed in it is not saved. */
    @Test
    public void controlSequencesTypedInTheirDialogAndCancelledAreNotSaved() throws Exception {
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "devices");
        choose((ListPreference) page.findPreference("FiscalPrinter/DeviceType"), "MatrixPrinter40");
        String before = app.getPrefs("FiscalPrinter").readStringOr("SeqLinesPerPage", "");
        android.preference.DialogPreference sequences = (android.preference.DialogPreference) page.findPreference("FiscalPrinter/ControlParameters");
        PreferenceScreen screen = page.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (screen.getRootAdapter().getItem(i) == sequences) screen.onItemClick(null, null, i, i);
        AlertDialog dialog = (AlertDialog) sequences.getDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_LinesPerPage)).setText(before + "12");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before, app.getPrefs("FiscalPrinter").readStringOr("SeqLinesPerPage", ""));
    }

    /** The Tango link's serial port picked in its dialog on a K17 terminal: the port name under Tango/RS232, the line layout sent to the terminal's port service. */
    @Test
    public void tangoPortPickedInItsDialogOnAK17TerminalIsSavedWithItsLineLayout() {
        app.getDeviceInfo().setDeviceType(DeviceTypeDetector.DeviceType.K17_Next);
        stubs.k17.K17PortServiceStandIn service = new stubs.k17.K17PortServiceStandIn();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName("pl.aldelin.k17jsrv", "pl.aldelin.k17jsrv.K17JService"), service);
        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "dataexchange");
        android.preference.DialogPreference rs232 = (android.preference.DialogPreference) page.findPreference("Tango/RS232Params");
        PreferenceScreen screen = page.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (screen.getRootAdapter().getItem(i) == rs232) screen.onItemClick(null, null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) rs232.getDialog();
        ((android.widget.Spinner) dialog.findViewById(R.id.sp_port)).setSelection(1); // COM2
        ((android.widget.RadioButton) ((android.widget.RadioGroup) dialog.findViewById(R.id.rg_speed)).getChildAt(2)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("COM2", app.getPrefs("Tango").readStringOr("RS232", "COM1"));
        assertEquals(3, service.getErrorCode(2)); // the third speed, packed one higher
    }
}
