/*
 * A plain ItemInfo built from five constructor values, with no setters.
 */
package app.session2;

import app.db.result.Identifier;
import app.loyalty.ItemInfo;

class Record implements ItemInfo {

    private Identifier owner;
    private String name;
    private IconKind kind;
    private String label, description;

    public Record(Identifier owner, String name, IconKind kind, String label, String description) {
        this.owner = owner;
        this.name = name;
        this.kind = kind;
        this.label = label;
        this.description = description;
    }

    /**
     * The getters map crosswise: label is returned as the title, name as the subtitle, owner as
     * the icon and description as the value.
     */
    @Override
    public String getTitle() {
        return label;
    }

    @Override
    public String getSubtitle() {
        return name;
    }

    @Override
    public IconKind getKind() {
        return kind;
    }

    @Override
    public Identifier getIcon() {
        return owner;
    }

    @Override
    public String getValue() {
        return description;
    }

}
