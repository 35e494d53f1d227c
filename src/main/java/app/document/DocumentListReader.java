/*
 * Turns a server result table of document rows into typed Java objects. The constructor walks the
 * rows and builds a DocumentRecord from each Struct row. Each record fills its note map from the
 * TekstDok table and its position list from the PozDok table. When a Dok struct is present, it
 * also fills the header fields. Most field reads go through the readDate, readInt, readDecimal,
 * readString and readTable helpers, which put in defaults for missing or null fields and rethrow
 * type errors with the field name. A row that fails to parse is dumped to the log and its
 * exception is rethrown, so the constructor never returns a partial list.
 */
package app.document;

import android.util.SparseArray;

import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;

import app.db.result.Struct;
import app.db.result.StructDumper;
import app.db.result.Table;
import app.db.result.UdrException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

public class DocumentListReader {

    /**
     * One document text, built from a row of the TekstDok table. It is an inner (non-static) class
     * because its constructor calls the enclosing reader's readInt and readString helpers.
     */
    public class DocumentNote {
        public final int    code;
        public final String text;

        /**
         * A missing or null ZNACZENIE becomes code 0 and a missing or null TEKST becomes an empty
         * string, so a note is never built with a null text.
         */
        private DocumentNote(Struct noteStruct) throws Exception {
            this.code = readInt("ZNACZENIE", noteStruct);
            this.text = readString("TEKST", noteStruct);
        }

        @Override
        public String toString() {
            // Formats the note as code;text, for example 3;abc for code 3 and text abc.
            return String.format("%d;%s", code, text);
        }
    }

    /**
     * One document line, built from a row of the PozDok table. Like DocumentNote, it needs an
     * enclosing reader instance for the read helpers.
     */
    public class DocumentPosition {
        public final int     goodsId;
        public final int     sequence;
        public final int     positionNumber;
        public final Decimal quantityPlus;
        public final Decimal quantityMinus;
        public final Decimal discountPercent;
        public final Decimal detailPrice;
        public final Decimal warehousePrice;
        public final Decimal priceBeforeDiscount;
        public final Decimal discountedPrice;
        public final Decimal defaultPrice;
        public final Decimal value;
        public final int     method;
        public final int     taxRate;
        public final int     positionType;
        public final int     goodsType;
        public final Decimal quantityInBundle;
        public final int     priceLevel;

        /**
         * Every field goes through a default-filling helper, so a missing or null column gives 0
         * for ints and Amounts.ZERO for decimals, never null. A column of the wrong type throws,
         * and the whole document fails.
         */
        private DocumentPosition (Struct dokNowyPoz) throws Exception {
            this.goodsId            = readInt    ("TOWID", dokNowyPoz);
            this.sequence           = readInt    ("KOLEJNOSC", dokNowyPoz);
            this.positionNumber     = readInt    ("NRPOZYCJI", dokNowyPoz);
            this.quantityPlus       = readDecimal("ILOSCPLUS", dokNowyPoz);
            this.quantityMinus      = readDecimal("ILOSCMINUS", dokNowyPoz);
            this.discountPercent    = readDecimal("RABATPROC", dokNowyPoz);
            this.detailPrice        = readDecimal("CENADET", dokNowyPoz);
            this.warehousePrice     = readDecimal("CENAMAG", dokNowyPoz);
            this.priceBeforeDiscount= readDecimal("CENAPRZEDRAB", dokNowyPoz);
            this.discountedPrice    = readDecimal("CENAPORAB", dokNowyPoz);
            this.defaultPrice       = readDecimal("CENADOMYSLNA", dokNowyPoz);
            this.value              = readDecimal("WARTOSC", dokNowyPoz);
            this.method             = readInt    ("METODA", dokNowyPoz);
            this.taxRate            = readInt    ("STAWKA", dokNowyPoz);
            this.positionType       = readInt    ("TYPPOZ", dokNowyPoz);
            this.goodsType          = readInt    ("TYPTOWARU", dokNowyPoz);
            this.quantityInBundle   = readDecimal("ILEWZGRZEWCE", dokNowyPoz);
            this.priceLevel         = readInt    ("POZIOMCEN", dokNowyPoz);
        }
    }

