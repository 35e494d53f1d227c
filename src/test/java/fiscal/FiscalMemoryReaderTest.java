package fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import comm.CommFactory;
import io.printer.connection.Loggers;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.TcpStandIn;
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

    /** A module that answers the status queries but stops sending halfway through its answer. */
    private static class HalfAnswer extends TcpStandIn {
        HalfAnswer() throws IOException {
            start("HalfAnswer");
        }

        @Override
        protected void serve(InputStream in, OutputStream out) throws IOException {
            int b;
            while ((b = in.read()) >= 0) {
                if (b == 0x10 || b == 0x05)
                    out.write(0x04);
                else if (b == '\\')
                    out.write("\u001bP1#IABC".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }
    }

    @Test(timeout = 20000)
    public void anAnswerThatStopsHalfwayFailsAsNoResponse() throws Exception {
        try (HalfAnswer half = new HalfAnswer()) {
            BasicClient reader = new BasicClient(CommFactory.createClient(), "Port:" + half.getAddress(), Loggers.createConsole(), null);
            try {
                reader.getInfoFiscalMemory2();
                fail("a broken answer must fail");
            } catch (FiscalException e) {
                assertEquals("Moduł fiskalny nie odpowiada", e.getMessage());
            } finally {
                reader.closeConnection();
            }
        }
    }
}
