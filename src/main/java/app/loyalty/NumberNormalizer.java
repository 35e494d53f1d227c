package app.loyalty;

import java.math.BigInteger;

/**
 * Klasa pomocnicza do normalizacji numerów.
 */
public class NumberNormalizer {
    
    /**
     * Normalizuje numer poprzez przetworzenie go jako liczby dziesiętnej
     * (BigInteger) i ponowne zapisanie. Jeśli tekst nie jest liczbą,
     * zwraca oryginalny tekst.
     * 
     * @param input numer do normalizacji
     * @return znormalizowany numer
     */
    public static String normalizeNumber(String input){
        // Drops leading zeros and a plus sign, e.g. "00123" gives "123" and "+7" gives "7"; text
        // with spaces or letters is returned unchanged.
        try{
            BigInteger normalized = new BigInteger(input);
            input = normalized.toString();
        }
        catch (NumberFormatException ex){
            // nie liczba - zwracany bez zmian
        }
        return input;
    }
}
