/*
 * One layout row: a section with its data row index, plus the cells placed to its right.
 */
package pdfexport;

import app.print.template.PrintSection;

import java.util.LinkedList;

final class SectionRow {
    final LinkedList<CellEntry> cells = new LinkedList<>();
    final PrintSection section;
    final int index;
    SectionRow(PrintSection section, int index) {
        this.index = index;
        this.section = section;
    }

    /**
     * Sums getOrder widths in template units; a negative section width, meaning full page, adds
     * nothing.
     */
    int getHeight() {
        int sum = 0;

        if (section.getOrder() >= 0) {
            sum = section.getOrder();
        }
        for (CellEntry child : cells) {
            sum += child.section.getOrder();
        }
        return sum;
    }
}
