/*
 * Maps integer operation type codes to display labels: English from getOperationName and Polish
 * from getOperationNamePl. Both are plain switches that return an empty string, never null, for
 * any code they do not list.
 */
package fiscal3;

public class OperationNames {

    /**
     * Codes 15 and 18 share one label here. Code 19 has no English entry and so yields an empty
     * string, as do 20–25, negatives, and every other code not listed.
     */
    public static String getOperationName(int operType) {
        switch (operType) {
            case 0:
                return "normal";
            case 1:
                return "shift open";
            case 2:
                return "shift close";
            case 3:
                return "printer clear";
            case 4:
                return "card load";
            case 5:
                return "card unload";
            case 6:
                return "bill";
            case 7:
                return "receipt refund";
            case 8:
                return "bank";
            case 9:
                return "safe open";
            case 10:
                return "safe close";
            case 11:
                return "paument to safe";
            case 12:
                return "payout from safe";
            case 13:
                return "safe clearing";
            case 14:
                return "cashback";
            case 15:
            case 18:
                return "gift card";
            case 16:
                return "payment svs";
            case 17:
                return "payment paysafe";
            case 26:
                return "pay drs coupon out";
            case 1000:
                return "returns/corrections";
            default:
                return "";
        }
    }

    /**
     * Covers the same codes plus 19, and gives 15 and 18 separate labels, so the two methods do
     * not agree on every code. Adding a type means updating both switches.
     */
    public static String getOperationNamePl(int operType) {
        switch (operType) {
            case 0:
                return "normalna";
            case 1:
                return "otwarcie zmiany";
            case 2:
                return "zamknięcie zmiany";
            case 3:
                return "zerowanie drukarki";
            case 4:
                return "doładowanie karty";
            case 5:
                return "rozładowanie karty";
            case 6:
                return "zapłata za rachunek";
            case 7:
                return "zwrot do paragonu";
            case 8:
                return "bank";
            case 9:
                return "otwarcie sejfu";
            case 10:
                return "zamknięcie sejfu";
            case 11:
                return "wpłata do sejfu";
            case 12:
                return "wypłata z sejfu";
            case 13:
                return "rozliczenie sejfu";
            case 14:
                return "cashback";
            case 15:
                return "wydanie karty podarunkowej";
            case 16:
                return "wpłata NRB";
            case 17:
                return "wpłata Paysafe";
            case 18:
                return "wydanie karty Gift Card";
            case 19:
                return "dla faktur VAT";
            case 26:
                return "wypłata za bon DRS";
            case 1000:
                return "zwroty/korekty";
            default:
                return "";
        }
    }
}