    /**
     * A parsed document. Its identity fields, notes and positions are always set, but its header
     * fields are filled only when the row carries a Dok struct.
     */
    public class DocumentRecord implements Comparable<DocumentRecord> {
        // zawsze mają wartość
        public final int            dokId;
        public final String         docNumber;
        public final int            docType;
        public final CalendarDate   docTime;
        public final int            controlId;
        /**
         * Notes keyed by their code. If two notes share a code, SparseArray.put keeps only the one
         * read last.
         */
        public final SparseArray<DocumentNote>     texts;
        public final ArrayList<DocumentPosition>   positions;
        /**
         * When this is false, none of the header fields below were assigned. They keep Java
         * defaults: null for objects and 0 for ints, not the helper defaults.
         */
        public boolean              hasHeader;
        // mają wartość jeśli hasHeader jest true
        public CalendarDate date;
        public int          userId;
        public Decimal      total;
        public Decimal      tax;
        public Decimal      net;
        public int          paymentForm;
        public int          paymentTerm;
        public int          exportFk;
        public int          docKind;
        public int          priceLevel;
        public int          param1;                  // PARAM1
        public int          param2;                  // PARAM2
        public String       docLabel;                // NRDOK

        public int          option7;                // OPCJA7
        public int          param6;                 // PARAM6
        public Decimal      amount2;                // KWOTA2
        public int          option3;                // OPCJA3
        public Decimal      amount7;                // KWOTA7
        public int          param4;                 // PARAM4
        public Decimal      detailTax;
        public Decimal      warehouseServiceNet;
        public int          option6;
        public CalendarDate changeDate;
        public Decimal      amount10;
        public Decimal      amount4;
        public int          option4;
        public int          option5;
        public CalendarDate ksefIssueDate;
        public Decimal      serviceTax;
        public int          warehouseId;
        public int          option8;
        public int          option2;
        public Decimal      surcharges;
        public Decimal      serviceDetailNet;
        public Decimal      paid;
        public Decimal      amount5;
        public int          param3;                 // PARAM3
        public Decimal      warehouseTax;
        public int          option1;
        public Decimal      amount12;               // KWOTA12
        public Decimal      amount11;               // KWOTA11
        public Decimal      amount6;                // KWOTA6
        public CalendarDate helperDate;
        public Decimal      amount1;                // KWOTA1
        public CalendarDate addedDate;
        public int          param5;                 // PARAM5
        public int          grossPriceOrder;
        public Decimal      amount3;                // KWOTA3
        public Decimal      warehouseNet;
        public int          active;
        public Decimal      warehouseServiceTax;
        public Decimal      detailNet;
        public Decimal      amount9;                // KWOTA9
        public int          grossPriceSp;
        public int          docRefId;
        public Decimal      amount8;                // KWOTA8
        public Decimal      serviceDetailTax;
        public Decimal      serviceNet;
        public Decimal      headerDiscountPercent;
        public int          dayOrder;

