/*
 * Holds a name, nip and role as strings. The constructor starts all three at "", so reads on a
 * fresh object return non-null values until a setter stores null.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.query;

public class AuthorizedSubject {
    private String name;
    private String nip;
    private String role;

    public AuthorizedSubject() {
        setNip("");
        setName("");
        setRole("");
    }

    public String getName() {
        return name;
    }

    public String getNip() {
        return nip;
    }

    public String getRole() {
        return role;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    public void setRole(String role) {
        this.role = role;
    }


}
