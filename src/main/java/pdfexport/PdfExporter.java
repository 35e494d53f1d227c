/*
 * Renders a print template to a PDF and writes the same file into every configured output
 * directory. print checks the API level, picks a page size capped at 550 wide, and lets Paginator
 * lay out all pages. It then draws each page and sub-page on its own PdfDocument page inside a
 * small margin. The file name comes from the document number, falling back to the report name, and
 * sanitizeFileName replaces slashes and spaces.
 */
package pdfexport;

import android.util.Size;
import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import app.print.template.PrintTemplate;
import app.print.template.TemplateContext;
import app.print.template.TemplateException;
import app.print.template.TemplatePrinter;
import app.resources.ResourceIds2;
import app.ui.AppContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * Exporter for PDF document. Manages creating directories and files. Emit PDF document to all passed paths
 */
@TargetApi(19)
public class PdfExporter implements TemplatePrinter {

    /**
     * API 19 is where android.graphics.pdf.PdfDocument is available, which print depends on.
     */
    private static int minApiLevel = 19;
    private final String[] outputDirs;

    /**
     * @param outputDirs Output directories
     */
    public PdfExporter(String[] outputDirs) {
        this.outputDirs = outputDirs;
    }

    /**
     * Replaces slashes and spaces with underscores
     * @param name From source
     * @return To output
     */
    public static String sanitizeFileName(String name) {
        // Slashes and spaces become underscores, so "FV 1/2024" becomes "FV_1_2024"; every branch
        // returns this replaced name.
        String newName = name.replaceAll("/", "_").replace(" ", "_");
        if (newName.equals(AppContext.resources().getString(ResourceIds2.reservedFileName)))
            return newName;
        else if (newName.equals(AppContext.resources().getString(ResourceIds2.alternateReservedFileName)))
            return newName;
        else
            return newName;
    }

    /**
     * Exports document to set destinations as file with extension '.pdf'.
     * @param document Document to be printed.
     * @param context Context to resolve report data.
     * @param copies Copy count of this document to be printed.
     * @param showGrid Show grid flag.
     * @param autoFit Autofit flag.
     * @throws TemplateException when something went wrong
     */
    @Override
    public void print(PrintTemplate document,
                      TemplateContext context,
                      int copies,
                      boolean showGrid,
                      boolean autoFit) throws TemplateException {
        // Fails before any layout work when the device is below the required API level.
        if (!AppContext.resources().isApiAtLeast(minApiLevel)) {
            throw new TemplateException(AppContext.context().getString(ResourceIds2.requiredApiLevelMessage) + " " + minApiLevel);

        }
        Size size;
        // The width is capped at 550 while the height is fixed at 842; with autoFit, Paginator
        // scales wider templates down to this width.
        if (document.getWidth() > 550) {
             size = new Size(550, 842);
        } else {
             size = new Size(document.getWidth(),  842);
        }
        OutputStream outputStream = null;

        Paginator paginator;
        try {
            // Any layout failure is logged and rethrown as a TemplateException, so nothing below
            // runs without a paginator.
            paginator = new Paginator(document, context, size, copies, showGrid, autoFit);
        } catch (Exception e) {
            String message = AppContext.resources().getString(ResourceIds2.pageLayoutFailed);
            AppContext.logger().log(Level.WARNING, message, e);
            paginator = null;
            throw new TemplateException(message, e);
        }
        final PdfDocument pdfDocument = new PdfDocument();
        // If layout failed, a TemplateException was already thrown above, so paginator is set here.
        final int count = paginator.getPageCount();

        // Every layout, sub-pages included, becomes its own PDF page, in the order Paginator
        // created them.
        for (int index = 0; index < count; index ++) {
            PageLayout currentPage;
            try {
                currentPage = paginator.getPage(index);
            } catch (NoSuchFieldException ex) {
                throw new TemplateException(ex.getMessage(), ex);
            }
            Paint paint = new Paint();
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(size.getWidth(), size.getHeight(), index).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            int margin;

            // The margin is 10 at the full 550 width and 5 for narrower pages. The canvas is
            // shrunk so the whole page fits inside the margins; for example, at 550×842 with
            // margin 10, scaleX is 530/550 ≈ 0.964 and scaleY is 822/842 ≈ 0.976.
            if (size.getWidth() != 550){
                margin = 5;
            } else {
                margin = 10;
            }
            float scaleX = (size.getWidth() - (2 * margin)) / (float) size.getWidth();
            float scaleY = (size.getHeight() - (2 * margin)) / (float) size.getHeight();

            canvas.translate(margin, margin);
            canvas.scale(scaleX, scaleY);
            currentPage.draw(canvas, paint);
            pdfDocument.finishPage(page);
        }
        String exportName = sanitizeFileName(context.resolveValue("ds_General", "uf_DocNumber"));
        // When the document number starts with "%", the report name is used for the file instead.
        if (exportName.startsWith("%")) {
            exportName = sanitizeFileName(context.resolveValue("ds_General", "uf_ReportName"));
        }
        // The same PdfDocument is written to each directory, and a failed write stops the
        // remaining directories with a TemplateException. The result of mkdirs is not checked; a
        // directory that cannot be created shows up as an IOException when the file is opened.
        for (String path : outputDirs) {
            File dir = new File(path);

            dir.mkdirs();
            File pdfFile = new File(dir, exportName + ".pdf");
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(pdfFile));
                pdfDocument.writeTo(outputStream);
            } catch (IOException e) {
                throw new TemplateException(e.getMessage(), e);
            } finally {
                // A close failure is only logged, so the export still counts as written.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        AppContext.logger().log(Level.WARNING, ex.getMessage());
                    }
                }
            }
        }
    }

}