        /**
         * DokId, TypDokumentu, NrDok and CzasDokumentu are read straight from the struct, not
         * through the default-filling helpers. A missing or malformed value here throws whatever
         * the Struct getter throws, and that exception is not wrapped with a field name.
         */
        private DocumentRecord(Struct dokVrcd) throws Exception {

            docType      = dokVrcd.getInteger("TypDokumentu");
            dokId        = dokVrcd.getInteger("DokId");
            docNumber    = dokVrcd.getString("NrDok");
            docTime      = DateUtils.fromDate(dokVrcd.getDate("CzasDokumentu"));
            // KontrId is treated as optional. Both a thrown getter error and a null value end up
            // as controlId -1.
            Integer field;
            try {
                field = dokVrcd.getInteger("KontrId");
            } catch (Exception e) {
                field = null;
            }
            controlId    = (field != null) ? field : -1;

            // teksty dokumentu, indeksowane po ZNACZENIE
            texts = new SparseArray<DocumentNote>() ;
            // Unlike the scalar helpers, readTable has no default. Whatever the getter does for an
            // absent TekstDok, any exception it throws is wrapped and aborts the record.
            Table textArray = readTable("TekstDok", dokVrcd);

            // Each row is cast to Struct without a check, so a non-Struct row fails the whole
            // record with a ClassCastException.
            for (int i = 0; i < textArray.getCount(); i++) {
                Struct noteStruct = (Struct) textArray.getRow(i);
                DocumentNote note = new DocumentNote(noteStruct);

                texts.put(note.code, note);
            }

            positions = new ArrayList<DocumentPosition>();
            // Positions keep the row order of the PozDok table. They are not sorted by sequence or
            // positionNumber here.
            Table positionArray = readTable("PozDok", dokVrcd);
            for (int i = 0; i < positionArray.getCount(); i++) {
                Struct positionStruct = (Struct) positionArray.getRow(i);

                positions.add(new DocumentPosition(positionStruct));
            }

            // nagłówek dokumentu (Dok) jest opcjonalny
            if (dokVrcd.hasField("Dok")) {
                hasHeader = true;

                Struct dokStruct = dokVrcd.getStruct("Dok");

                serviceTax            = readDecimal   ("PODATEKUSLUGI", dokStruct);
                changeDate            = readDate      ("ZMIANA", dokStruct);
                dayOrder              = readInt       ("KOLEJNYWDNIU", dokStruct);
                helperDate            = readDate      ("DATAPOM", dokStruct);
                serviceNet            = readDecimal   ("NETTOUSLUGI", dokStruct);
                headerDiscountPercent = readDecimal   ("RABATPROC", dokStruct);
                tax                   = readDecimal   ("PODATEK", dokStruct);
                exportFk              = readInt       ("EKSPORTFK", dokStruct);
                userId                = readInt       ("UZID", dokStruct);
                warehouseTax          = readDecimal   ("PODATEKMAG", dokStruct);
                docLabel              = readString    ("NRDOK", dokStruct);
                paymentTerm           = readInt       ("TERMINPLAT", dokStruct);
                date                  = readDate      ("DATA", dokStruct);
                docKind               = readInt       ("TYPDOK", dokStruct);
                paymentForm           = readInt       ("FORMAPLAT", dokStruct);
                warehouseNet          = readDecimal   ("NETTOMAG", dokStruct);
                priceLevel            = readInt       ("POZIOMCEN", dokStruct);
                amount8               = readDecimal   ("KWOTA8", dokStruct);
                amount9               = readDecimal   ("KWOTA9", dokStruct);
                warehouseServiceNet   = readDecimal   ("NETTOMAGUSLUGI", dokStruct);
                amount10              = readDecimal   ("KWOTA10", dokStruct);
                amount2               = readDecimal   ("KWOTA2", dokStruct);
                option6               = readInt       ("OPCJA6", dokStruct);
                surcharges            = readDecimal   ("DOZAPLATY", dokStruct);
                amount3               = readDecimal   ("KWOTA3", dokStruct);
                option5               = readInt       ("OPCJA5", dokStruct);
                serviceDetailNet      = readDecimal   ("NETTODETUSLUGI", dokStruct);
                option8               = readInt       ("OPCJA8", dokStruct);
                ksefIssueDate         = readDate      ("DataWystKsef", dokStruct);
                amount1               = readDecimal   ("KWOTA1", dokStruct);
                option7               = readInt       ("OPCJA7", dokStruct);
                option2               = readInt       ("OPCJA2", dokStruct);
                amount6               = readDecimal   ("KWOTA6", dokStruct);
                option1               = readInt       ("OPCJA1", dokStruct);
                amount7               = readDecimal   ("KWOTA7", dokStruct);
                option4               = readInt       ("OPCJA4", dokStruct);
                amount4               = readDecimal   ("KWOTA4", dokStruct);
                option3               = readInt       ("OPCJA3", dokStruct);
                amount5               = readDecimal   ("KWOTA5", dokStruct);
                total                 = readDecimal   ("RAZEM", dokStruct);
                net                   = readDecimal   ("NETTO", dokStruct);
                param6                = readInt       ("PARAM6", dokStruct);
                warehouseId           = readInt       ("MAGID", dokStruct);
                param5                = readInt       ("PARAM5", dokStruct);
                // docRefId comes from the header's own DOKID column. It is read separately from
                // the outer DokId that fills dokId.
                docRefId              = readInt       ("DOKID", dokStruct);
                param2                = readInt       ("PARAM2", dokStruct);
                amount12              = readDecimal   ("KWOTA12", dokStruct);
                param1                = readInt       ("PARAM1", dokStruct);
                amount11              = readDecimal   ("KWOTA11", dokStruct);
                param4                = readInt       ("PARAM4", dokStruct);
                param3                = readInt       ("PARAM3", dokStruct);
                detailTax             = readDecimal   ("PODATEKDET", dokStruct);
                serviceDetailTax      = readDecimal   ("PODATEKDETUSLUGI", dokStruct);
                active                = readInt       ("AKTYWNY", dokStruct);
                warehouseServiceTax   = readDecimal   ("PODATEKMAGUSLUGI", dokStruct);
                grossPriceSp          = readInt       ("CENYSPBRUTTO", dokStruct);
                paid                  = readDecimal   ("ZAPLACONO", dokStruct);
                grossPriceOrder       = readInt       ("CENYZAKBRUTTO", dokStruct);
                addedDate             = readDate      ("DATADOD", dokStruct);
                detailNet             = readDecimal   ("NETTODET", dokStruct);
            } else {
                // Any header field read must check hasHeader first. Otherwise the Decimal, String
                // and CalendarDate fields will be null.
                hasHeader   = false;
            }
        }

        // Sortujemy rosnąco po DokId
        @Override
        public int compareTo(DocumentRecord t) {
            // Orders records by ascending dokId. For example, dokId 5 compared with 9 gives -4, so
            // 5 sorts first. The reader does not sort by itself; this applies only when a caller
            // sorts the list.
            return dokId - t.dokId;
        }

