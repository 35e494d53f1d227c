package app.resources;

import pl.com.galnolix.android.andropos.R;

/** Drawable resource ids as Java constants. */
public final class DrawableIds {

  private DrawableIds() {
  }

  // ikony okien komunikatów
  public static final int iconQuestion = R.drawable.appctx_icon_question;
  public static final int iconWarning = R.drawable.appctx_icon_warning;
  public static final int iconError = R.drawable.appctx_icon_error;
  public static final int iconInfo = R.drawable.appctx_icon_info;
  public static final int iconDefault = R.drawable.appctx_icon_info;
  public static final int iconNextFamily = R.drawable.appctx_icon_info;
  public static final int logo = R.drawable.loyalty_logo;

  // serial port list of the settings (commonui PortAdapter)
  public static final int portNative = R.drawable.port_native;
  public static final int portBluetooth = R.drawable.port_bluetooth;
  public static final int portUsb = R.drawable.port_usb;
}
