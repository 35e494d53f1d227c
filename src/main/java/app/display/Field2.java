/*
 * Describes one piece of text to place on a display row, with its alignment and two flags.
 */
package app.display;

public interface Field2 {
    public enum Alignment { LEFT, CENTER, RIGHT }

    String getText();
    int    getIndex();
    Alignment getAlignment();
    boolean  isClearFirst();
    boolean  isHighlighted();

}
