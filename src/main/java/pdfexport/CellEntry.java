/*
 * Pairs a child section with the data column index it is drawn for, forming one cell of a
 * SectionRow.
 */
package pdfexport;

import app.print.template.PrintSection;

import java.util.LinkedList;

final class CellEntry {
    final PrintSection section;
    final LinkedList<CellEntry> children; // child sections
    final int index; // index of data source

    CellEntry(PrintSection section, int index) {
        this.children = new LinkedList<>();
        this.index = index;
        this.section = section;
    }
}
