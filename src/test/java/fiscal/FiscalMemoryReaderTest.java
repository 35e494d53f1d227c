package fiscal;

import static org.junit.Assert.assertEquals;

import comm.CommFactory;
import io.printer.connection.Loggers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.FiscalModuleStandIn;

/**
 * The protected-memory and e-copy reader (BasicClient over SerialFiscalPrinterLink) against the
 * fiscal module stand-in over TCP on 127.0.0.1: each request waits for the DLE status, goes out as a
 * checksummed frame and its answer is parsed (its e-copy range: ReportScreens2Test, from the e-copy
 * report dialog).
 */
public class FiscalMemoryReaderTest {

    private FiscalModuleStandIn module;
    private BasicClient client;

    @Before
    public void connect() throws Exception {
        module = new FiscalModuleStandIn(42);
        client = new BasicClient(CommFactory.createClient(), module.getAddress(), Loggers.createConsole(), null);
    }

    @After
    public void disconnect() throws Exception {
        client.closeConnection();
        module.close();
    }

    @Test
    public void readsTheFiscalMemoryInformation() throws Exception {
        DeviceStatus status = client.getInfoFiscalMemory2();

        assertEquals("ABC12345678", status.index);
        assertEquals(1, status.fiscalizationState);
        assertEquals(42, status.recordCount);
        assertEquals(42, status.lastRecordNumber);
        assertEquals("1$i", module.getFrames().get(0));
    }
}
