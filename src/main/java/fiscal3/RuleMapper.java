/*
 * Converts a rule record with Polish field names into a MapStruct with generic keys. toRule copies
 * header fields for every rule, then switches on Typ. Most codes go through fillCommonFields with
 * per-type overrides and extra assortment tables. Type 11 builds its own remapped layout from
 * RegulaParam rows, and types 12 and 13 use fillProductFields, which rewrites product rows. All
 * methods are static and stateless.
 */
package fiscal3;

import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import decimal.Amounts;
import decimal.Decimal;

import java.math.BigDecimal;

public class RuleMapper {

    /**
     * Dodaje RuleExtId119 do mapy w przypadku jeśli istnieje taki parametr
     *
     * @param map    Obecnie tworzona mapa
     * @param struct Struct który zawiera tablicę RegulaParam
     */
    private static void addRuleExtId119(MapStruct map, Struct struct) {
        // Scans rows in order and stops at the first one with znaczenie 4, storing its param1 as a
        // decimal string. With no such row the map is left unchanged. A null znaczenie throws
        // NullPointerException on unboxing.
        Table regulaParam = struct.getTable("RegulaParam");

        for (int i = 0; i < regulaParam.getCount(); i++) {
            final Struct param = (Struct) regulaParam.getRow(i);
            if (param.getInteger("znaczenie") == 4) {
                map.putString("RuleExtId119", String.valueOf(param.getInteger("param1")));
                return; // znaleźliśmy znaczenie - zwracamy
            }
        }
    }

    private static void fillCommonFields(Struct struct, MapStruct mapStruct) {
        // When Aktywny is 1 and the shop field exists, IsActive takes the shop value, so 1 and 0
        // give 0. Any other Aktywny, such as 0, is kept as it is. A null Aktywny or
        // RegulaSklepAktywny throws on unboxing into int.
        int isActive = struct.getInteger("Aktywny");

        if (isActive == 1 && struct.hasField("RegulaSklepAktywny"))
            isActive = struct.getInteger("RegulaSklepAktywny");

        mapStruct.putInteger("Priority", struct.getInteger("Priorytet"));
        mapStruct.putInteger("IsActive", isActive);
        mapStruct.putInteger("Type", struct.getInteger("Typ"));
        mapStruct.putDecimal("Number1", struct.getBigDecimal("Number1"));
        mapStruct.putDecimal("Number2", struct.getBigDecimal("Number2"));
        mapStruct.putDecimal("Number3", struct.getBigDecimal("Number3"));
        mapStruct.putDecimal("Number4", struct.getBigDecimal("Number4"));
        mapStruct.putDecimal("Number5", null);

        mapStruct.putInteger("Int1", struct.getInteger("Int1"));
        mapStruct.putInteger("Int2", struct.getInteger("Int2"));
        mapStruct.putInteger("Int3", struct.getInteger("Int3"));
        mapStruct.putInteger("Int4", struct.getInteger("Int4"));
        mapStruct.putInteger("Int5", null);

        mapStruct.putInteger("Branch", 1);

        mapStruct.putString("Str1", struct.getString("Str1"));
        mapStruct.putString("Str2", struct.getString("Str2"));

        // The lower-case params key holds the raw RegulaParam table and is a different key from
        // the Params table toRule creates, so both keys end up in the result.
        mapStruct.putTable("params", struct.getTable("RegulaParam"));
    }

