/*
 * Pairs a name with a ContextIdentifier. The constructor sets the name to "" and gives each buyer
 * its own new identifier, so getIdentifier on a fresh object is non-null and not shared.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.query;

import pl.com.galnolix.pcksef.shared.ksef.model.context.ContextIdentifier;

public class Buyer {

    private ContextIdentifier identifier;
    private String name;

    public Buyer() {
        setName("");
        setIdentifier(new ContextIdentifier());
    }

    public ContextIdentifier getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public void setIdentifier(ContextIdentifier identifier) {
        this.identifier = identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

}
