package pos.display;

import app.display.DisplayException;
import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

/**
 * Fabryka wyświetlaczy klienta
 *
 */
public class DisplayFactory {
    /**
     * Kreator wyświetlaczy klienta
     * @param model }yp wyświetlacza
     * @param log Logger komunikatów
     * @param port Port komunikacyjny
     * @param settings Ustawienia wyświetlacza
     * @return Wyświetlacz  klienta
     * @throws DisplayException Błąd inicjalizacji wyświetlacza
     */
    public static PosDisplay create(String model, AppLogger log, CommPort port,
            PrefStore settings) throws DisplayException {

        // Every message from the display is logged with the "DSP" prefix so it can be told apart
        // in the shared log.
        AppLogger aLog = Loggers.createPrefixed("DSP", log);
        // Only the exact string "Aldelin" selects real hardware. Any other model, in any other
        // case, falls back to the no-op display.
        if (model.equals("Aldelin")) {
            AldelinDisplay disp = new AldelinDisplay(aLog, port, settings);
            // The hardware display is wrapped so callers only queue work and never block on serial
            // I/O.
            ThreadedDisplay threadedDisp = new ThreadedDisplay(disp, aLog);
            // The wrapper thread must be started here, since its handler only exists once run()
            // has prepared the looper.
            threadedDisp.start();
            return threadedDisp;
        }
        return new NullDisplay();

    }
}
