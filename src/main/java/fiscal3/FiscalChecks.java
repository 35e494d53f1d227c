/*
 * Static predicates that sort integer operation codes by fixed membership lists; they keep no
 * shared state.
 */
package fiscal3;

public class FiscalChecks {

    /**
     * The switch unboxes operationFiscalType, so null throws NullPointerException; any code
     * outside the 22 listed returns false.
     */
    public static boolean isSupportedOperation(Integer operationFiscalType, Boolean allowed, Boolean canceled){
        switch (operationFiscalType) {
            case 1:
            case 3:
            case 11:
            case 1003:
            case 1010:
            case 1020:
            case 1030:
            case 1040:
            case 1000:
            case 1001:
            case 1110:
            case 1111:
            case 1120:
            case 1121:
            case 1500:
            case 1501:
            case 2070:
            case 2071:
            case 2075:
            case 2076:
            case 2077:
            case 2078:
                return true;
            default:
                return false;
        }
    }

    public static boolean isPaymentOperation(int operationType) {
        // Overlaps isSupportedOperation but differs from it. 2066 counts as a payment yet is not
        // supported there, while 1, 3, 11, 1040, 1500, 1501 and 2075–2078 are supported but are
        // not payments.
        return operationType == 1000 || operationType == 1001 || operationType == 1003 || operationType == 1010 || operationType == 1020
                || operationType == 1030 || operationType == 2066 || operationType == 1110 || operationType == 1111
                || operationType == 1120 || operationType == 1121 || operationType == 2070 || operationType == 2071;

    }

    public static boolean isSpecialCodeOperation(int operationType){
        // True only for the five codes 5000 through 5004.
        switch (operationType){
            case 5000:
            case 5001:
            case 5002:
            case 5003:
            case 5004:
                return true;
            default:
                return false;
        }
    }
}
