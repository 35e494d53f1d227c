package app.serial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.AppContext;

/**
 * The purchased-modules list asks the registration whether a module was bought: the module's
 * entry must stand in a serial table whose checksum matches this device.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasedModuleTest {

    /** A registration over this test's application (the shared one may hold an earlier test's store). */
    private static SerialRegistration registration() {
        SerialRegistration registration = new SerialRegistration(AppContext.getLogger(), null);
        registration.init(AppContext.getAppContext(), "AndroPos", "Galnolix");
        return registration;
    }

    @Test
    public void moduleFromTheServersParametersIsBought() {
        SerialRegistration registration = registration();
        registration.storeSerialParams(SerialStore.SerialTable.SerialCloud,
                new String[][] { { "mposGastro", "1" } });

        assertTrue(registration.isAnySerialValid("mposGastro"));
        assertFalse(registration.isAnySerialValid("mposOther"));
    }

    @Test
    public void entryAddedWithoutTheDevicesChecksumIsNoPurchase() {
        SerialRegistration registration = registration();
        registration.storeSerialParams(SerialStore.SerialTable.SerialCloud,
                new String[][] { { "mposGastro", "1" } });
        // a protected entry written behind the checksum's back
        new SerialStore(AppContext.getAppContext()).insertEntry(SerialStore.SerialTable.SerialCloud,
                "mposOther", "1", "RalteDex", "true");

        assertFalse(registration.isAnySerialValid("mposOther"));
        assertFalse(registration.isAnySerialValid("mposGastro"));
    }
}
