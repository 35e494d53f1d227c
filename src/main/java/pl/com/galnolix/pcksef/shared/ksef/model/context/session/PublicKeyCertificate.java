/*
 * Holds a certificate string, its validity bounds as text and a list of usage entries. The bounds
 * are turned into a Date through Utils.DataString2Date and into epoch milliseconds through getTime
 * on that Date, recomputed on every call. The constructor starts every string empty and the usage
 * list as a new empty list.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.context.session;

import java.util.ArrayList;
import java.util.Date;

import pl.com.galnolix.pcksef.shared.Utils;

public class PublicKeyCertificate {

    /**
     * Certificate
     *
     * 
     */
    private String certificate;

    /**
     * Usage
     *
     *
     */
    private ArrayList usage;

    /**
     * ValidFrom
     */
    private String validFrom;

    /**
     * ValidTo
     */
    private String validTo;

    public PublicKeyCertificate() {
        setCertificate(""); // Default Certificate Value
        setValidFrom(""); // Default ValidFrom Value
        setValidTo(""); // Default ValidTo Value
        setUsage(new ArrayList<String>()); // Default Usage Value
    }

    public String getCertificate() {
        return certificate;
    }

    /**
     * Returns the live list, so entries added through it are stored in this certificate object.
     */
    public ArrayList getUsage() {
        return usage;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public Date getValidFromAsDate() {
        return Utils.DataString2Date(getValidFrom());
    }

    public long getValidFromAsLong() {
        return getValidFromAsDate().getTime();
    }

    public String getValidTo() {
        return validTo;
    }

    public Date getValidToAsDate() {
        return Utils.DataString2Date(getValidTo());
    }

    public long getValidToAsLong() {
        return getValidToAsDate().getTime();
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    /**
     * Stores the given reference, and because the type is raw, a list of any element type is
     * accepted.
     */
    public void setUsage(ArrayList usage) {
        this.usage = usage;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }
}
