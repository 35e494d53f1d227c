/*
 * Checks how rule records from the store server become local rules: buildRule for a record whose
 * barcode the local database lacks, and RuleMapper.toRule for a raw exchange row. The rule helper
 * builds one complete server record with a single product row, and the type passed in picks the
 * case under test. The first two tests start the app modules but insert no product, so the barcode
 * lookup fails. A type 1 rule should come back with no conditions and an incomplete status on its
 * parent, while a type 2 rule should throw. The third test maps a type 12 row without starting the
 * modules.
 */
package app.dataexchange2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.catalog.PointsRule;
import app.coupon.api.Coupon;
import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.ui.AppContext;
import fiscal3.RuleMapper;
import pl.com.galnolix.android.andropos.AppStartTest;

/**
 * A PC-Loyalty online rule from the store server is built against the local database: its
 * products are looked up by barcode; a missing product of a supported operation leaves the rule
 * incomplete (retried at the next import), of an unsupported one stops the import.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleImporterTest {

    /** An active rule of the given type with one product row (barcode) and no parameters. */
    private static MapStruct rule(int type, String barcode) {
        // The type argument is the only field that differs between the first two tests. RuleExtId
        // "77" is the value the first test expects back as external id "P77".
        MapStruct rule = new MapStruct();
        rule.putInteger("Typ", type);
        rule.putString("RuleExtId", "77");
        rule.putInteger("IsActive", 1);
        rule.putString("Name", "Rabat testowy");
        // the server sends every field; these are empty for this rule
        rule.putDate("Date1", null);
        rule.putDate("Date2", null);
        rule.putDate("LastUpdate", null);
        rule.putDecimal("Number1", null);
        rule.putDecimal("Number2", null);
        rule.putDecimal("Number3", null);
        rule.putDecimal("Number4", null);
        rule.putDecimal("Number5", null);
        rule.putInteger("Branch", null);
        rule.putInteger("Int1", 0);
        rule.putInteger("Int2", 0);
        rule.putInteger("Int3", 0);
        rule.putInteger("Int4", 0);
        rule.putInteger("Priority", 1);
        rule.putInteger("CardType", 0);
        rule.putString("Str1", "");
        rule.putString("Str2", "");
        // An empty parameter table is present rather than left out, like the null and zero fields
        // above it.
        rule.putTable("Params", new ArrayTable(Struct.FieldType.STRUCT));
        ArrayTable products = new ArrayTable(Struct.FieldType.STRUCT);
        MapStruct product = new MapStruct();
        product.putString("Kod", barcode);
        product.putInteger("Znaczenie", 1);
        product.putInteger("Parametr", 0);
        products.add(product);
        rule.putTable("Products", products);
        return rule;
    }

    @Test
    public void supportedRuleWithUnknownProductIsKeptIncomplete() {
        // The modules supply the database that buildRule searches for the barcode; nothing is
        // inserted, so the product is missing.
        AppStartTest.startModules();

        PointsRule built = RuleImporter.buildRule(rule(1, "5901234123457"), AppContext.getLogger(), false);

        assertNotNull(built);
        assertEquals("P77", built.getExternalId());
        assertTrue(built.getConditions().isEmpty());
        // The incomplete status is read from the rule's parent, not from the rule itself.
        assertEquals(Coupon.ImportStatus.InCompleted_WriteExternalId, built.getParent().getStatus());
    }

    @Test
    public void unsupportedRuleWithUnknownProductStopsTheImport() {
        AppStartTest.startModules();
        try {
            RuleImporter.buildRule(rule(2, "5901234123457"), AppContext.getLogger(), false);
            fail("a rule naming a product the database lacks must stop the import");
        } catch (Exception expected) {
            assertTrue(expected.toString(), String.valueOf(expected.getMessage()).contains("5901234123457"));
        }
    }

    @Test
    public void productRowsOfAType12RuleFromTheExchangeGetTheirMeaningNormalised() throws Exception {
        // The row uses the exchange's own field names, which the mapper translates: "Typ" 12 is
        // expected to come out as "Type" 2.
        MapStruct row = new MapStruct();
        row.putInteger("Typ", 12);
        row.putString("Nazwa", "Rabat na towar");
        row.putInteger("RegulaId", 55);
        row.putInteger("Aktywny", 1);
        row.putInteger("TypKarty", 0);
        row.putInteger("WersjaBazy_7_4_121", 1);
        for (String f : new String[] {"DataCzasOd", "DataCzasDo", "Zmiana"})
            row.putDate(f, null);
        row.putDecimal("Number1", null);
        row.putInteger("Int4", 0);
        row.putTable("RegulaParam", new ArrayTable(Struct.FieldType.STRUCT));
        MapStruct product = new MapStruct();
        product.putString("Kod", "5901234123457");
        // The input key is lower-case "znaczenie" with 0, and the mapped row is expected to hold
        // "Znaczenie" with 1.
        product.putInteger("znaczenie", 0);
        row.putTable("RegulaTowar", RecordUtils.createTable(product));

        // Pure mapping with no app start, so no database is involved.
        Struct mapped = RuleMapper.toRule(row);

        assertEquals(2, (int) mapped.getInteger("Type"));
        assertEquals(1, (int) ((Struct) mapped.getTable("products").getRow(0)).getInteger("Znaczenie"));
    }
}
