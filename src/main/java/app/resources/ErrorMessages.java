package app.resources;

import pl.com.galnolix.android.andropos.R;

/**
 * Raw resource ids named by their callers: the text printers' print formats (test page and
 * kitchen order, per line width) and the scan beep.
 */
public final class ErrorMessages {

  public static final int TEST_48 = R.raw.text_printer_test_48;
  public static final int TEST_42 = R.raw.text_printer_test_42;
  public static final int TEST_32 = R.raw.text_printer_test_32;

  public static final int KITCHEN_48 = R.raw.text_printer_kitchen_48;
  public static final int KITCHEN_42 = R.raw.text_printer_kitchen_42;
  public static final int KITCHEN_32 = R.raw.text_printer_kitchen_32;

  /** The beep played after a barcode is read. */
  public static final int scanSound = R.raw.item_scan_beep;
}
