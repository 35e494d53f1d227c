package app.codes;

/**
 * Something known by a short code (a currency by "PLN", a document by its number).
 */
public interface CodeHolder {

    String getCode();
}
