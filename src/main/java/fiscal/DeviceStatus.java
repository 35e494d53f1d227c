package fiscal;

import fiscal.text.StringUtils;

/**
 * Informacje o pamięci fiskalnej (odpowiedź na rozkaz "1$i")
 */
public class DeviceStatus {
    /**
     * Numer unikatowy urządzenia
     */
    public final String index;
    /**
     * Stan fiskalizacji
     */
    public final int fiscalizationState;
    /**
     * Liczba rekordów w pamięci chronionej
     */
    public final int recordCount;
    /**
     * Numer ostatniego rekordu
     */
    public final int lastRecordNumber;

    /**
     * Przetwarza odpowiedź urządzenia: nagłówek 5 znaków, potem pola rozdzielone "/":
     * numer unikatowy, stan fiskalizacji, liczba rekordów, numer ostatniego rekordu
     * @param response Odpowiedź urządzenia
     * @throws FiscalException Błąd przetwarzania
     */
    DeviceStatus(String response) throws FiscalException {
        try {
            String[] tab = StringUtils.split(response.substring(5), "/");

            index = tab[0];
            fiscalizationState = Integer.parseInt(tab[1]);
            recordCount = Integer.parseInt(tab[2]);
            lastRecordNumber = Integer.parseInt(tab[3]);
        } catch (Exception ex) {
            throw new FiscalException("Błąd przetwarzania danych", ex);
        }
    }
}
