package pos.display;

import android.os.Handler;
import android.os.Looper;

import app.display.DisplayException;
import decimal.Decimal;
import io.printer.connection.AppLogger;

import java.util.logging.Level;

/**
 * 
 * Wrapper wsysetlacza w zmiennym wątku.
 */
class ThreadedDisplay extends Thread implements PosDisplay{
    private final PosDisplay target;
    private final AppLogger log;
    private Looper looper;
    /**
     * The handler is null until run() has executed. Calls made before that are dropped.
     */
    public Handler handler;

    /**
     * Konstruktor
     * @param target docelowa instancja interfejsu wyświetlenia klienta
     * @param log logger
     */
    public ThreadedDisplay(PosDisplay target, AppLogger log){
      setName("TPosDisplayThreadWrapper");
          this.target = target;
          this.log = log;
    }
    /**
     * Czy interfejs wyśietlacz-dummy
     * @return Pusty Wyświetlacz--dummy
     */
    @Override
    public boolean isDummy() {
        return target.isDummy();
    }
    /**
     * Wysyłka podsumowania sprzedaży na wyświetlacz
     * @param sum wartość sumy
     * @param disc wartość rabatu
     * @param total wartość do zapłaty
     */
    @Override
    public void showTotals(Decimal sum, Decimal disc, Decimal total) {
        // Calls made before the looper is ready are silently discarded, not queued.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        target.showTotals(sum, disc, total);
                    } catch (DisplayException ex) {
                       // Errors are only logged on the worker thread. The caller never sees a
                       // DisplayException.
                       log.logWithCause(Level.SEVERE, ex.getMessage(), ex);
                    }
                }
            });
        }
    }

    /**
     * Wyślenie połycji do wyświetlacza klienta
     * @param name Nazwa
     * @param price Cena PLN
     * @param gross  Cena GROSZ
     * @param quantity Ilość
     * @param discount Awrtość rabatu
     * @param notfix Towar niestandardowy (bez PLU)
     * @param label numer PTU/PLU
     * @param txt nazwa towaru
     */
    @Override
    public void showLine(final String name, final Decimal price, final Decimal gross, final Decimal quantity, final Decimal discount, final boolean notfix, final String label, final String txt) {
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        target.showLine(name, price, gross, quantity, discount, notfix, label, txt);
                    } catch (DisplayException ex) {
                         log.logWithCause(Level.SEVERE, ex.getMessage(), ex);
                    }
                }
            });
        }
    }

    
    /**
     * Publiczna wysyłka wartości
     * @param price Wartość
     */
    @Override
    public void showPrice(final Decimal price) {
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        target.showPrice(price);
                    } catch (DisplayException ex) {
                        log.logWithCause(Level.SEVERE, ex.getMessage(), ex);
                    }
                }
            });
        }
    }
/**
 * Niszczenie parametrów
 */
    @Override
    public void dispose() {
        // Quitting the looper drops any posts still queued. The join waits for the worker thread
        // to exit before the target is disposed.
        if (this.looper != null) {
            this.looper.quit();
            try {
                this.looper.getThread().join();
            } catch (InterruptedException ignore) {
            }
        }
        // The target is disposed even if the worker thread was never started.
        target.dispose();
    }

    @Override
    public void reset() {
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        target.reset();
                    } catch (DisplayException ex) {
                        log.logWithCause(Level.SEVERE, ex.getMessage(), ex);
                    }
                }
            });
        }
    }
            /**
     * Uruchomienie Wątku
     */
    @Override
    public void run() {
        try {
            // The looper must be prepared on this thread before a Handler can be created.
            Looper.prepare();
            this.looper = Looper.myLooper();
            this.handler = new Handler();
            // This blocks until dispose() quits the looper. Any throwable ends the thread
            // and is logged; later calls are then discarded.
            Looper.loop();
        } catch (Throwable ex) {
            this.handler = null;
            log.logWithCause(Level.SEVERE, ex.getMessage(), ex);
        }
    }

}
