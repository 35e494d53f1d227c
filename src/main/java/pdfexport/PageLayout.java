/*
 * Holds the rows of one PDF page, or of one column sub-page of it, and paints them onto a Canvas.
 * Paginator appends rows through addRow. A row whose section has children spreads those children
 * across this page and, when the width runs out, onto the sub-pages registered with addSubPage,
 * giving each of those a placeholder row. A row without children is shared by the page and all its
 * sub-pages. draw later walks the rows top to bottom, shifting the canvas for each cell and each
 * row, and drawElement paints each section's elements, converting template units to pixels through
 * the owning Paginator.
 */
package pdfexport;

import android.util.Size;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.print.template.AlignedElement;
import app.print.template.FormattedTextElement;
import app.print.template.PrintElement;
import app.print.template.PrintSection;
import app.print.template.SizedElement;
import app.print.template.TemplateContext;
import app.print.template.TextElement;

import java.util.LinkedList;

/**
 * Stores information to draw a single page of the document.
 * Handles alignment and truncation of text values.
 *
 */
final class PageLayout {

    final int pageNumber; // page number
    final Size size; // contextual page size
    /**
     * 0 for the main page and 1, 2, … for the sub-pages that carry overflowing columns;
     * drawElement and the ftPageNo suffix depend on it.
     */
    final int columnIndex; // column index
    final String copyName; // copy name
    /**
     * When true, grey outlines are drawn around the page and every section, and red frames are
     * drawn around text boxes.
     */
    private final boolean drawBorders; // draw borders
    /**
     * Rows in drawing order; a SectionRow object may also sit in the sub-pages' lists, because
     * addRow shares rows that have no children.
     */
    private final LinkedList<SectionRow> rows = new LinkedList<>(); // rows
    private final Paginator paginator; // owning paginator, converts units to pixels
    private final TemplateContext dataSource; // datasource
    /**
     * Filled only on the column-0 page by Paginator.createPage; sub-pages keep it empty, and
     * ftPageNo checks its size to decide on a letter suffix.
     */
    private final LinkedList<PageLayout> subPages = new LinkedList<>();
    private boolean shaded;

    PageLayout(Size size, Paginator paginator, TemplateContext dataSource, int pageNumber, int columnIndex,
               String copyName, boolean drawBorders) {
        this.size = size; // page size
        this.paginator = paginator;
        this.dataSource = dataSource;
        this.pageNumber = pageNumber;
        this.copyName = copyName;
        this.drawBorders = drawBorders;
        this.columnIndex = columnIndex;
    }

    /**
     * Append cell to the last row
     */
    private void addCell(PrintSection section, int index) {
       // Precondition: at least one row exists, otherwise get(-1) throws; addRow always adds its
       // row before any cell goes into it.
       rows.get(rows.size() - 1).cells.add(new CellEntry(section, index));
    }

    /**
     * Turns an anchor point into the element's top-left corner; anchors not listed, such as
     * left-top, leave the point as it is. Example: atRightBottom at (100, 50) with size 30×10
     * gives (70, 40).
     */
    private Point applyAlignment(Point position, Size elementSize, PrintElement.Anchor align){
        switch (align) {
            case atLeftBottom:
                position = new Point(position.x, position.y - elementSize.getHeight());
                break;

            case atRightBottom:
                position = new Point(position.x - elementSize.getWidth(), position.y - elementSize.getHeight());
                break;

            case atRightTop:
                position = new Point(position.x - elementSize.getWidth(), position.y);
                break;
            default:
                break;
        }
        return position;
    }
    private void drawBox(Canvas canvas, Paint paint, SizedElement element) {
        // Reads position from getStyle(), box size from getImage(), line width from getSize() and
        // colour from getValue(), each converted to pixels by the Paginator.
        Point position = paginator.toPixelPoint((Point) element.getStyle());
        Size imageSize = paginator.toSize((Point) element.getImage());
        int lineWidth = paginator.toPixels(element.getSize());

        position = applyAlignment(position, imageSize, element.getAnchor());
        int left = position.x;
        int top = position.y;
        int width = imageSize.getWidth();
        int height = imageSize.getHeight();

        // Draws nested one-pixel stroke rectangles, each moved one pixel inward and two pixels
        // smaller, so the border grows thicker toward the inside. The loop runs lineWidth + 1
        // times unless the box collapses first; for example, lineWidth 2 gives three rectangles.
        while (width > 0 && height > 0 && left <= position.x + lineWidth && top <= position.y + lineWidth) {
            if (width < 0)
                width = 0;
            if (height < 0)
                height = 0;
            paint.setColor((Integer) element.getValue());
            paint.setStyle(Paint.Style.STROKE);
            // The third and fourth arguments are the right and bottom coordinates Canvas expects.
            canvas.drawRect(left, top, left + width, top + height, paint);
            left ++;
            top ++;
            width -= 2;
            height -= 2;
        }
    }

