package app.receipt3;

/**
 * One row of a subtotals table (SubtotalsDialog): a label and its value. A row whose label takes
 * the whole width (labelPercent 100) shows the label alone.
 */
public class ParamEntry {

    private final String label;
    private final String value;
    /** Text colour, -1 = the dialog's default colour. */
    private final int color;
    /** Share of the row width taken by the label, in percent. */
    private final int labelPercent;
    /** 1 = bold text, 0 = normal. */
    private final int style;

    public ParamEntry(String label, String value) {
        this(label, value, -1, 50, 0);
    }

    public ParamEntry(String label, String value, int color, int labelPercent, int style) {
        this.label = label;
        this.value = value;
        this.color = color;
        this.labelPercent = labelPercent;
        this.style = style;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }

    public int getLabelPercent() {
        return labelPercent;
    }

    public int getStyle() {
        return style;
    }
}
