package pos.display;

import app.display.DisplayException;
import decimal.Decimal;

/**
 * Interfejs wyświetlacza klienckiego.
 *
 */
public interface PosDisplay {

    /**
     *  True dla wyświetlacza-dummy
     * @return 'true' dla wyświetlacza-dummy
     */
    boolean isDummy();
    /**
     * Tekstowe wyświetlenie wartości podsumowania
     * @param sum wartość sumy
     * @param disc wartość uzyskanego rabatu
     * @param total wartość do zapłaty
     * @throws DisplayException Błąd przesyłu dnaych na dysplay
     */
    void showTotals(Decimal sum, Decimal disc, Decimal total) throws DisplayException;
    /**
     * Tekstowe wyświetlenie informacji o pozycji
     * @param name nazwa towaru
     * @param price cena
     * @param gross wartość
     * @param quantity ilość
     * @param discount rabat
     * @param notfix  towar nieokreściłowy ('true')
     * @param label numer PLU/PTU
     * @param txt numer PLU/PTU
     *
     * @throws DisplayException Błąd przesyłu dnaych na dysplay
     */
    void showLine(String name, Decimal price, Decimal gross, Decimal quantity, Decimal discount, boolean notfix, String label, String txt)
            throws DisplayException ;
    /**
     * Tekstowe wyświetlenie informacji pomocniczej
     * @param price wyświetlana wartość
     * @throws DisplayException Błąd przesyłu dnaych na dysplay
     */
    void showPrice(Decimal price)  throws DisplayException ;
    /** Zwalnianie zasotów*/
    void dispose() ;
    /**
     * Pulic RESET
     * @throws DisplayException Błąd przesyłu dnaych na dysplay
     */
    void  reset() throws DisplayException;
}
