/*
 * Lays out a print template into PageLayout pages and their column sub-pages, and supplies the
 * scale that converts template units to pixels. The constructor fixes the scale first, because
 * computeColumnCount and every later toPixels call use it. It then finds the repeating header and
 * the footer, and for each copy and each entry of getFontNames() it appends sections row by row
 * through appendLine. appendLine closes a full page with the footer and opens a new one with the
 * header and the current table header. The flat pages list, with each main page followed by its
 * sub-pages, is what PdfExporter turns into PDF pages.
 */
package pdfexport;

import android.util.Size;
import android.graphics.Point;

import app.print.template.PrintSection;
import app.print.template.PrintTemplate;
import app.print.template.TemplateContext;
import decimal.Amounts;
import decimal.Decimal;

import java.util.LinkedList;

/**
 * Class that holds all pages for report. Lays out the template into pages and column sub-pages
 * and optionally scales it to the width of the page.
 */
public final class Paginator {
    /**
     * With autoFit this is page width / template width, rounded half-up to four decimals; for
     * example, 550 / 600 gives 0.9167. Without autoFit it is 1.
     */
    private final Decimal scale;
    private final boolean showGrid;
    private final int columnCount;
    private final LinkedList<PageLayout> pages = new LinkedList<>();
    private int lastPageIndex = 0;
    /**
     * Holds the NotFirstPageHeader section; drawHeader adds it only to pages created by
     * appendLine, never to the first page of a run.
     */
    private PrintSection firstPageHeader = null;
    private PrintSection pageFooter = null;

    /**
     * Calculate scale contextually to page size of the document.
     * Pre-calculate column count and lay out all pages.
     * @param document Document to be printed.
     * @param context Context to resolve report data.
     * @param size Page size.
     * @param copies Copy count of this document to be printed.
     * @param showGrid Show grid flag.
     * @param autoFit Autofit flag.
     */
    public Paginator(PrintTemplate document, TemplateContext context, Size size, int copies, boolean showGrid, boolean autoFit) {
        Decimal requiredSize = Amounts.fromInt(size.getWidth());
        Decimal baseSize = Amounts.fromInt(document.getWidth());

        // Must be assigned before computeColumnCount, which converts widths with toPixels.
        scale = autoFit ? requiredSize.divideHalfUp(baseSize, 4) : Amounts.ONE;
        this.showGrid = showGrid;
        // Every page created later gets this many layouts, one main page plus columnCount − 1
        // sub-pages, whether or not a particular page overflows.
        columnCount = computeColumnCount(document, context, size);
        // find page header and page footer sections
        for (PrintSection section : document.getSections()) {

            if (section.getKind() == PrintSection.SectionKind.NotFirstPageHeader) {
                firstPageHeader = section;
            } else if (section.getKind() == PrintSection.SectionKind.PageFooter) {
                pageFooter = section;
            }
        }
        // Each copy and each entry of getFontNames() runs a full layout starting at page 1; the
        // entry becomes the copyName printed by ftCopyName.
        for (int copyNo = 0; copyNo < copies; copyNo++)
            for (int fontNo = 0; fontNo < document.getFontNames().length; fontNo++) {
                PageLayout paginator = createPage(size, context, 1, document.getFontNames()[fontNo], showGrid, columnCount);
                // draw every section
                for (PrintSection section : document.getSections()) {
                    int repetitions;

                    // Header and footer sections are added only by drawHeader and drawFooter.
                    if (section.getKind() == PrintSection.SectionKind.NotFirstPageHeader || section.getKind() == PrintSection.SectionKind.PageFooter) {
                        continue;
                    }
                    // tableHeader is set while a table is open and cleared at its footer, so page
                    // breaks inside the table repeat the header. The field's initializer runs
                    // before this constructor body even though it is declared further down.
                    if (section.getKind() == PrintSection.SectionKind.TableHeader) {
                        tableHeader = section;
                    }
                    if (section.getKind() == PrintSection.SectionKind.TableFooter) {
                        tableHeader = null;
                    }
                    // Table lines repeat once per data row; any other section appears once if its
                    // data source has rows and is skipped if it has none.
                    if (section.getKind() == PrintSection.SectionKind.TableLine) {
                        repetitions = context.measureHeight(section.getName());
                    } else {
                        repetitions = context.measureHeight(section.getName()) == 0 ? 0 : 1;

                    }
                    for (int index = 0; index < repetitions; index++) {
                        paginator = appendLine(paginator, section, index, context);

                    }
                }
                // Closes the last page of the run with the footer.
                drawFooter(paginator, context);
                // The last page number of the final run is what ftPageCount prints on every page.
                lastPageIndex = paginator.pageNumber;
            }
    }
    // append next line, create new page when needed
    private PageLayout appendLine(PageLayout paginator, PrintSection section, int index,
                                  TemplateContext context) {
        // The footer height is reserved on every page, so a section is placed only if it still
        // leaves room for the footer.
        int footerSize = pageFooter == null ? 0 : toPixels(pageFooter.getLevel());

        if (!paginator.fitsHeight(toPixels(section.getLevel()) + footerSize)) {
            // generate footer
            drawFooter(paginator, context);
            paginator = createPage(paginator.size, context, paginator.pageNumber + 1, paginator.copyName, showGrid, columnCount);
            drawHeader(paginator, context);
            drawTableHeader(paginator, context);
            // If the section does not fit even on a fresh page after the headers, it is not added
            // and the new page is returned as it is.
            if (!paginator.fitsHeight(toPixels(section.getLevel()))) {
                return paginator;
            }
        }
        paginator.addRow(section, index, context);
        return paginator;
    }

