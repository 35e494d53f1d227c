/*
 * Parses a status line into code, subcode, message and detail from the '/'-separated pieces after
 * its first five characters. Each field falls back on its own, numbers to 0 and texts to empty, so
 * a short line still gives an object.
 */
package fiscal;

import fiscal.text.StringUtils;

/**
 * Status urządzenia
 */
public class StatusResponse {
    /**
     * Kod
     */
    public int code;
    /**
     * Kod uszczegóławiający
     */
    public int subCode;
    /**
     * Komunikat
     */
    public String message;
    /**
     * Komunikat uszczegóławiający
     */
    public String detail;

    /**
     * Parsuje linię statusu
     * @param status Ciąg statusu
     * @throws FiscalException Błąd przetwarzania
     */
    StatusResponse(String status) throws FiscalException {
        try {
            // A line under five characters fails here and is rewrapped by the outer catch.
            String[] tab = StringUtils.split(status.substring(5), "/");

            try { code = Integer.parseInt(tab[0]); } catch (Exception ignored) { code = 0; }
            try { subCode = Integer.parseInt(tab[1]); } catch (Exception ignored) { subCode = 0; }
            try { message = tab[2]; } catch (Exception ignored) { message = new String(); }
            try { detail = tab[3]; } catch (Exception ignored) { detail = new String(); }
        } catch (Exception ex) {
            throw new FiscalException("Błąd przetwarzania danych", ex);
        }
    }
}