    public static Struct toRule(Struct struct) {
        MapStruct mapStruct = new MapStruct();
        mapStruct.putString("Name", struct.getString("Nazwa"));
        mapStruct.putDate("Date1", struct.getDate("DataCzasOd"));
        mapStruct.putDate("Date2", struct.getDate("DataCzasDo"));
        mapStruct.putDate("LastUpdate", struct.getDate("Zmiana"));
        // RegulaId must be present; a null value throws NullPointerException on toString.
        mapStruct.putString("RuleExtId", struct.getInteger("RegulaId").toString());
        mapStruct.putInteger("CardType", struct.getInteger("TypKarty"));
        mapStruct.putInteger("WersjaBazy_7_4_121", struct.getInteger("WersjaBazy_7_4_121"));
        // Params starts as an empty table; only type 11 replaces it, with sub-rule rows.
        mapStruct.putTable("Params", new ArrayTable(Struct.FieldType.STRUCT));

        // CentrRuleId is left out entirely, not set to null, when the field is missing or null.
        if (struct.hasField("centrregulaid") && struct.getInteger("centrregulaid") != null) {
            mapStruct.putInteger("CentrRuleId", struct.getInteger("centrregulaid"));
        }

        // Default product source. It is replaced by RegulaKod for 5000–5005 and is not stored for
        // 12 and 13.
        Table products = struct.getTable("RegulaTowar");

        // The switch unboxes Typ, so a null Typ throws NullPointerException. fillCommonFields
        // copies Typ into Type, while types 11, 12 and 13 write 1, 2 and 3 instead.
        switch (struct.getInteger("Typ")) {
            case 14:
            case 15:
            case 17:
                fillCommonFields(struct, mapStruct);
                mapStruct.putInteger("Priority", null);
                mapStruct.putInteger("Branch", 0);
                break;
            case 1010:
                fillCommonFields(struct, mapStruct);
                mapStruct.putTable("ExcludedAsort", struct.getTable("regulaasort"));
                mapStruct.putTable("ReleaseAsort", struct.getTable("RegulaAsortProg"));
                break;
            case 1020:
            case 1040:
                fillCommonFields(struct, mapStruct);
                mapStruct.putTable("ReleaseAsort", struct.getTable("RegulaAsortProg"));
                break;
            case 1030:
                fillCommonFields(struct, mapStruct);
                mapStruct.putTable("ExcludedAsort", struct.getTable("regulaasort"));
                break;
            case 1110:
            case 1111:
            case 1120:
            case 1121:
            case 1500:
            case 1501:
                fillCommonFields(struct, mapStruct);
                mapStruct.putTable("ExcludedAsort", struct.getTable("regulaasort"));
                mapStruct.putTable("ReleaseAsort", struct.getTable("RegulaAsortProg"));
                break;
            case 11:
                // Type 11 does not call fillCommonFields, so every number, int, string and Branch
                // field is set explicitly below, and the lower-case params key is not written.
                mapStruct.putInteger("Type", 1);
                Decimal value = null;

                final Table params = struct.getTable("RegulaParam");
                final ArrayTable subrulesParams = new ArrayTable(Struct.FieldType.STRUCT);
                boolean czyBanki = false;
                int minValue = 0;
                // For znaczenie 0, 1 and 2 a later row overwrites an earlier one, so the last row
                // wins. Each row with 5 adds one sub-rule with Param1 copied and Param2 empty.
                // Other values are skipped; 4 is read later by addRuleExtId119.
                for (int i = 0; i < params.getCount(); i++) {
                    final Struct param = (Struct) params.getRow(i);
                    int znaczenie = param.getInteger("znaczenie");
                    switch (znaczenie) {
                        case 0:
                            czyBanki = param.getInteger("param1") == 1;
                            break;
                        case 1:
                            value = Amounts.parse(param.getString("param2"));
                            break;
                        case 2:
                            minValue = param.getInteger("param1");
                            break;
                        case 5:
                            final MapStruct subParam = new MapStruct();
                            subParam.putInteger("Znaczenie", 5);
                            subParam.putInteger("Param1", param.getInteger("param1"));
                            subParam.putString("Param2", "");
                            subrulesParams.add(subParam);
                            break;
                    }
                }
                // Example: rows {0, param1 1} and {1, param2 amount} put the parsed amount into
                // Number4. Without the 0 row, or with a param1 other than 1, Number4 is null even
                // when an amount row exists.
                BigDecimal bankValue = czyBanki && value != null ? value.toBigDecimal() : null;

                mapStruct.putInteger("IsActive", struct.getInteger("Aktywny"));
                mapStruct.putInteger("Priority", null);
                // Source numbers are rotated: Number3 becomes Number1, Number4 becomes Number2,
                // Number2 becomes Number3, Number1 moves to Number5, and Number4 carries the bank
                // amount.
                mapStruct.putDecimal("Number1", struct.getBigDecimal("Number3"));
                mapStruct.putDecimal("Number2", struct.getBigDecimal("Number4"));
                mapStruct.putDecimal("Number3", struct.getBigDecimal("Number2"));
                mapStruct.putDecimal("Number4", bankValue);
                mapStruct.putDecimal("Number5", struct.getBigDecimal("Number1"));
                // Int3 is translated by mapPaymentType (0 to 1, 1 to 2, 2 to 3, otherwise 0). A
                // null Int3 throws NullPointerException when unboxed for the call.
                mapStruct.putInteger("Int1", mapPaymentType(struct.getInteger("Int3")));
                mapStruct.putInteger("Int2", minValue);
                mapStruct.putInteger("Int3", null);
                mapStruct.putInteger("Int4", struct.getInteger("Int4"));
                mapStruct.putInteger("Int5", null);
                mapStruct.putInteger("Branch", 0);
                mapStruct.putString("Str1", null);
                mapStruct.putString("Str2", null);

                mapStruct.putTable("ExcludedAsort", struct.getTable("regulaasort"));
                mapStruct.putTable("Params", subrulesParams);
                addRuleExtId119(mapStruct, struct);

                break;
            case 12:
                mapStruct.putInteger("Type", 2);
                fillProductFields(struct, mapStruct);
                break;
            case 13:
                mapStruct.putInteger("Type", 3);
                fillProductFields(struct, mapStruct);
                break;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
                fillCommonFields(struct, mapStruct);
                mapStruct.putInteger("Priority", null);
                break;
            case 5000:
            case 5001:
            case 5002:
            case 5003:
            case 5004:
            case 5005:
                fillCommonFields(struct, mapStruct);
                // Products for these codes come from RegulaKod. The case then continues into
                // default, which runs fillCommonFields once more on the same map.
                products = struct.getTable("RegulaKod");
                // fall through
            default:
                // Any code not listed above, for example 1 or 3, gets the common fields, with
                // Priority from Priorytet and Branch 1.
                fillCommonFields(struct, mapStruct);
                break;
        }

        // Only types 12 and 13 have already stored products; the other types get the
        // unmodified RegulaTowar (or RegulaKod).
        int typ = struct.getInteger("Typ");
        if (typ != 12 && typ != 13)
            mapStruct.putTable("products", products);

        // Checked for every Typ. When RegulaKod is missing, null or empty, neither
        // isProductCodeListExist nor RegulaKodProducts is written, so the flag is absent rather
        // than false.
        if (struct.hasField("RegulaKod") && struct.getTable("RegulaKod") != null && struct.getTable("RegulaKod").getCount() > 0) {
            mapStruct.putBoolean("isProductCodeListExist", true);
            mapStruct.putTable("RegulaKodProducts", struct.getTable("RegulaKod"));
        }

        return mapStruct;
    }

