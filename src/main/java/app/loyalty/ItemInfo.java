package app.loyalty;

import app.db.result.Identifier;

/**
 * Read-only view of one displayed item; the getters carry no side effects here.
 */
public interface ItemInfo {
    /**
     * Item title
     * @return title string
     */
    public String getTitle();

    /**
     * Item subtitle
     * @return string
     */
    public String getSubtitle();

    /**
     * Kind of icon displayed for item
     * @return Kind of icon
     */
    public IconKind getKind();

    /**
     * Icon identifier
     * @return Identifier
     */
    public Identifier getIcon();


    /**
     * Item detail
     * @return detail string
     */
    public String getValue();

    /**
     * Kind of icon shown for an item
     */
    public enum IconKind {
        /**
         * Chooses whether an item shows its icon identifier or a question-style icon.
         */
        ICON, QUESTION
    }
}
