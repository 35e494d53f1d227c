/*
 * Represents one typed, ordered text value attached to a customer, stored as a CustomerDescription
 * row with customer, type, ordinal and text. The Struct constructor reads a row, falling back to
 * defaults for missing columns, and toParams() binds the four values named in buildInsertSql().
 * The record has no id and no update statement, so getId, setId and buildUpdateSql are
 * placeholders. Two nested enums translate numeric codes: CustomerDescType for the DescType
 * column, and InvoiceRole for role codes paired with display labels.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import java.util.ArrayList;
import java.util.HashMap;

public class CustomerDescription implements SqlRecord {
    public static HashMap<String, Struct.FieldType> fieldTypes() {
        HashMap<String, Struct.FieldType> r = new HashMap<>();

        r.put("CustomerId", Struct.FieldType.INTEGER);
        r.put("DescType", Struct.FieldType.INTEGER);
        r.put("Ordinal", Struct.FieldType.INTEGER);
        r.put("Description", Struct.FieldType.STRING);
        return r;
    }

    /**
     * Codes run 0–22 and 27–45, with 23–26 unassigned. Constants up to code 29 carry a null label;
     * those from 30 on carry a string label.
     */
    public enum CustomerDescType {
        DEFAULT(0, null),
        LICENSE_PLATES(1, null),
        CAR_DRIVER_NAMES(2, null),
        IMIE(3, null), NAZWISKO(4, null), HASLO(5, null), ODB_PLATNIK(6, null),
        DOST_PLATNIK(7, null), PLATNIK_KONTRAHENTA(8, null),
        ZGODA_NA_PRZETWARZANIE_DANYCH_OSOBOWYCH(9, null),
        FLEET_CENTRAL_ID(10, null), CZYNNY_PODATNIK_UE(11, null),
        CZYNNY_PODATNIK_NON_UE(12, null), CZYNNY_PODATNIK_VAT(13, null),
        BLOKADA_SPRZEDAZY(14, null),
        CZYNNY_PODATNIK_VAT_DATA_SPRAWDZENIA(15, null),
        OKRES_ROZLICZENIOWY(16, null),
        NUMER_SKLEPU_MPLATFORM(17, null),
        DOMYSLNY_NR_KASY_MPLATFORM(18, null),
        PODMIOT_POWIAZANY(19, null),
        ZAKUP_PRZELICZAC_W_STAWKACH(20, null), GLOWNY_KOD_PKD(21, null),
        LISTA_KODOW_PKD(22, null),
        DOSTAWCA_CENA_ZAKUPU_NA_FAKTURZE(27, null),
        DOSTAWCA_KWOTA_ZAKUPU_NA_FAKTURZE(28, null),
        ODBIORCA_KWOTA_SPRZEDAZY_NA_FAKTURZE(29, null),

        NR_EORI(30, "koNrEORI"),
        GLN(31, "koGLN"),
        BDO(32, "koBDO"),
        WYSYLKA_DO_KSEF(33, "koWysylkaDoKSEF"),
        ROLA_PODMIOTU_TRZECIEGO(34, "koRolaPodmiotuTrzeciego"),
        NR_ID(35, "koNrID"),
        NR_UMOWY_OKRES_ROZ(36, "koNrUmowyOkresRoz"),
        DATA_UMOWY_OKRES_ROZL(37, "koDataUmowyOkresRozl"),
        INDEKS_KSEF(38, "koIndeksKSEF"),
        IDENTYFIKATOR_WEWN_Z_NIP_KSEF(39, "koIdentyfikatorWewnZNipKSeF"),
        CO_W_POLU_INDEKS_KSEF_Z_EDI(40, "koCoWPoluIndeksKSeFZEDI"), KOD_KONTRAHENTA(41, "KodKontr"), DZIALALNOSC_GOSPODARCZA(42, "koDzialalnoscGospodarcza"), DATA_SPR_DZIALALNOSC_GOSPODARCZA(43, "koDataSprDzialalnoscGospodarcza"), ZNKO_ID_WEWN_SKLEPU_Z_NIP_KSEF(44, "znkoIdWewnSklepuZNipKSeF"), ZNKO_BLOKADA_WYSTAWIANIA_LUZNYCH_WZ(45, "koBlokadaWystawianiaLuznychWZ")
        ;

        private final int code;
        private final String label;

        CustomerDescType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Linear search by code that returns null for an unassigned code such as 23, whereas the
         * other fromCode methods in this package fall back to a default constant.
         */
        public static CustomerDescType fromCode(int code) {
            for (CustomerDescType t :
                    values()) {
                if (t.getCode() == code)
                    return t;
            }
            return null;
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    private int customerId;
    private CustomerDescType descType;
    private int ordinal;
    private String description;


    /**
     * These defaults mirror those the Struct constructor uses for missing columns, except
     * descType, which is DEFAULT here but null there.
     */
    public CustomerDescription() {
        this.customerId = -1;
        this.descType = CustomerDescType.DEFAULT;
        this.ordinal = 0;
        this.description = "";
    }

    public CustomerDescription(int customerId, CustomerDescType descType, int ordinal, String description) {
        this.customerId = customerId;
        this.descType = descType;
        this.ordinal = ordinal;
        this.description = description;
    }

    public CustomerDescription(Struct s) {
        this.customerId = s.hasField("CustomerId") ? s.getInteger("CustomerId") : -1;
        // descType becomes null when the column is missing or its code has no constant, and
        // toParams() dereferences it, so a type must then be set through setDescType first.
        this.descType = s.hasField("DescType") ? CustomerDescType.fromCode(s.getInteger("DescType")) : null;
        this.ordinal = s.hasField("Ordinal") ? s.getInteger("Ordinal") : 0;
        this.description = s.hasField( "Description" ) ? s.getString( "Description" ) : "";
    }

    public CustomerDescType getDescType() {
        return descType;
    }

    public String getDescription() {
        return description;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setDescType(CustomerDescType descType) {
        this.descType = descType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Pairs each role code with a display label; several roles share the empty label, which
     * affects codeOfLabel.
     */
    public enum InvoiceRole {
        rolaptNieUstawiono(0, "Brak"),
        rolaptFaktor(1, ""),
        rolaptOdbiortca(2, "2 - Odbiorca"),
        rolaptPodmiotPierwotny(3, ""),
        rolaptDodatkowyNabywca(4, ""),
        rolaptWystawcaFaktury(5, ""),
        rolaptDokonujacyPlatnosci(6, "6 - Dokonujący płatności"),
        rolaptJST_Wystawca(7, ""),
        rolaptJST_Odbiorca(8, "8 - JST – odbiorca"),
        rolaptCzlonekGrupyVAT_Wystawca(9, ""),
        rolaptCzlonekGrupyVAT_Odbiorca(10, "10 - Członek grupy VAT - odbiorca"),
        rolaPracownik(11, "");

        private final int code;
        private final String label;

        InvoiceRole(int code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Returns the label for a code, or an empty string when none matches; for example,
         * labelOf(3) and labelOf(99) both give an empty string.
         */
        static String labelOf(int code) {
            for(InvoiceRole t : values())
                if(t.code == code)
                    return t.getLabel();
            return "";
        }

        /**
         * Unknown codes fall back to rolaptNieUstawiono (code 0), so this method never returns
         * null.
         */
        public static InvoiceRole fromCode(int code) {
            for (InvoiceRole t : values()) {
                if (t.getCode() == code) return t;
            }

            return rolaptNieUstawiono;
        }

        /**
         * Returns the code of the first constant in declaration order whose label equals the
         * argument, or 0 when none does. Since rolaptFaktor is the first with an empty label,
         * codeOfLabel("") returns 1. A null argument also yields 0, because equals is called on
         * each constant's non-null label.
         */
        public static int codeOfLabel(String label) {
            for (InvoiceRole t : values()) {
                if (t.getLabel().equals(label)) return t.code;
            }
            return 0;
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * There is no single-column id: this always returns -1, and setId ignores its argument.
     */
    @Override
    public int getId() {
        return -1;
    }

    @Override
    public void setId(int id) {

    }

    /**
     * Returns an empty statement; this record type provides no update SQL.
     */
    @Override

    public String buildUpdateSql() {
        return "";
    }

    /**
     * DescType is bound from the enum code, so descType must not be null when this runs.
     */
    @Override
    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> r = new ArrayList<>();
        r.add(ValueFactory.createIntValue("CustomerId", customerId));
        r.add(ValueFactory.createIntValue("DescType", descType.getCode()));
        r.add(ValueFactory.createIntValue("Ordinal", ordinal));
        r.add(ValueFactory.createString("Description", description));
        return r;
    }

    /**
     * idInsert has no effect because the statement lists no id column.
     */
    @Override
    public String buildInsertSql(boolean idInsert) {
        return "INSERT INTO CustomerDescription (CustomerId, DescType, Ordinal, Description) " +
                "VALUES (:CustomerId, :DescType, :Ordinal, :Description)";
    }
}
