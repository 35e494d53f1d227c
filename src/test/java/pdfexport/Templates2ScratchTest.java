package pdfexport;

import static org.junit.Assert.assertTrue;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Size;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import app.print.template.PrintTemplate;
import app.print.template.TemplateContext;
import report.layout.ReportParser;
import pl.com.galnolix.android.andropos.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Templates2ScratchTest {
    @Test
    public void allRender() throws Exception {
        int[] ids = { R.raw.receipts_report, R.raw.invoices_report, R.raw.sale_report, R.raw.packages_report,
            R.raw.fiscal_receipt, R.raw.fiscal_receipt_advance, R.raw.invoice, R.raw.invoice_correction };
        String[] names = {"receipts","invoices","sale","packages","fiscal","advance","invoice","correction"};
        TemplateContext ctx = new TemplateContext() {
            public boolean isKnown(String f) { return true; }
            public String formatValue(String s, int r, int c, String f) { return f + r; }
            public int measureWidth(String t) { return 1; }
            public int measureHeight(String t) { return 3; }
            public String resolveValue(String s, String f) { return f; }
        };
        for (int i = 0; i < ids.length; i++) {
            PrintTemplate t = new ReportParser().parse(ids[i]);
            Size size = t.getWidth() > 550 ? new Size(550, 842) : new Size(t.getWidth(), 842);
            Paginator p = new Paginator(t, ctx, size, 1, false, true);
            System.out.println("PAGES " + names[i] + " " + p.getPageCount());
            Bitmap b = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(0xffffffff);
            p.getPage(0).draw(c, new Paint());
            try (FileOutputStream o = new FileOutputStream("/tmp/templates2/" + names[i] + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        }
    }
}
