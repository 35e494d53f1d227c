package gateway;

/**
 * Nagłówek HTTP dołączany do żądania
 */
public class Header {

  final String name;

  final String value;

  public Header(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
