package fiscal;

/**
 * Interfejs obsługi drukarki fiskalnej.
 */
public interface FiscalPrinter {
    /**
     * Zwraca tryb połączenia z urządzeniem
     *
     * @return Tryb połączenia
     */
    FiscalPrinter.ConnectionMode getDriver();

    /**
     * Opróżnia bufor połączenia w sekcji krytycznej
     */
    void commit() throws FiscalException;

    /**
     * Zwraca informacje o pamięci fiskalnej
     *
     * @return Odpowiedź urządzenia
     * @throws FiscalException Błąd komunikacji
     */
    DeviceStatus getInfoFiscalMemory2() throws FiscalException;

    /**
     * Zamyka połączenie z urządzeniem
     */
    void closeConnection();

    /**
     * Zwraca dane fiskalne za wybrany okres
     *
     * @param periodReqPeriodpe Wybrany okres rozliczeniowy
     * @return Tablica danych
     * @throws FiscalException Błąd komunikacji
     */
    FiscalRecordFactory.FiscalRecord[] getFiscalMemoryDataByType(FiscalRecordFactory.FiscalPeriod periodReqPeriodpe) throws FiscalException;

    /**
     * Anuluj trwającą operację
     *
     * @throws FiscalException Błąd
     */
    void cancelOperation2() throws FiscalException;

    /**
     * Zwraca dane z pamięci fiskalnej dla zakresu numerów raportów
     *
     * @param initialBonuse Numer początkowy
     * @param initialReport Numer końcowy
     * @return Tablica danych
     * @throws FiscalException Błąd komunikacji
     */
    FiscalRecordFactory.FiscalRecord[] getFiscalMemoryDataByNumber(int initialBonuse, int initialReport) throws FiscalException;

    /**
     * Zwraca dane za wybrany zakres dat
     *
     * @param initialDate Data początkowa (yyMMdd)
     * @param endDate     Data końcowa (yyMMdd)
     * @return Tablica danych
     * @throws FiscalException Błąd komunikacji
     */
    FiscalRecordFactory.FiscalRecord[] getFiscalMemoryDataByDate(String initialDate, String endDate) throws FiscalException;

    /**
     * Tryb połączenia z urządzeniem
     */
    enum ConnectionMode {
        /**
         * SPOOF matches the null link used when no port is given.
         */
        SPOOF,
        BASIC,
        ONLINE
    }

}
