/*
 * Holds a hash as three strings: algorithm, encoding and value. None is set by the constructor,
 * and toString prints them in that order as labelled lines.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.send;

public class HashSHA {
    private String algorithm;
    private String encoding;
    private String value;

    public HashSHA() {

    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getValue() {
        return value;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("Algorithm: ");
        // A null field prints as its label with nothing after it, since appending null to a
        // StringBuilder would write the word null. With only the algorithm set, the other two
        // lines read Encoding: and Value: with blank text.
        if (getAlgorithm() != null) {
            result.append(getAlgorithm());
        }
        result.append("\n");

        result.append("Encoding: ");
        if (getEncoding() != null) {
            result.append(getEncoding());
        }
        result.append("\n");

        result.append("Value: ");
        if (getValue() != null) {
            result.append(getValue());
        }

        result.append("\n");

        return result.toString();
    }

}
