package pdfexport;

/**
 * A font of the report layout (fntName, fntStyle, fntSize): the PDF pages draw text with its size,
 * and bold when the style is 2; the name is not used.
 */
public class ReportWriter {

    private final int weight;
    private final int size;

    public ReportWriter(String name, int weight, int size) {
        this.weight = weight;
        this.size = size;
    }

    public int getWeight() {
        return weight;
    }

    public int getSize() {
        return size;
    }
}
