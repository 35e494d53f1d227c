/*
 * Holds a full name, a type string and a trade name typed as Object, so the trade name can be any
 * value and callers must check its type before use. All three start null.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.query;

public class IssuedByName {
    private String fullName;
    private Object tradeName;
    private String type;

    public String getFullName() {
        return fullName;
    }

    public Object getTradeName() {
        return tradeName;
    }

    public String getType() {
        return type;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setTradeName(Object tradeName) {
        this.tradeName = tradeName;
    }

    public void setType(String type) {
        this.type = type;
    }

}
