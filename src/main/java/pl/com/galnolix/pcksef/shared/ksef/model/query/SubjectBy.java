/*
 * Pairs an IssuedByIdentifier with an IssuedByName. Neither is created here, so both getters
 * return null until set, and each returns the stored reference.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.query;

public class SubjectBy {
    private IssuedByIdentifier issuedByIdentifier;
    private IssuedByName issuedByName;

    public IssuedByIdentifier getIssuedByIdentifier() {
        return issuedByIdentifier;
    }

    public IssuedByName getIssuedByName() {
        return issuedByName;
    }

    public void setIssuedByIdentifier(IssuedByIdentifier issuedByIdentifier) {
        this.issuedByIdentifier = issuedByIdentifier;
    }

    public void setIssuedByName(IssuedByName issuedByName) {
        this.issuedByName = issuedByName;
    }

}