    /**
     * Shifts codes 0–2 up by one and maps every other value, negatives included, to 0; for example
     * 2 gives 3 and 7 gives 0.
     */
    private static int mapPaymentType(int typ) {
        switch (typ) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * zamiana znaczenia 0 -> 1
     */
    private static Integer defaultZeroToOne(int znaczenie) {
        // Any non-zero value, negatives included, passes through unchanged; for example 0 gives 1
        // and 2 gives 2.
        if (znaczenie == 0)
            return 1;
        else
            return znaczenie;
    }


    private static void fillProductFields(Struct regulaSrc, MapStruct regula) {

        // Needs a RegulaTowar table. Each row is merged through RecordUtils.mergeStructs with a
        // one-field struct holding capitalised Znaczenie, computed from the row's lower-case
        // znaczenie. The merged rows become products.
        Table regulaTowarTable = regulaSrc.getTable("RegulaTowar");

        final ArrayTable regulaTowarTableDest = new ArrayTable(Struct.FieldType.STRUCT);

        for (int i = 0; i < regulaTowarTable.getCount(); i++) {
            Struct regulaTowarSrc = (Struct) regulaTowarTable.getRow(i);
            MapStruct regulaTowar = new MapStruct();
            regulaTowar.putInteger("Znaczenie", defaultZeroToOne(regulaTowarSrc.getInteger("znaczenie")));

            regulaTowarTableDest.add(RecordUtils.mergeStructs(regulaTowarSrc, regulaTowar));
        }

        regula.putTable("products", regulaTowarTableDest);

        // Only Aktywny, Number1 and Int4 are carried over. Every other number, int and string
        // field is null, as is Priority, and Branch is 0.
        regula.putInteger("IsActive", regulaSrc.getInteger("Aktywny"));
        regula.putInteger("Priority", null);
        regula.putDecimal("Number1", regulaSrc.getBigDecimal("Number1"));
        regula.putDecimal("Number2", null);
        regula.putDecimal("Number3", null);
        regula.putDecimal("Number4", null);
        regula.putDecimal("Number5", null);

        regula.putInteger("Int1", null);
        regula.putInteger("Int2", null);
        regula.putInteger("Int3", null);
        regula.putInteger("Int4", regulaSrc.getInteger("Int4"));
        regula.putInteger("Int5", null);
        regula.putInteger("Branch", 0);

        regula.putString("Str1", null);
        regula.putString("Str2", null);

        addRuleExtId119(regula, regulaSrc);
    }

}
