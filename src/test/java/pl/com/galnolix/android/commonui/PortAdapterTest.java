/*
 * Checks that PortAdapter given an empty SerialPortInfo list still reports one row. That row is a
 * TextView carrying the screens2_portListEmpty text, so the list shows a message instead of
 * staying blank.
 */
package pl.com.galnolix.android.commonui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.serialport.SerialPortInfo;

/** The port list of the device settings: with no port found it shows one "no ports" row. */
@RunWith(RobolectricTestRunner.class)
public class PortAdapterTest {

    /**
     * The application context is enough to build the adapter and inflate its rows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void noPortsGiveOneEmptyRow() {
        // The count is 1, not 0, for an empty list: the single row is the message.
        PortAdapter adapter = new PortAdapter(context, new ArrayList<SerialPortInfo>());
        assertEquals(1, adapter.getCount());
        // No recycled view is passed, so the adapter builds a new row for position 0 inside the
        // given parent.
        View row = adapter.getView(0, null, new FrameLayout(context));
        assertEquals(context.getString(R.string.screens2_portListEmpty), ((TextView) row).getText().toString());
    }
}
