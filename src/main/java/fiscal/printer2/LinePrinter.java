package fiscal.printer2;

public interface LinePrinter {
    void printText(String str);

    void printStyled(String str, boolean styled);

    boolean canPrint(String str);
}
