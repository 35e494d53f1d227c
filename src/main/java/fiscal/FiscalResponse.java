/*
 * Parses a device reply header: after the first five characters, the '/'-separated pieces give
 * sequence number, record count, a CR-split title and subtitle, and a status code; any failure
 * becomes FiscalException.
 */
package fiscal;

import fiscal.text.StringUtils;

/**
 * Generyczny nagłówek odpowiedzi urządzenia
 */
public class FiscalResponse {
    /**
     * Numer sekwencyjny odpowiedzi
     */
    public final int sequenceNumber;
    /**
     * Liczba rekordów
     */
    public final int recordCount;
    /**
     * Nagłówek
     */
    public final String title;
    /**
     * Stopka
     */
    public final String subtitle;
    /**
     * Kod statusu
     */
    public final String code;
    /**
     * Dane dodatkowe
     */
    public final String extra;

    /**
     * Przetwarza odpowiedź urządzenia
     * @param response Odpowiedź urządzenia
     * @throws FiscalException Błąd przetwarzania
     */
    FiscalResponse(String response) throws FiscalException {
        try {
            String[] tab = StringUtils.split(response.substring(5), "/");

            sequenceNumber = Integer.parseInt(tab[0]);
            recordCount = Integer.parseInt(tab[1]);
            // Missing CR parts of piece 2 give an empty title or subtitle.
            title = StringUtils.split(tab[2], "\r").length > 0 ? StringUtils.split(tab[2], "\r")[0] : "";
            subtitle = StringUtils.split(tab[2], "\r").length > 1 ? StringUtils.split(tab[2], "\r")[1] : "";
            code = tab[3];

            String payload = "";
            if (StringUtils.split(tab[2], "\r").length > 0) {
                // Dane po czwartym separatorze, bez 4 końcowych znaków
                int found = 0;
                // extra is cut from the whole reply, so slashes among the first five characters
                // count too: in ABCDE1/2/T/C/xyzWXYZ the fourth slash precedes xyzWXYZ, and
                // dropping four trailing characters leaves xyz; an invalid range leaves extra
                // empty.
                for (int i = 0; i < response.length(); i++) {
                    if (response.charAt(i) == '/') {
                        found++;
                    }
                    if (found == 4) {
                        try {
                            payload = response.substring(i + 1, response.length() - 4);
                        } catch (Exception ignored) {
                        }
                        break;
                    }
                }
            }
            extra = payload;
        } catch (Exception ex) {
            throw new FiscalException("Błąd przetwarzania danych", ex);
        }
    }
}