    /**
     * Estimates the largest number of column pages any section needs, using the same packing rule
     * as PageLayout.addRow: each row starts with the section's own width and takes on known,
     * non-optional children until the next one would reach the page width. Example: page 550,
     * section 100, three children of 200: 300 and 500 fit, 700 does not, so 2 columns are needed.
     */
    private int computeColumnCount(PrintTemplate document, TemplateContext context, Size size) {
        int requiredColumns = 1;
        PrintSection flexField;
        for (PrintSection section : document.getSections()) {
            int sectionWidth;

            if (toPixels(section.getOrder()) < 0) {
                sectionWidth = size.getWidth();
            } else {
                sectionWidth = toPixels(section.getOrder());
            }
            int columnsRequired = 1;

            flexField = null;
            if (section.getChildren().length > 0) {
                int repeatings = context.measureWidth(section.getName());
                for (int repeatIndex = 0; repeatIndex < repeatings; repeatIndex++) {
                    for (PrintSection child : section.getChildren()) {
                        if (child.isOptional()) {
                            flexField =child;
                        } else {
                            if (context.isKnown(child.getName())) {
                                if (toPixels(child.getOrder()) + sectionWidth < size.getWidth())
                                    sectionWidth += toPixels(child.getOrder());
                                else {
                                    columnsRequired ++;
                                    // A new column starts with the remembered optional child's
                                    // width, because addRow repeats that child on each overflow
                                    // page.
                                    sectionWidth = (flexField == null ? 0 : toPixels(flexField.getOrder())) + toPixels(child.getOrder());
                                }
                            }
                        }
                    }
                }
            }
            if (columnsRequired > requiredColumns)
                requiredColumns = columnsRequired;
        }
        return requiredColumns;
    }
    // create empty pages for column count
    private PageLayout createPage(Size size, TemplateContext context, int pageNo, String copyName, boolean showGrid, int columnCount) {
        // The main page and its sub-pages all go into pages in order, so index-based access yields
        // the main page followed by its columns.
        PageLayout paginator = new PageLayout(size, this, context, pageNo, 0, copyName, showGrid);

        pages.add(paginator);
        for (int col = 0; col < columnCount - 1; col ++) {
            PageLayout subPage = new PageLayout(size, this, context, pageNo, col+1, copyName, showGrid);

            paginator.addSubPage(subPage);
            pages.add(subPage);
        }
        return paginator;
    }

    // draw footer
    private void drawFooter(PageLayout current, TemplateContext context) {
        if (pageFooter != null) {
            current.addRow(pageFooter, 0, context);
        }
    }

    // draw header
    private void drawHeader(PageLayout current, TemplateContext context) {
        if (firstPageHeader != null) {
            current.addRow(firstPageHeader, 0, context);
        }
    }

    private PrintSection tableHeader = null;
    // draw table header
    private void drawTableHeader(PageLayout current, TemplateContext context) {
        if (tableHeader != null) {
            current.addRow(tableHeader, 0, context);
        }
    }

    /**
     * Template units times scale, converted with intValue; for example, 100 at a scale of 0.9167
     * is about 91.67 before that conversion.
     */
    int toPixels(int millimeters) {
        return Amounts.fromInt(millimeters).multiply(scale).intValue();
    }

    Point toPixelPoint(Point point) {
        return new Point(toPixels(point.x), toPixels(point.y));
    }

    Size toSize(Point point) {
        return new Size(toPixels(point.x), toPixels(point.y));
    }

    /**
     * pageNumber is a zero-based index into the flat list of pages and sub-pages, not the printed
     * page number.
     */
    PageLayout getPage(int pageNumber) throws NoSuchFieldException {
        if (getPageCount() <= pageNumber) {
            throw new NoSuchFieldException("Brak strony o podanym numerze");
        }
        return pages.get(pageNumber);
    }

    int getPageCount() {
        return pages.size();
    }

    int getLastPageIndex() {
        return lastPageIndex;
    }
}
