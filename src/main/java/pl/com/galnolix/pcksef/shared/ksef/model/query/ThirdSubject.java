/*
 * Pairs a ContextIdentifier with a name and a role. The constructor sets the name and role to ""
 * and allocates a new identifier for each instance. A fresh object therefore has no null fields
 * and shares no identifier with another.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.query;

import pl.com.galnolix.pcksef.shared.ksef.model.context.ContextIdentifier;

public class ThirdSubject {
    private ContextIdentifier identifier;
    private String name;
    private String role;

    public ThirdSubject() {
        setIdentifier(new ContextIdentifier());
        setName("");
        setRole("");
    }

    public ContextIdentifier getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public void setIdentifier(ContextIdentifier identifier) {
        this.identifier = identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRole(String role) {
        this.role = role;
    }

}
