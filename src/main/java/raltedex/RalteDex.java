package raltedex;

import android.net.Uri;

import java.util.logging.Level;

import app.catalog.Operator;
import app.progress.Operation;
import app.serial.SerialStore;
import app.ui.AppContext;
import app.util.ResultCallback;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Client of the RalteDex licence service: the subscription parameters kept in the serial store
 * (table SerialRalteDex), their refresh from the licence server, the registration flag the
 * AndroSetup app broadcasts (Config RalteDex/IsRegistered) and the link to the PC-Market shop.
 */
public class RalteDex
{
  /** Every 6 hours the listener asks the server for the parameters again. */
  private static final long REFRESH_MS = 6 * 3600 * 1000L;
  private static final String DEFAULT_SHOP_URL = "http://127.0.0.1/pc-market";

  private final TAppAndroPos app;
  private final RegistrationInfo registrationInfo = new RegistrationInfo();
  private final KsListener ksListener = new KsListener();

  public RalteDex(TAppAndroPos app) {
    this.app = app;
  }

  /** The shop buttons and the refresh work once the device is registered in RalteDex. */
  public boolean isEnabled() {
    return app.isKsRegistered();
  }

  public RegistrationInfo getRegistrationInfo() {
    return registrationInfo;
  }

  public KsListener getKsListener() {
    return ksListener;
  }

  /**
   * Fetches the serial parameters on a worker thread. The callback hears onSuccess(KsmResult)
   * with the entries, or onFailure(KsmResult) with the reason (the server refused or cannot be
   * reached).
   */
  public void fetchSerialParams(final Operation progress, final ResultCallback callback, final boolean quiet) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (progress != null && !quiet) {
          progress.setStageDescription(app.getString(R.string.acty_menu_updatingSerialParams));
        }
        String[][] entries = app.getDeviceInfoStore().fetchSerialParams();
        if (entries != null) {
          callback.onSuccess(new KsmResult(entries, null));
        } else {
          callback.onFailure(new KsmResult(null, app.getString(R.string.acty_menu_updatingSerialParamsError)));
        }
      }
    }, "RalteDexFetch").start();
  }

  /** Keeps the fetched parameters; the subscription dates are read from them at the next start. */
  public void storeSerialParams(KsmResult result) {
    if (result != null && result.isSuccess()) {
      app.getDeviceInfoStore().storeSerialParams(SerialStore.SerialTable.SerialRalteDex, result.getEntries());
    }
  }

  /** Address of the PC-Market shop for the operator (setting RalteDex/ShopUrl). */
  public Uri buildPcMarketUri(Operator operator) {
    String url = AppContext.getSettings().getString("RalteDex", "ShopUrl", DEFAULT_SHOP_URL);
    Uri.Builder b = Uri.parse(url).buildUpon()
        .appendQueryParameter("device", app.getSerialNumber());
    if (operator != null) {
      b.appendQueryParameter("operator", operator.getLoginName());
    }
    return b.build();
  }

  /** The RalteDex registration flag, as the AndroSetup app reports it. */
  public class RegistrationInfo
  {
    public boolean isRegistered() {
      return app.isKsRegistered();
    }

    public void setRegistered(boolean registered) {
      try {
        app.getDatabase2().writeTriple("RalteDex", "IsRegistered", registered ? "1" : "0");
      } catch (Throwable ex) {
        AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd zapisu parametru: RalteDex.IsRegistered", ex);
      }
    }
  }

  /**
   * Refreshes the parameters in the background while the program runs (paused while a screen
   * fetches them itself).
   */
  public class KsListener implements Runnable
  {
    private Thread thread = null;
    private volatile boolean paused = false;

    public synchronized void start() {
      if (thread == null || !thread.isAlive()) {
        paused = false;
        thread = new Thread(this, "RalteDexListener");
        thread.setDaemon(true);
        thread.start();
      }
    }

    public synchronized void stop() {
      if (thread != null) {
        thread.interrupt();
        thread = null;
      }
    }

    public void pause() {
      paused = true;
    }

    public void resume() {
      paused = false;
    }

    @Override
    public void run() {
      try {
        while (!Thread.currentThread().isInterrupted()) {
          Thread.sleep(REFRESH_MS);
          if (!paused && isEnabled()) {
            String[][] entries = app.getDeviceInfoStore().fetchSerialParams();
            if (entries != null) {
              app.getDeviceInfoStore().storeSerialParams(SerialStore.SerialTable.SerialRalteDex, entries);
            }
          }
        }
      } catch (InterruptedException ignored) {
      }
    }
  }
}
