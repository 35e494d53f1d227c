package garbelio;

import android.os.Build;

import java.util.Base64;
import java.util.Currency;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.tlv.CardPaymentMessages;
import app.tlv.CardPaymentUi;
import fiscal.text.StringUtils;

public class ElbeVikUtils {
    /**
     * Decrypts a Base64 AES/CBC/PKCS5 payload; key and IV strings are turned into bytes by
     * StringUtils.toBytes, so their byte lengths must suit AES key and 16-byte IV sizes. Any
     * failure is rethrown as ElbeVikException.
     */
    protected static String decryptResponse(String encodedData, String key, String iv) throws ElbeVikException {
        try {
            byte[] bIv = StringUtils.toBytes(iv);
            byte[] bData;
            // java.util.Base64 exists on Android only from API 26, so older devices fall back to
            // android.util.Base64.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bData = Base64.getDecoder().decode(encodedData);
            } else {
                bData = android.util.Base64.decode(encodedData, android.util.Base64.DEFAULT);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(StringUtils.toBytes(key), "AES/CBC/PKCS5PADDING"), new IvParameterSpec(bIv));
            byte[] dData = cipher.doFinal(bData);
            // Decoded with the platform default charset.
            return new String(dData);
        } catch (Exception e) {
            throw new ElbeVikException("Błąd deszyfrowania odpowiedzi: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Zwraca kod 3-literowy waluty z kodu numerycznego
     */
    protected static String currencyCodeOf(String numeric) {
        // Non-numeric input maps to -1 and yields an empty string, as does a code no currency
        // matches.
        int num = StringUtils.toInt(numeric, -1);
        if (num == -1) {
            return "";
        }
        for (Currency c : Currency.getAvailableCurrencies()) {
            // Currency.getNumericCode is available only from API 24; below it the loop finds
            // nothing and the result is always "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (c.getNumericCode() == num) {
                    return c.getCurrencyCode();
                }
            }
        }
        return "";
    }

    /**
     * Zamaskowuje hasło
     */
    protected static String maskPassword(String str) {
        // Replaces the value after "Password":" with XXXXXX so the string can be logged; the
        // offset 12 is the length of that marker.
        if (str.contains("\"Password\":\"")) {
            try {
                String head = str.substring(0, str.indexOf("\"Password\":\"") + 12);
                String tail = str.substring(str.indexOf("\"Password\":\"") + 12);
                // If no closing quote follows, substring throws and the input is returned
                // unmasked.
                str = head + "XXXXXX" + tail.substring(tail.indexOf("\""));
            } catch (Exception ignored) {
            }
        }
        return str;
    }

    /**
     * Składa pole z zawartością lewą i prawą wyrównaną do prawej krawędzi.
     *
     * @param left  Zawartość lewa
     * @param right Zawartość prawa
     * @param col   Szerokość w znakach
     * @return Pole
     */
    protected static String padField(String left, String right, int col) {
        // Right part is cut to col first, so col - right.length() is never negative; for col 10
        // and right "12.50" the left part fills 5 chars.
        right = StringUtils.truncate(right, col);
        return StringUtils.pad(left, col - right.length(), col - right.length(), ' ') + right;
    }

    /**
     * Pyta o numer systemowy transakcji w celu wykonania zwrotu
     *
     * @param output Wyjście komunikatów
     * @return Numer systemowy paragonu
     * @throws Exception Odrzucenie transakcji i jej powód
     */
    protected static int askTransactionNumber(CardPaymentUi output) throws Exception {
        // Asks for a number input; a null result means the current UI cannot show dialogs.
        CardPaymentUi.DialogButton rSlot = output.createPaymentOperation(CardPaymentUi.DialogType.OkCancel,
                CardPaymentMessages.getInstance().getText("TCardPaymentTools.Platnosc_karta"), "Podaj numer transakcji (numer systemowy paragonu) dla której wykonywany zwrot",
                null, CardPaymentUi.InputType.Num, 0, 0, CardPaymentUi.OperatorRole.CUSTOMER, null);
        if (rSlot == null) {
            throw new Exception("Brak wsparcia pytań dla uruchomionego interfejsu");
        }
        if (rSlot.getResult() != CardPaymentUi.ButtonResult.Ok && rSlot.getResult() != CardPaymentUi.ButtonResult.Yes) {
            throw new Exception("Nie podano numeru transakcji");
        }
        if (rSlot.getLabel() == null || rSlot.getLabel().length() == 0) {
            throw new Exception("Nie podano numeru transakcji");
        }

        // Only Ok or Yes with a non-empty label reaches here; a non-numeric label maps to -1 and
        // is rejected, so -1 itself cannot be entered as a number.
        int tranNo = StringUtils.toInt(rSlot.getLabel(), -1);

        if (tranNo == -1) {
            throw new Exception("Niewłaściwy numer");
        }
        return tranNo;
    }
}
