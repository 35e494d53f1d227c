/*
 * Immutable value holding one field's text, alignment, row index and two flags, as created by
 * DisplayFactory.createField.
 */
package app.display;

class FieldImpl implements Field2 {
    private final String text;
    private final Alignment alignment;
    private final int index;
    private final boolean highlighted;
    private final boolean clearFirst;


    /**
     * DisplayFactory passes its groupId here as the row index and its fullRepaint flag as
     * clearFirst. A null text throws NullPointerException from new String.
     */
    FieldImpl(String text, Alignment alignment, int index, boolean highlighted, boolean clearFirst) {
        this.text = new String(text);
        this.alignment = alignment;
        this.index = index;
        this.highlighted = highlighted;
        this.clearFirst = clearFirst;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public Alignment getAlignment() {
        return alignment;
    }

    @Override
    public boolean isClearFirst() {
        return clearFirst;
    }

    @Override
    public boolean isHighlighted() {
        return highlighted;
    }
}
