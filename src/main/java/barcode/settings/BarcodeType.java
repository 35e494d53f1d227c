/*
 * Lists the symbologies a scan can be limited to, each tagged with a label string; ScanConfig
 * records a chosen list of them in option slot 12.
 */
package barcode.settings;

public enum BarcodeType {
    AZTEC("AZTEC"),
    C11("C11"),
    C128("C128"),
    C39("C39"),
    C93("C93"),
    CHINAPOST("CHINAPOST"),
    CODABAR("CodaBar"),
    CODEBLOCK_F("CODEBLOCK F"),
    DATA_MATRIX("DATA MATRIX"),
    DATA_MATRIX_IINVERSE("DATA MATRIX Inverse"),
    EAN8("EAN-8"),
    EAN13("EAN-13"),
    GS1_DATABAR("GS1 DATABAR"),
    HAXIN("HAXIN"),
    I25_0_UPC_E("I25:0 UPC-E"),
    I25("I25"),
    MATRIX25("MATRIX 25"),
    MAXICODE("MAXICODE"),
    MICROPDF("MICROPDF"),
    MSI("MSI"),
    NEC25("NEC25"),
    PDF417("PDF417"),
    QR_CODE("QR CODE"),
    QR_CODE_INVERSE("QR CODE Inverse"),
    STRAIGHT25("STRAIGHT 25"),
    TELEPEN("TELEPEN"),
    TRIOPTIC("TRIOPTIC"),
    UPC_A("UPC-A"),
    UPC_E("UPC-E"),
    AZ_INVERSE("AZ Inverse"),
    US_POSTAL("US POSTAL");

    /**
     * Empty holder with a private constructor, so this field is its only instance.
     */
    public static final Companion Companion = new Companion();
    /**
     * Label for each constant, such as "EAN-8" for EAN8. ScanConfig stores name() instead, so EAN8
     * is saved as "EAN8".
     */
    private final String value;

    public static final class Companion {
        private Companion() {
        }

    }

    BarcodeType(String value) {
        this.value = value;
    }
}
