/*
 * Checks that CodeDefinitionList, built from a message with one definition of four ordered parts,
 * splits a 13-digit barcode into its product code and price. It also checks that nothing is
 * decoded when the leading constant or the length does not match. The helpers build the message in
 * the shape the list's constructor reads: a DefinicjaKodu table of definitions, each carrying a
 * skladnikdefinicjikodu table of parts.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

/**
 * Code definitions as the store server sends them: a barcode with a constant part, the product
 * code and the price in grosze is split into the product code and the price.
 */
public class CodeDefinitionListTest {

    /**
     * One part row: the ordinal fixes where the part sits in the barcode, the length gives its
     * digit count, and the text is empty for every part here except the constant.
     */
    private static MapStruct part(int ordinal, int kind, int length, String text) {
        MapStruct row = new MapStruct();
        row.putInteger("kolejnosc", ordinal);
        row.putInteger("rodzaj", kind);
        row.putInteger("dlugosc", length);
        row.putString("tekst", text);
        return row;
    }

    private static CodeDefinitionList definitions() throws Exception {
        ArrayTable parts = new ArrayTable(Struct.FieldType.STRUCT);
        // The four lengths add up to 2+5+5+1 = 13 digits, which is the length of the barcode the
        // first test decodes.
        parts.add(part(0, 2, 2, "28"));   // constant "28"
        parts.add(part(1, 0, 5, ""));     // product code
        parts.add(part(2, 3, 5, ""));     // price in grosze
        parts.add(part(3, 1, 1, ""));     // check digit, ignored

        MapStruct definition = new MapStruct();
        definition.putString("nazwa", "Cena w kodzie");
        definition.putInteger("aktywny", 1);
        definition.putInteger("typ", 0);
        definition.putDate("dataod", null);
        definition.putDate("datado", null);
        // The dkid of 5 is what findByName("5") finds and what getExternalId returns in the first
        // test.
        definition.putDecimal("dkid", new BigDecimal(5));
        definition.putDecimal("centrdkid", null);
        definition.putDate("zmiana", new Date());
        definition.putTable("skladnikdefinicjikodu", parts);

        ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);
        table.add(definition);
        MapStruct message = new MapStruct();
        message.putTable("DefinicjaKodu", table);
        return new CodeDefinitionList(message);
    }

    @Test
    public void barcodeIsSplitIntoProductCodeAndPrice() throws Exception {
        CodeDefinitionList list = definitions();

        // 2800123012507 reads as 28 | 00123 | 01250 | 7: the product code keeps its leading zeros,
        // and 1250 grosze becomes 12.50.
        CodeDefinitionList.BarcodeValue value = list.findNamedValue("2800123012507");

        assertEquals("00123", value.getName());
        // compareTo ignores scale, so 12.5 and 12.50 both pass.
        assertEquals(0, value.getValue().toBigDecimal().compareTo(new BigDecimal("12.50")));
        assertEquals("5", list.findByName("5").getExternalId());
    }

    @Test
    public void otherConstantOrLengthIsNotDecoded() throws Exception {
        CodeDefinitionList list = definitions();

        // 29 differs from the constant 28, and the 12-digit code is one digit short of the 13 the
        // parts need.
        assertNull(list.findNamedValue("2900123012507"));
        assertNull(list.findNamedValue("280012301250"));
    }
}
