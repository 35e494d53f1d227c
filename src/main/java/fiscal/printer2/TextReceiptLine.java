/*
 * Holds one typed text line for a receipt trailer, built from an integer code, and converts
 * between those codes and PrintLineType values. lineTypeFromCode maps codes 0 to 23 and falls back
 * to TRANSACTION_NUMBER for any other code. codeOf maps back, so codeOf(lineTypeFromCode(n))
 * returns n for each n from 0 to 23, and any other code ends up as 3. Instances are read only
 * through the AdditionalInfo getters and never report bold, underline or centering.
 */
package fiscal.printer2;

class TextReceiptLine implements FiscalPrinter.AdditionalInfo {

    /**
     * The constructor always overwrites this default.
     */
    private FiscalPrinter.AdditionalInfo.PrintLineType lineType = FiscalPrinter.AdditionalInfo.PrintLineType.TRANSACTION_NUMBER;
    private String text = "";

    /**
     * new String(text_) throws NullPointerException for null text.
     */
    public TextReceiptLine(int lineType_, String text_) {
        this.text = new String(text_);
        this.lineType = lineTypeFromCode(lineType_);
    }

    /**
     * Codes outside 0 to 23, negative ones included, fall back to TRANSACTION_NUMBER.
     */
    private PrintLineType lineTypeFromCode(int code) {
        switch (code) {
            case 0:
                return FiscalPrinter.AdditionalInfo.PrintLineType.CUSTOMER_CARD;

            case 1:
                return FiscalPrinter.AdditionalInfo.PrintLineType.LS_POINTS;

            case 2:
                return FiscalPrinter.AdditionalInfo.PrintLineType.LS_POINTS_TOTAL;

            case 3:
                return FiscalPrinter.AdditionalInfo.PrintLineType.TRANSACTION_NUMBER;

            case 4:
                return FiscalPrinter.AdditionalInfo.PrintLineType.NIP_NUMBER;

            case 11:
                return FiscalPrinter.AdditionalInfo.PrintLineType.CUSTOMER_NAME;

            case 12:
                return FiscalPrinter.AdditionalInfo.PrintLineType.LS_POINTS_INCOME;

            case 13:
                return FiscalPrinter.AdditionalInfo.PrintLineType.LS_POINTS_OUTCOME;

            case 8:
                return FiscalPrinter.AdditionalInfo.PrintLineType.CUSTOMER_REGON;

            case 9:
                return FiscalPrinter.AdditionalInfo.PrintLineType.CUSTOMER_PESEL;

            case 10:
                return FiscalPrinter.AdditionalInfo.PrintLineType.CUSTOMER_OTHERID;

            case 5:
                return FiscalPrinter.AdditionalInfo.PrintLineType.CAR_LICENSE_PLATE;

            case 6:
                return FiscalPrinter.AdditionalInfo.PrintLineType.CAR_DRIVER_NAME;

            case 7:
                return FiscalPrinter.AdditionalInfo.PrintLineType.CAR_MILEAGE;

            case 14:
                return FiscalPrinter.AdditionalInfo.PrintLineType.ADDITIONAL_TEXT;

            case 15:
                return FiscalPrinter.AdditionalInfo.PrintLineType.MARKETING_TEXT;

            case 16:
                return FiscalPrinter.AdditionalInfo.PrintLineType.BDO_NUMBER;

            case 17:
                return FiscalPrinter.AdditionalInfo.PrintLineType.INVOICE_COMMENT;

            case 18:
                return FiscalPrinter.AdditionalInfo.PrintLineType.GTU_GROUPS;

            case 19:
                return FiscalPrinter.AdditionalInfo.PrintLineType.PHRASE_TRAIN;

            case 20:
                return FiscalPrinter.AdditionalInfo.PrintLineType.SIGNATURE_FISKALTRUST;

            case 21:
                return FiscalPrinter.AdditionalInfo.PrintLineType.RECEIPT_ADVANCE_ID;

            case 22:
                return FiscalPrinter.AdditionalInfo.PrintLineType.ORDER_FROM_CUSTOMER_NUMBER;

            case 23:
                return FiscalPrinter.AdditionalInfo.PrintLineType.ORDER_KITCHEN_NUMBER;
        }

        return FiscalPrinter.AdditionalInfo.PrintLineType.TRANSACTION_NUMBER;
    }

    /**
     * CUSTOMER_CARD has no case and returns the trailing 0, which matches its code in
     * lineTypeFromCode. A null lineType throws NullPointerException in the switch.
     */
    static int codeOf(PrintLineType lineType) {
        switch (lineType) {
            case ADDITIONAL_TEXT:
                return 14;

            case BDO_NUMBER:
                return 16;

            case CAR_DRIVER_NAME:
                return 6;

            case CAR_LICENSE_PLATE:
                return 5;

            case CAR_MILEAGE:
                return 7;

            case CUSTOMER_NAME:
                return 11;

            case CUSTOMER_OTHERID:
                return 10;

            case CUSTOMER_PESEL:
                return 9;

            case CUSTOMER_REGON:
                return 8;

            case GTU_GROUPS:
                return 18;

            case INVOICE_COMMENT:
                return 17;

            case LS_POINTS:
                return 1;

            case LS_POINTS_INCOME:
                return 12;

            case LS_POINTS_OUTCOME:
                return 13;

            case LS_POINTS_TOTAL:
                return 2;

            case MARKETING_TEXT:
                return 15;

            case NIP_NUMBER:
                return 4;

            case ORDER_FROM_CUSTOMER_NUMBER:
                return 22;

            case ORDER_KITCHEN_NUMBER:
                return 23;

            case PHRASE_TRAIN:
                return 19;

            case RECEIPT_ADVANCE_ID:
                return 21;

            case SIGNATURE_FISKALTRUST:
                return 20;

            case TRANSACTION_NUMBER:
                return 3;
        }

        return 0;
    }

    @Override
    public PrintLineType getType() {
        return this.lineType;
    }

    @Override
    public String getValue() {
        // Returns a new String equal to the stored text.
        return new String(this.text);
    }

    /**
     * All three formatting flags are constant false, so trailer lines built from this class print
     * without emphasis or centering.
     */
    @Override
    public boolean isBold() {
        return false;
    }

    @Override
    public boolean isUnderlined() {
        return false;
    }

    @Override
    public boolean isCentered() {
        return false;
    }

}
