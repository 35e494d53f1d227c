/*
 * Groups an IssuedToIdentifier, an IssuedToName and a subjectOtherType string for one other
 * subject. All three start null because there is no constructor.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.query;

import pl.com.galnolix.pcksef.shared.ksef.model.invoice.common.IssuedToIdentifier;
import pl.com.galnolix.pcksef.shared.ksef.model.invoice.common.IssuedToName;

public class SubjectsOther {
    private IssuedToIdentifier issuedToIdentifier;
    private IssuedToName issuedToName;
    /**
     * Free text with no allowed values checked here; whatever the setter receives is returned
     * unchanged.
     */
    private String subjectOtherType;

    public IssuedToIdentifier getIssuedToIdentifier() {
        return issuedToIdentifier;
    }

    public IssuedToName getIssuedToName() {
        return issuedToName;
    }

    public String getSubjectOtherType() {
        return subjectOtherType;
    }

    public void setIssuedToIdentifier(IssuedToIdentifier issuedToIdentifier) {
        this.issuedToIdentifier = issuedToIdentifier;
    }

    public void setIssuedToName(IssuedToName issuedToName) {
        this.issuedToName = issuedToName;
    }

    public void setSubjectOtherType(String subjectOtherType) {
        this.subjectOtherType = subjectOtherType;
    }
}