    private void drawLine(Canvas canvas, Paint paint, TextElement element) {
        // The line runs from the point given by getStyle() to the point given by getFont(), with a
        // stroke width taken from getSize().
        Point start = paginator.toPixelPoint((Point) element.getStyle());
        Point end = paginator.toPixelPoint((Point) element.getFont());
        int width = paginator.toPixels(element.getSize());

        paint.setColor((Integer) element.getValue());
        paint.setStrokeWidth(width);
        canvas.drawLine(start.x, start.y, end.x, end.y, paint);
    }

    /**
     * column is the data column (the cell's repeat index) and index is the data row of the owning
     * row. The caller must already have moved the canvas origin to the cell's top-left corner.
     */
    private void drawElement(Canvas canvas, Paint paint, PrintSection section, int column, int index) {
        int cellWidth = section.getOrder();
        int rowHeight = section.getLevel();

        // A negative width means the section spans the whole page.
        if (cellWidth < 0)
            cellWidth = size.getWidth();
        else
            cellWidth = paginator.toPixels(cellWidth);
        // Visible table lines with an even data index (0, 2, 4, …) get a light grey background,
        // giving alternating stripes.
        if (section.getKind() == PrintSection.SectionKind.TableLine && section.isVisible() && (index + 2) % 2 == 0) {
            paint.setColor(0xFFCCCCCC);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, cellWidth, paginator.toPixels(rowHeight), paint);
            paint.setColor(0xFFFFFFFF);
            shaded = true;
        } else {
            shaded = false;
        }
        // Pushes the footer to the bottom of the page. draw has already moved down by the height
        // of every earlier row, which is getHeight() minus the footer height. Example: page 842,
        // rows above 600, footer 40, so getHeight() is 640; the shift of 842 − 640 = 202 puts the
        // top at 802 = 842 − 40.
        if (section.getKind() == PrintSection.SectionKind.PageFooter) {
            canvas.translate(0, size.getHeight() - this.getHeight());
            if (drawBorders) { // draw borders
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFFCCCCCC);
                canvas.drawRect(0, 0, cellWidth, paginator.toPixels(rowHeight), paint);
            }
        }
        if (drawBorders) { // draw borders
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFCCCCCC);
            canvas.drawRect(0, 0, cellWidth, paginator.toPixels(rowHeight), paint);
        }
        // On sub-pages only repeating sections get their elements drawn; background shading and
        // borders still apply to every section.
        if (this.columnIndex == 0 || section.isRepeating()) {
            for (PrintElement element : section.getElements()) {
                switch (element.getTemplate()) {
                    case ftBoxLine:
                        if (element instanceof SizedElement)
                            drawBox(canvas, paint, (SizedElement) element);
                        break;
                    case ftLine:
                        if (element instanceof TextElement)
                            drawLine(canvas, paint, (TextElement) element);
                        break;
                    case ftStaticText:
                        if (element instanceof FormattedTextElement)
                            drawText(canvas, paint, (AlignedElement) element, ((FormattedTextElement) element).getFormat());
                        break;
                    case ftCopyName:
                        if (element instanceof FormattedTextElement)
                            drawText(canvas, paint, (AlignedElement) element, copyName);
                        break;
                    case ftPageCount:
                        if (element instanceof FormattedTextElement)
                            drawText(canvas, paint, (AlignedElement) element, (new Integer(paginator.getLastPageIndex())).toString());
                        break;
                    case ftPageNo:
                        String partNo = "";
                        if (element instanceof FormattedTextElement) {
                            // Split pages get a letter suffix taken from the column: columns 0–25
                            // become A–Z, and later columns add a leading letter. Example: page 3,
                            // column 1 gives "3B"; column 27 gives columnInset 1 and pageInset 1,
                            // which makes "3AB".
                            if (subPages.size() != 0 || this.columnIndex != 0) {
                                int pageInset = this.columnIndex % 26;
                                int columnInset = this.columnIndex / 26;
                                if (columnInset == 0) {
                                    partNo = String.format("%d%c", pageNumber, (char)('A' + pageInset));
                                } else {
                                    partNo = String.format("%d%c%c", pageNumber, (char)('@' + columnInset), (char)('A' + pageInset));
                                }
                            } else {
                                partNo = String.valueOf(pageNumber);
                            }
                            drawText(canvas, paint, (AlignedElement) element, partNo);
                        }
                        break;
                    case ftDynamicText:
                        if (element instanceof AlignedElement) {
                            String dataSource_value;
                            // Table lines read the value for their own data row and column, table
                            // headers and footers read row 0, and any other section resolves the
                            // value by section name alone.
                            if (section.getKind() == PrintSection.SectionKind.TableLine)
                                dataSource_value = dataSource.formatValue(section.getName(), index, column, element.getText());
                            else if (section.getKind() == PrintSection.SectionKind.TableHeader || section.getKind() == PrintSection.SectionKind.TableFooter)
                                dataSource_value = dataSource.formatValue(section.getName(), 0, column, element.getText());
                            else
                                dataSource_value = dataSource.resolveValue(section.getName(), element.getText());
                            drawText(canvas, paint, (AlignedElement) element, dataSource_value);
                        }
                        break;
                }
            }
        }
    }


    /**
     * Fits value into a box that is the element's width wide and one digit high. The box is placed
     * by its anchor, the text is cut from the end until it fits, and it is then aligned inside the
     * box.
     */
    private void drawText(Canvas canvas, Paint paint, AlignedElement element, String value) {
        int maxWidth = paginator.toPixels(element.getWidth());
        Paint textPaint = new Paint();
        String fitted = value;

        // Text size and weight come from the ReportWriter returned by getColor().
        textPaint.setTextSize(((ReportWriter)element.getColor()).getSize());
        Rect text = new Rect();
        textPaint.getTextBounds(value, 0, value.length(), text);

        Rect full = new Rect();
        // The bounds of "1" give the line height used for the box and the baseline offset.
        textPaint.getTextBounds("1", 0, 1, full);
        Size boxSize = new Size(maxWidth, full.height());
        Point position = paginator.toPixelPoint((Point) element.getStyle());
        position = applyAlignment(position, boxSize, element.getAnchor());

        // cut characters from the end until the text fits the width
        do {
            if (text.width() <= maxWidth)
                break;
            fitted = fitted.substring(0, fitted.length() - 1);
        } while (textPaint.measureText(fitted) > maxWidth && fitted.length() > 0);
        int x, y;
        // Right alignment subtracts the fitted width from the box's right edge; any other
        // alignment centres the text. Example: box 100 wide and text 40 wide put the text 30 px in
        // from the left.
        switch (element.getAlignment()) {
            case Left:
                x = position.x;
                break;
            case Right:
                x = position.x + boxSize.getWidth() - (int) textPaint.measureText(fitted);
                break;
            default:
                x = position.x + (boxSize.getWidth() - (int) textPaint.measureText(fitted)) / 2;
        }
        Point textPosition = new Point(x, position.y);
        // canvas.drawText takes a baseline, so the digit height is added to the box top.
        y = textPosition.y + full.height();
        if (this.drawBorders) {
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setColor(0xffff0000);
            canvas.drawRect(position.x, position.y, boxSize.getWidth() - 1, boxSize.getHeight(), textPaint);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setColor(Color.argb(0, 0, 0, 0));
            canvas.drawRect(textPosition.x, textPosition.y, text.width() - 1, text.height(), textPaint);
            position = paginator.toPixelPoint((Point) element.getStyle());
            textPaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(position.x - 1, position.y - 1, position.x + 1, position.y + 1, textPaint);
            canvas.drawLine(position.x + 1, position.y - 1, position.x - 1, position.y + 1, textPaint);
            textPaint.setColor(0xffffffff);
        } else {
            textPaint.setColor(Color.argb(0, 0, 0, 0));
            textPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(position.x, position.y, boxSize.getWidth(), boxSize.getHeight(), textPaint);
            textPaint.setColor((Integer) element.getValue());
        }

        // Weight 2 selects bold; every other weight is drawn in a regular typeface.
        Typeface currentFont = ((ReportWriter)element.getColor()).getWeight() == 2 ?
                Typeface.create("", Typeface.BOLD) : Typeface.create("", Typeface.NORMAL);

        textPaint.setTypeface(currentFont);
        canvas.drawText(fitted, x, y, textPaint);
    }

    /**
     * With no rows there is no row to extend, so the answer is false. Otherwise
     * SectionRow.getHeight sums the getOrder values of the last row and its cells; that sum is
     * converted to pixels, the new width is added, and the total must stay strictly below the page
     * width.
     */
    private boolean hasRoomFor(int width) {
        if (rows.size() == 0) {
            return false;
        }
        SectionRow row = rows.get(rows.size() - 1);

        return paginator.toPixels(row.getHeight()) + width < size.getWidth();
    }

    /**
     * A section without children becomes one row that is shared with every sub-page, so full-width
     * rows appear on each column page. A section with children gets a row here, and its children
     * are then laid out as cells. Cells spill onto the next sub-page in order whenever the current
     * page has no room left.
     */
    void addRow(PrintSection section, int index, TemplateContext context) {
        int columnNumber = -1;
        SectionRow row = new SectionRow(section, index);
        rows.add(row);
        if (section.getChildren().length == 0) {
            for (PageLayout pageLayout : subPages) {
                pageLayout.rows.add(row);
            }
        }
        if (section.getChildren().length == 0)
            return;

        PrintSection flexField = null;
        PageLayout currentPage = this;
        // Each data column reported by measureWidth repeats the whole set of children; every
        // known, non-optional child becomes a cell tagged with repeatIndex, which drawElement uses
        // as its data column.
        for (int repeatIndex = 0; repeatIndex < context.measureWidth(section.getName()); repeatIndex++) {
            for (int columnIndex = 0; columnIndex < section.getChildren().length; columnIndex ++) {
                PrintSection child = section.getChildren()[columnIndex];
                // An optional child is not placed where it stands; it is remembered and repeated
                // as the first cell on each sub-page that receives overflow.
                if (child.isOptional()) {
                    flexField = child;
                } else if (context.isKnown(child.getName())) {
                    // columnNumber starts at -1, so the first overflow goes to subPages.get(0),
                    // which is column 1.
                    if (!currentPage.hasRoomFor((paginator.toPixels(child.getOrder())))) {
                        columnNumber ++;
                        currentPage = subPages.get(columnNumber);
                        // The placeholder has the parent's height, no width and no elements, so
                        // cells on the sub-page start at the left edge and the row keeps its
                        // vertical size.
                        currentPage.addRow(new AutoNullSection(row.section.getLevel()), index, context);
                        if (flexField != null) {
                            currentPage.addCell(flexField, 0);
                        }
                    }
                    currentPage.addCell(child, repeatIndex);
               }
            }
        }
    }

    void addSubPage(PageLayout pageLayout) {
        subPages.add(pageLayout);
    }

    /**
     * Draws all rows of the page, moving the canvas right for each cell and down for each row.
     * @param canvas Canvas to draw the page.
     * @param paint Paint object for drawing lines.
     */
    void draw(Canvas canvas, Paint paint) {
        // dx accumulates how far the canvas has moved right within the current row, so the row can
        // be undone before the move down.
        int dx;

        if (drawBorders) { // draw borders
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFCCCCCC);
            canvas.drawRect(0, 0, size.getWidth(), size.getHeight(), paint);
        }
        for (SectionRow row : rows) {
            dx = 0;
            drawElement(canvas, paint, row.section, 0, row.index);
            if (row.cells.size() > 0) {
                // Cells begin right after the parent section's own width.
                dx += paginator.toPixels(row.section.getOrder());
                canvas.translate(dx, 0);
                for (CellEntry child : row.cells) {
                    drawElement(canvas, paint, child.section, child.index, row.index);
                    dx += paginator.toPixels(child.section.getOrder());
                    canvas.translate(paginator.toPixels(child.section.getOrder()), 0);
                }
            }
            // Returns to the left edge and moves down by the row height. The canvas therefore ends
            // each row at its left edge, which drawElement's footer shift relies on.
            canvas.translate(-dx, paginator.toPixels(row.section.getLevel()));
        }
    }

    /**
     * Sums row heights in pixels, footer and placeholder rows included.
     */
    int getHeight() {
        int sum = 0;

        for (SectionRow row : rows) {
            sum += paginator.toPixels(row.section.getLevel());
        }
        return sum;
    }

    /**
     * Strict comparison: a row that would fill the page exactly is treated as not fitting.
     */
    boolean fitsHeight(int height) {
        return getHeight() + height < size.getHeight();
    }
    /**
     * Placeholder row for sub-pages. It has zero width, is invisible so it is never shaded, does
     * not repeat and has no elements; because it has no children, addRow adds it without laying
     * out any cells.
     */
    private class AutoNullSection implements PrintSection {
        private final String name;
        private final int height;
        private final PrintElement[] cells = new PrintElement[0];
        private final PrintSection[] children = new PrintSection[0];

        AutoNullSection(int height) {
            name = "autoNullSection";
            this.height = height;
        }

        @Override
        public SectionKind getKind() {
            return SectionKind.Basic;
        }

        @Override
        public int getOrder() {
            return 0;
        }

        @Override
        public boolean isRepeating() {
            return false;
        }

        @Override
        public int getLevel() {
            return height;
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public PrintSection[] getChildren() {
            return children;
        }

        @Override
        public PrintElement[] getElements() {
            return cells;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOptional() {
            return false;
        }
    }
}
