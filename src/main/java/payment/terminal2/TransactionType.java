/*
 * Maps numeric transaction type codes to constants; the number in each constant's name is the
 * decimal form of its hex code, e.g. tt31 is 0x1F and tt129 is 0x81.
 */
package payment.terminal2;

/**
 * TransactionType.
 */
enum TransactionType {
    tt01_Purchase(0x01),
    tt02_CashAdvance(0x02),
    tt03_Cashback(0x03),
    tt04_Preauthorization(0x04),
    tt05_Completion(0x05),
    tt06_Refund(0x06),
    tt10_Reversal(0x0A),
    tt11_EVoucher(0x0B),
    tt31_EndOfDay(0x1F),
    tt33_NetworkDiagnose(0x21),
    tt40_ParameterUpdate(0x28),
    tt129_ResersalPurchase(0x81),
    tt131_ResersalCashBack(0x83),
    tt134_ResersalRefund(0x86),
    Unknown(0x63);

    private final int code;
    private int rawCode;

    TransactionType(int code) {
        this.code = code;
        this.rawCode = 0;
    }

    static TransactionType fromCode(int code) {
        for (TransactionType type : TransactionType.values()) {
            if (code == type.code)
                return type;
        }
        Unknown.rawCode = code;
        return Unknown;
    }

    /**
     * Unknown always returns 0x63 here, whatever code fromCode failed to match.
     */
    int getCode() {
        return code;
    }
}
