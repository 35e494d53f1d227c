/*
 * Holds a receipt record of one of three kinds with its name and text; the voided flag starts
 * false and can be set within the package.
 */
package fiscal.printer2;

class ReceiptLine {
    boolean voided = false;
    private PrinterException owner = null;
    final RecordType type;
    final String name;
    final String text;

    enum RecordType {
        fs_RecItem,
        fs_RecPackage,
        fs_RecAdvance
    }

    ReceiptLine(RecordType type, String name, String text) {
        this.type = type;
        this.name = name;
        this.text = text;
    }
}
