/*
 * Enumerates kinds of document issued against a receipt. Each kind has an integer code, 0 to 4,
 * returned by getCode, and a Polish description held in a private field.
 */
package fiscal3;

public enum ReceiptKind {
    rrkFaktura(0, "Faktura do paragonu"),
    rrkRachunek(1, "rachunek (bez VAT)"),
    rrkZwrotVatDlaPodroznych(2, "zwrot VAT dla podróżnych"),
    rrkFakturaDoParagonuZNIP(3, "Faktura VAT do paragonu z NIP"),
    rrkDlaOsobyFizycznej(4, "Faktura dla osoby fizycznej");

    private int code;
    private String description;

    ReceiptKind(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }
}