        @Override
        public String toString() {
            // Gives dokId;docNumber;time, with the time formatted to seconds.
            return String.format("%d;%s;%s", dokId, docNumber, docTime.format2("yyyy-MM-dd HH:mm:ss"));
        }

    }

    /**
     * Filled once by the constructor, in the same order as the rows of the result table.
     */
    private ArrayList<DocumentRecord>           documents;
    private final AppLogger                     logger;

    /**
     * A missing field or a null date both give the date built from 0 milliseconds, not null. Any
     * getter failure, such as a non-date value, is rethrown with the field name and the expected
     * type DATE.
     */
    private CalendarDate readDate(String fieldName, Struct struct) throws Exception {
        try {
            CalendarDate ret = DateUtils.fromMillis(0L);

            if (struct.hasField(fieldName)) {
                Date field = struct.getDate(fieldName);

                if (field != null) {
                    ret = DateUtils.fromDate(field);
                }
            }
            return ret;

        } catch (Exception e) {
            throw new Exception("Nieprawidłowa odpowiedź serwera na funkcję odczytajDokumenty: nie typ DATE pola " + fieldName, e);
        }
    }

    /**
     * A missing field or a null value both give 0, so callers cannot tell an absent value from a
     * stored zero. Any getter failure is rethrown with the field name.
     */
    private int readInt(String fieldName, Struct struct) throws Exception {
        try {
            int ret = 0;

            if (struct.hasField(fieldName)) {
                Integer field = struct.getInteger(fieldName);

                if (field != null) {
                    ret = field;
                }
            }
            return ret;

        } catch (Exception e) {
            throw new Exception("Nieprawidłowa odpowiedź serwera na funkcję odczytajDokumenty: nie typ INTEGER pola " + fieldName, e);
        }
    }


    /**
     * Converts the BigDecimal to the app's Decimal through Amounts.fromDecimal. A missing field or
     * a null value gives Amounts.ZERO.
     */
    private Decimal readDecimal(String fieldName, Struct struct) throws Exception {
        try {
            Decimal ret = Amounts.ZERO;

            if (struct.hasField(fieldName)) {
                BigDecimal field = struct.getBigDecimal(fieldName);

                if (field != null) {
                    ret = Amounts.fromDecimal(field);
                }
            }
            return ret;

        } catch (Exception e) {
            throw new Exception("Nieprawidłowa odpowiedź serwera na funkcję odczytajDokumenty: nie typ BIGDECIMAL pola " + fieldName, e);
        }
    }

    /**
     * A missing field or a null value gives an empty string, so readers of text fields never see
     * null.
     */
    private String readString(String fieldName, Struct struct) throws Exception {
        try {
            String ret = "";

            if (struct.hasField(fieldName)) {
                String field = struct.getString(fieldName);

                if (field != null) {
                    ret = field;
                }
            }
            return ret;

        } catch (Exception e) {
            throw new Exception("Nieprawidłowa odpowiedź serwera na funkcję odczytajDokumenty: nie typ STRING pola " + fieldName, e);
        }
    }

    /**
     * Has no hasField check and no default. Any exception from getTable is wrapped with the field
     * name.
     */
    private Table readTable(String fieldName, Struct struct) throws Exception {
        try {
            return struct.getTable(fieldName);

        } catch (Exception e) {
            throw new Exception("Nieprawidłowa odpowiedź serwera na funkcję odczytajDokumenty: nie typ TABLE pola " + fieldName, e);
        }
    }

    /**
     * Parses every row eagerly. Any exception other than the logged row failure stops
     * construction, so a reader object exists only when all Struct rows parsed.
     */
    public DocumentListReader(Table resultTable, AppLogger logger) throws Exception {
        this.logger = logger;

        this.documents = new ArrayList<>();

        for (int i = 0; i < resultTable.getCount(); i++) {
            Object data = resultTable.getRow(i);

            // Rows that are not Struct instances are skipped without logging, so the document
            // count can be smaller than the row count.
            if (data instanceof Struct) {
                Struct udrDocument = (Struct) data;

                try {
                    documents.add(new DocumentRecord(udrDocument));
                } catch (Exception e) {
                    // Logs the full dump of the offending row at SEVERE before rethrowing, so the
                    // raw server data can be seen next to the error.
                    logger.log(Level.SEVERE, StructDumper.dumpStruct(udrDocument, ""));
                    throw e;
                }
            }
        }
    }

    public List<DocumentRecord> getDocuments() {
        // Returns the internal list itself, so changes made by a caller are visible to this
        // reader.
        return documents;
    }

}
