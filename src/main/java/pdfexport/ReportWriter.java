package pdfexport;

/**
 * A font of the report layout (fntName, fntStyle, fntSize): the PDF pages draw text with its size,
 * and bold when the style is 2.
 */
public class ReportWriter {

    private final String name;
    private final int weight;
    private final int size;

    public ReportWriter(String name, int weight, int size) {
        this.name = name;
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
