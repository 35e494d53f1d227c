/*
 * Holds fixed receipt settings. The fiscal flag, print width and copy count come from the
 * constructor, while the description level is always NONE and printing and paper cutting are
 * always on.
 */
package app.zenlelin;

class PrintOptions implements ReceiptSettings {

    private final int printWidth;
    private final int copies;
    private final boolean fiscal;

    /**
     * The arguments are stored as given, with no range checks.
     */
    PrintOptions(boolean fiscal, int printWidth, int copies) {
        this.fiscal = fiscal;
        this.printWidth = printWidth;
        this.copies = copies;
    }

    @Override
    public int getPrintWidth() {
        return printWidth;
    }

    @Override
    public DescriptionLevel getDescriptionType() {
        return DescriptionLevel.NONE;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getCopies() {
        return copies;
    }

    @Override
    public boolean isCutPaper() {
        return true;
    }

    @Override
    public boolean isFiscal() {
        return fiscal;
    }
}
