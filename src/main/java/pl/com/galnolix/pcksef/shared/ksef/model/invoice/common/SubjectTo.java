/*
 * Groups an IssuedToIdentifier and an IssuedToName, both null after the empty constructor, and
 * prints each under its own label line.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.common;

public class SubjectTo {
    private IssuedToIdentifier issuedToIdentifier;
    private IssuedToName issuedToName;


    public SubjectTo() {
    }

    public IssuedToIdentifier getIssuedToIdentifier() {
        return issuedToIdentifier;
    }

    public IssuedToName getIssuedToName() {
        return issuedToName;
    }

    public void setIssuedToIdentifier(IssuedToIdentifier issuedToIdentifier) {
        this.issuedToIdentifier = issuedToIdentifier;
    }

    public void setIssuedToName(IssuedToName issuedToName) {
        this.issuedToName = issuedToName;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("IssuedToIdentifier: ");
        result.append("\n");
        // Each part is appended through its own toString and skipped when null. An empty SubjectTo
        // therefore prints two labels, each followed by two newlines.
        if (getIssuedToIdentifier() != null) {
            result.append(getIssuedToIdentifier());
        }
        result.append("\n");

        result.append("IssuedToName: ");
        result.append("\n");
        if (getIssuedToName() != null) {
            result.append(getIssuedToName());
        }
        result.append("\n");

        return result.toString();
    }

}
