/*
 * Robolectric tests that parse report layouts from raw resources and check what the parser builds.
 * Two helpers flatten a template into "Kind:name" strings for its sections, and a section into the
 * text of its dynamic fields. The tests compare these lists with the expected section order and
 * field names. They also check that a section's position matches its kind, and that a file of
 * another format is refused with its resource id in the message.
 */
package report.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.print.template.PrintElement;
import app.print.template.PrintElement.ElementType;
import app.print.template.PrintSection;
import app.print.template.PrintSection.SectionKind;
import app.print.template.PrintTemplate;
import app.print.template.TemplateException;
import pl.com.galnolix.android.andropos.R;

/**
 * The report layouts in res/raw as ReportParser reads them for the report screens' PDFs: their
 * sections (named after the data source's ds_* names) and the uf_* fields the sections print.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportParserTest {

    /**
     * Joining kind and name lets one list comparison check both, and the section order too.
     */
    private static List<String> sections(PrintTemplate t) {
        List<String> names = new ArrayList<>();
        for (PrintSection s : t.getSections())
            names.add(s.getKind() + ":" + s.getName());
        return names;
    }

    /**
     * Keeps only ftDynamicText elements, in their order in the section, so fixed labels don't
     * enter the comparison.
     */
    private static List<String> dynamicFields(PrintSection s) {
        List<String> names = new ArrayList<>();
        for (PrintElement e : s.getElements())
            if (e.getTemplate() == ElementType.ftDynamicText)
                names.add(e.getText());
        return names;
    }

    @Test
    public void receiptsReportHasTheReceiptListSections() throws TemplateException {
        PrintTemplate t = new ReportParser().parse(R.raw.receipts_report);

        // The layout's width must be 550, with exactly one font name.
        assertEquals(550, t.getWidth());
        assertEquals(1, t.getFontNames().length);
        assertEquals(List.of("Basic:ds_ShopName", "Basic:ds_ControlsTable", "TableHeader:ds_ReceiptTableHeader",
                "TableLine:ds_ReceiptTable", "TableFooter:ds_SummaryTable", "PageFooter:ds_PageFooter"), sections(t));

        // Index 3 is the TableLine section for ds_ReceiptTable in the list just checked. Index 4
        // is its TableFooter and index 1 is ds_ControlsTable.
        PrintSection rows = t.getSections()[3];
        assertEquals(24, rows.getLevel());
        assertEquals(List.of("uf_ReceiptId", "uf_ReceiptDocNr", "uf_ReceiptData", "uf_ReceiptHour",
                "uf_ReceiptQuantity", "uf_ReceiptTotalVal", "uf_ReceiptFiscalized"), dynamicFields(rows));
        assertEquals(List.of("uf_ReceiptsQuantity", "uf_SumValue"), dynamicFields(t.getSections()[4]));
        // Here only membership is checked, so other fields in that section don't break the test.
        assertTrue(dynamicFields(t.getSections()[1]).contains("uf_CashierName"));
    }

    /**
     * The paginator repeats the last table header it met after each page break, also one whose
     * data source prints no rows: each of the sale report's two tables must follow its own header.
     */
    @Test
    public void saleReportTablesFollowTheirOwnHeaders() throws TemplateException {
        PrintTemplate t = new ReportParser().parse(R.raw.sale_report);
        List<String> names = sections(t);

        // Adding one to the header's position must give the line's position, so each table line
        // directly follows its own header.
        assertEquals(names.indexOf("TableHeader:ds_SaleTableHeader") + 1, names.indexOf("TableLine:ds_SaleTable"));
        assertEquals(names.indexOf("TableHeader:ds_SaleTableHeaderExtended") + 1, names.indexOf("TableLine:ds_SaleTableExtended"));
        // The names list is built from getSections in order, so a position found in names indexes
        // the same section in the array.
        assertTrue(dynamicFields(t.getSections()[names.indexOf("TableLine:ds_SaleTableExtended")]).contains("uf_SaleStockAmount"));
        assertEquals(SectionKind.TableFooter, t.getSections()[names.indexOf("TableFooter:ds_SummaryTable")].getKind());
    }

    @Test
    public void aFileWithoutFormatElementIsRefused() {
        // Parsing a text printer format must throw TemplateException; fail is reached only if
        // parse returns.
        try {
            new ReportParser().parse(R.raw.text_printer_test_32);
            fail("parsed a text printer format as a report layout");
        } catch (TemplateException e) {
            // The message must carry the resource id in decimal, as String.valueOf writes it.
            assertTrue(e.getMessage().contains(String.valueOf(R.raw.text_printer_test_32)));
        }
    }
}
