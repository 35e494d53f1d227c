package raltedex;

/**
 * Answer of the licence server to a request for the serial parameters: the entries it sent
 * (name, value), or the reason it gave none.
 */
public class KsmResult
{
  private final String[][] entries;
  private final String error;

  public KsmResult(String[][] entries, String error) {
    this.entries = entries;
    this.error = error;
  }

  public boolean isSuccess() {
    return entries != null;
  }

  public String[][] getEntries() {
    return entries;
  }

  public String getError() {
    return error;
  }
}
