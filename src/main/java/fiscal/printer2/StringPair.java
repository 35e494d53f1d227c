/*
 * Immutable pair of strings: the constructor's key is returned by getFirst and its value by
 * getSecond.
 */
package fiscal.printer2;

public class StringPair implements FiscalPrinter.StringPair {

  private final String first;

  private final String second;

  public StringPair(String key, String value) {
    first = key;
    second = value;
  }

  @Override
  public String getFirst() {
    return first;
  }

  @Override
  public String getSecond() {
    return second;
  }
}
