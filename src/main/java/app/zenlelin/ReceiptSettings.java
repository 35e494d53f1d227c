/*
 * Defines the receipt printing options: width, description level, enabled flag, copies, paper
 * cutting and fiscal mode.
 */
package app.zenlelin;

public interface ReceiptSettings {

    enum DescriptionLevel {
        NONE,
        DESCRIPTION_1,
        DESCRIPTION_2,
        DESCRIPTION_3,
        DESCRIPTION_4,
        DESCRIPTION_5
    }

    int getPrintWidth();

    DescriptionLevel getDescriptionType();

    boolean isEnabled();

    int getCopies();

    boolean isCutPaper();

    boolean isFiscal();
}
