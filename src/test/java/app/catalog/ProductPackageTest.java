package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.Test;

/**
 * Packaging links of a product as the import brings them ("TowOpak" rows): a deposit (DRS) link
 * is always sold one package per item, without a prompt, whatever the row says; other links keep
 * their options. The list splits them by kind for the sale and the product form.
 */
public class ProductPackageTest {

    private static MapStruct link(int opakId, int kind, int multiply, int question, String ratio) {
        MapStruct row = new MapStruct();
        row.putInteger("TowId", 100);
        row.putInteger("OpakId", opakId);
        row.putInteger("Kolejnosc", opakId);
        row.putInteger("Znaczenie", kind);
        row.putInteger("Opcja1", multiply);
        row.putInteger("Opcja2", question);
        row.putInteger("Opcja3", 0);
        row.putDecimal("Przelicznik", new BigDecimal(ratio));
        row.putDecimal("MinIlosc", BigDecimal.ZERO);
        row.putDecimal("MaxIlosc", new BigDecimal("10"));
        return row;
    }

    private static ProductList links() throws Exception {
        ArrayList<Struct> rows = new ArrayList<>();
        rows.add(link(7, 0, 0, 2, "6"));
        rows.add(link(8, 1, 0, 2, "6"));
        return new ProductList(RecordUtils.wrapList(rows));
    }

    @Test
    public void depositLinkIsOnePackagePerItemWithoutPrompt() throws Exception {
        ProductList drs = links().filterByKind(ProductPackage.PackageLinkType.pltDRS);

        assertEquals(1, drs.size());
        ProductPackage link = drs.get(0);
        assertEquals(8, link.getOpakId());
        assertSame(ProductPackage.QuantityMultiplier.mmQuantityMultiplied, link.getMultiplyMode());
        assertSame(ProductPackage.QuantityPrompt.qmNoQuestion, link.getQuestionMode());
        assertEquals(0, link.getRatio().toBigDecimal().compareTo(BigDecimal.ONE));
    }

    @Test
    public void otherLinkKeepsItsStoredOptions() throws Exception {
        ProductList sup = links().filterByKind(ProductPackage.PackageLinkType.pltSUP);

        assertEquals(1, sup.size());
        ProductPackage link = sup.get(0);
        assertEquals(7, link.getOpakId());
        assertSame(ProductPackage.QuantityMultiplier.mmFixedQuantity, link.getMultiplyMode());
        assertSame(ProductPackage.QuantityPrompt.qmAfterModifyOrAdd, link.getQuestionMode());
        assertEquals(0, link.getRatio().toBigDecimal().compareTo(new BigDecimal("6")));
    }
}
