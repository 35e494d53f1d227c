package fiscal;

/**
 * Warstwa komunikacji z urządzeniem
 */
interface FiscalConnection {
    /**
     * Nawiązuje połączenie z urządzeniem
     *
     * @throws FiscalException Próba nieudana
     */
    void open() throws FiscalException;

    /**
     * Resetuje stan urządzenia
     *
     * @throws FiscalException Błąd komunikacji
     */
    void reset() throws FiscalException;

    /**
     * Wysyła rozkaz do urządzenia
     *
     * @param packet Pakiet do wysłania
     */
    void sendCommand(String packet);

    /**
     * Zamyka połączenie z drukarką
     */
    void closeConnection();

    /**
     * Opróżnia bufor połączenia
     */
    void flush();

    /**
     * Odczytuje linię odpowiedzi urządzenia
     */
    String readLine() throws FiscalException;

    /**
     * Zwraca odpowiedź urządzenia
     */
    String readResponse();
}
