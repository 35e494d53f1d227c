package datasync;

/**
 * Właściwości wymiany danych (czasy synchronizacji, stany) trzymane pod nazwą; ExchangePropertyStore
 * zapisuje je w bazie.
 */
public interface ImportListener {

    String getProperty(String property) throws ExchangeException;

    void setProperty(String property, String value) throws ExchangeException;
}
