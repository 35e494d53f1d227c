/*
 * Encrypts a JSON callback with a fixed key and token, then checks that
 * ElbeVikUtils.decryptResponse with the same pair returns text that ElbeVikResponse parses into a
 * result code, an accepted flag and a customer slip. The second test decrypts with another key and
 * expects an ElbeVikException.
 */
package garbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fiscal.printer2.PrintLine;

/**
 * The SoftPOS payment app's callback: data encrypted with the service key (AES/CBC, the payment
 * session token as IV), decrypted by ElbeVikUtils and read as the result with its card slips.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ElbeVikCallbackTest {
    /**
     * KEY and TOKEN are both 16 characters, so as ISO-8859-1 bytes they give a 128-bit AES key and
     * the 16-byte IV that CBC needs.
     */
    private static final String KEY = "0123456789abcdef";
    private static final String TOKEN = "fedcba9876543210";

    private static String encrypt(String json) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.ISO_8859_1), "AES"),
                new IvParameterSpec(TOKEN.getBytes(StandardCharsets.ISO_8859_1)));
        // PKCS5 padding lets the JSON be of any length; the ciphertext goes out as Base64 text,
        // the same form decryptResponse takes.
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void acceptedCallbackIsDecryptedAndPrintsTheAmount() throws Exception {
        String json = "{\"ResultCode\":3,\"Transaction\":{\"Accepted\":true,\"Amount\":\"25.00\","
                + "\"CurrencyCode\":\"985\",\"AuthorizationCode\":\"A1B2C3\"}}";
        ElbeVikResponse response = new ElbeVikResponse(ElbeVikUtils.decryptResponse(encrypt(json), KEY, TOKEN));
        assertEquals(3, response.getResultCode());
        assertTrue(response.isAccepted());
        // The slip is laid out at 32 columns; the loop looks for a line that starts with "Kwota:",
        // ends with the amount and currency, and is padded to the full width.
        PrintLine[] slip = response.getCustomerLines(32);
        boolean amountLine = false;
        for (PrintLine line : slip) {
            // With |=, one matching line keeps the flag true through the lines after it.
            amountLine |= line.getText().startsWith("Kwota:") && line.getText().endsWith("25.00 PLN")
                    && line.getText().length() == 32;
        }
        assertTrue(amountLine);
    }

    @Test
    public void callbackUnderAnotherKeyIsRefused() throws Exception {
        try {
            // The same ciphertext and token under a different key must fail, and the failure must
            // surface as ElbeVikException with its Polish message prefix rather than as a raw
            // cipher exception.
            ElbeVikUtils.decryptResponse(encrypt("{\"ResultCode\":3}"), "ffffffffffffffff", TOKEN);
            fail();
        } catch (ElbeVikException e) {
            assertTrue(e.getMessage().startsWith("Błąd deszyfrowania odpowiedzi"));
        }
    }
}
