/*
 * Converts PaymentMethod values to the integer codes 0 to 6 and back, in the enum's declaration
 * order, so fromCode(toCode(m)) returns m for every constant.
 */
package app.payment2;

public class PaymentMethodCodes
{
    public static int toCode(PaymentMethod method) {
        switch (method) {
            case CREDIT:
                return 1;
            case CARD:
                return 2;
            case CHECK:
                return 3;
            case COUPON:
                return 4;
            case MONEY_TRANSFER:
                return 5;
            case OTHER:
                return 6;
            // CASH has no case of its own and reaches this default, giving code 0.
            default:
                return 0;
        }
    }

    public static PaymentMethod fromCode(int code) {
        switch (code) {
            case 0:
                return PaymentMethod.CASH;
            case 1:
                return PaymentMethod.CREDIT;
            case 2:
                return PaymentMethod.CARD;
            case 3:
                return PaymentMethod.CHECK;
            case 4:
                return PaymentMethod.COUPON;
            case 5:
                return PaymentMethod.MONEY_TRANSFER;
            case 6:
                return PaymentMethod.OTHER;
            // Any code outside 0 to 6, such as -1 or 7, decodes to CASH rather than failing.
            default:
                return PaymentMethod.CASH;
        }
    }
}
