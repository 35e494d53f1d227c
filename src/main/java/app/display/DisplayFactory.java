/*
 * Builds the package-private field display and field implementations, so callers only deal with
 * the FieldDisplay and Field2 interfaces.
 */
package app.display;

import fiscal.printer2.PrinterControl;

public class DisplayFactory {

    public static FieldDisplay create(Display2 display, PrinterControl printer) throws DisplayException {
        return new FieldDisplayImpl(display, printer);
    }

    public static Field2 createField(String text, Field2.Alignment align, int groupId, boolean hilite, boolean fullRepaint) {
        return new FieldImpl(text, align, groupId, hilite, fullRepaint);
    }

}
