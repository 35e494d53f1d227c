package app.client.lookup;

/**
 * One PKD (Polish classification of activities) entry of a company found by a lookup: the code
 * and its name.
 */
public class PkdCode {

    private final String code;
    private final String name;

    public PkdCode(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
