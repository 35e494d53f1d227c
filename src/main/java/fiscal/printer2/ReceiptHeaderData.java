/*
 * A mutable holder for header text that answers the ReceiptItemInfo getters from numbered lines.
 * line1 backs getId, line2 getSurname, line3 getPosition, line4 getTitle, line5 getStreet and
 * line6 getCity, while name backs getName.
 */
package fiscal.printer2;

public class ReceiptHeaderData implements ReceiptItemInfo {

    /**
     * Every field starts as an empty string, so the getters return null only if a setter was
     * passed null.
     */
    private String name = "";
    private String line1 = "";
    private String line2 = "";
    private String line3 = "";
    private String line4 = "";
    private String line5 = "";
    private String line6 = "";
    private String line7 = "";

    @Override
    public String getId() {
        return line1;
    }

    @Override
    public String getCity() {
        return line6;
    }

    @Override
    public String getSurname() {
        return line2;
    }

    public void setLine5(String line5) {
        this.line5 = line5;
    }

    @Override
    public String getTitle() {
        return line4;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setLine7(String line7) {
        this.line7 = line7;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getStreet() {
        return line5;
    }

    @Override
    public String getPosition() {
        return line3;
    }

    public void setLine4(String line4) {
        this.line4 = line4;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLine6(String line6) {
        this.line6 = line6;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

}
