package crypto.des;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES encryption of the short secrets the app stores (operator passwords, tokens, server
 * passwords). The key is made from the key texts given (for a password: a fixed key text and the
 * login name). Text is encrypted as its UTF-8 bytes, filled up with zero bytes to whole 8-byte
 * blocks; the result is written in hexadecimal. Decrypting gives the text back with those zero
 * characters still at its end (StringUtils.normalizeDecrypted removes them).
 */
public final class DesFacade {

    private DesFacade() {
    }

    /** Decrypts hex, encrypted with the key made of keyText and keyText2. */
    public static String transform(boolean hex, String keyText, String keyText2, String text) throws CryptException {
        return run(Cipher.DECRYPT_MODE, keyText + keyText2, text, hex);
    }

    /** Encrypts text (decrypt false) or decrypts it (decrypt true) with the key of keyText and keyText2. */
    public static String transformToString(boolean hex, String keyText, String keyText2, String text, boolean decrypt)
            throws CryptException {
        return run(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, keyText + keyText2, text, hex);
    }

    public static String encryptString(String text, String keyText) throws CryptException {
        return run(Cipher.ENCRYPT_MODE, keyText, text, true);
    }

    /** The text encryptString gave, without the zero characters it was filled up with. */
    public static String decryptString(String text, String keyText) throws CryptException {
        String plain = run(Cipher.DECRYPT_MODE, keyText, text, true);
        int end = plain.length();
        while (end > 0 && plain.charAt(end - 1) == '\0') end--;
        return plain.substring(0, end);
    }

    private static String run(int mode, String keyText, String text, boolean hex) throws CryptException {
        if (text == null) {
            throw new CryptException("Brak tekstu do przetworzenia");
        }
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(keyText.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] plain = text.getBytes(StandardCharsets.UTF_8);
                byte[] block = new byte[(plain.length + 7) / 8 * 8];
                System.arraycopy(plain, 0, block, 0, plain.length);
                byte[] encrypted = cipher.doFinal(block);
                return hex ? toHex(encrypted) : new String(encrypted, StandardCharsets.ISO_8859_1);
            }
            byte[] encrypted = hex ? fromHex(text) : text.getBytes(StandardCharsets.ISO_8859_1);
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (CryptException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptException("Błąd szyfrowania: " + e.getMessage(), e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    private static byte[] fromHex(String hex) throws CryptException {
        if (hex.length() % 16 != 0) {
            throw new CryptException("Niepoprawny zaszyfrowany tekst");
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new CryptException("Niepoprawny zaszyfrowany tekst");
            }
            result[i] = (byte) (hi * 16 + lo);
        }
        return result;
    }
}
