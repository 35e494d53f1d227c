/*
 * Holds the two texts of one TextPairAdapter row, each a string resource id or a literal; a
 * nonzero id takes precedence.
 */
package app.fileselect;

/**
 * Pozycja z tekstem
 */
public class TextItem {

    final String text1;
    final String text2;
    final int text1Res;
    final int text2Res;

    public TextItem(int textResId1, int textResId2) {
        this.text1Res = textResId1;
        this.text2Res = textResId2;

        this.text1 = "";
        this.text2 = "";
    }

    public TextItem(String text1, String text2) {
        this.text1Res = 0;
        this.text2Res = 0;

        this.text1 = text1;
        this.text2 = text2;
    }
}
