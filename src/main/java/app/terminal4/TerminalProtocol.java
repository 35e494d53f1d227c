/*
 * Static helpers for a payment terminal link that answer terminal requests, handle session keys,
 * check replies and keep print files. Display, question, menu and input requests are shown through
 * CardPaymentUi, and the user's choice goes back in a FrobDataK0 that echoes the request token. A
 * 16-byte AES key from generateAesKey is wrapped with the terminal's RSA public key for the auth
 * reply. The same key can be stored with saveAesKey and reloaded with readAesKey, and
 * encryptMessage and decryptMessage use it. File helpers join outputPath to file names by plain
 * string concatenation, so outputPath must end with a path separator.
 */
package app.terminal4;

import app.terminal3.TerminalException;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.tlv.CardPaymentUi;
import crypto.des.CryptException;
import crypto.des.DesFacade;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import frob.data.DisplayInputPacket;
import frob.data.DeviceModuleInfoPacket;
import frob.data.FrobDataK0;
import frob.data.FrobDataK1;
import frob.data.FrobDataSB;
import frob.data.InputFieldPacket;
import frob.data.ItemListPacket;
import frob.data.MenuPacket;
import frob.data.OutcomePacket;
import frob.data.PaymentResponseData;
import frob.data.QuestionAnswerPacket;
import frob.data.ResultPacket;
import frob.data.TerminalPacket;
import frob.data.WorkingKeyPacket;

/**
 * Every member is static and no field is kept, so calls share state only through the files under
 * outputPath.
 */
public class TerminalProtocol {

    /**
     * The folder is created first so listFiles has a directory to scan. Both the undated and the
     * dated print names start with frob_print, so both are matched. Any error, such as listFiles
     * returning null, is swallowed and the names gathered so far are returned, possibly none.
     */
    public static List<String> listPrintFiles(String outputPath) {
        List<String> fileList = new ArrayList<String>();
        try {
            File f = new File(outputPath);
            f.mkdirs();
            File [] files = f.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File f, String name) {
                    if (name.startsWith("frob_print")) {
                        return true;
                    }
                    return false;
                }
            });
            for (File fn : files) {
                fileList.add(fn.getName());
            }
        } catch (Exception e) {

        }
        return fileList;
    }

    /**
     * Builds an RSA key from the module's hex modulus and exponent, derives a check value from the
     * AES key and RSA-wraps the AES key, encoding both results with StringUtils.encodeBytes. If
     * any step throws, the stack trace is printed and the packet is still returned with both
     * fields empty.
     */
    public static TerminalPacket buildAuthReply(DeviceModuleInfoPacket module, byte [] aesKey) {
        String encryptedWorkingKey = new String();
        String keyCheckValue = new String();
        try {
            Key pkey = buildRsaPublicKey(module.getModule(), module.getExponent());
            byte [] cc = deriveKeyPart(aesKey);
            byte [] rnd = rsaEncrypt(pkey, aesKey);
            encryptedWorkingKey = StringUtils.encodeBytes(rnd);
            keyCheckValue = StringUtils.encodeBytes(cc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        WorkingKeyPacket pkt = new WorkingKeyPacket();
        pkt.setEncryptedWorkingKey(encryptedWorkingKey);
        pkt.setKcv(keyCheckValue);

        return pkt;
    }

    /**
     * Replies with result "0", the success value every reply builder here uses, echoing the
     * request token so the terminal can pair request and reply.
     */
    public static TerminalPacket buildOkReply(CardPaymentUi paymentUi, FrobDataK1 m) {
        FrobDataK0 pkt = new FrobDataK0(m.getToken());
        pkt.setResult("0");
        return pkt;
    }

    /**
     * Shows the text and replies "0" at once, without waiting for the user.
     */
    public static TerminalPacket handleDisplayOperation(CardPaymentUi paymentUi, DisplayInputPacket m) {
        paymentUi.showMessage(normalizeText(m.getDisplayText()));
        FrobDataK0 pkt = new FrobDataK0(m.getToken());
        pkt.setResult("0");
        return pkt;
    }

    /**
     * Offers the two answers as a ';'-joined list, with no input field and a fixed length of 100.
     * On Ok or Yes the reply is "1" when the chosen label equals the cleaned first answer,
     * otherwise "2". Any other result gives "11". Example: answers "[OK]-Tak" and "[C]-Nie" become
     * "Tak;Nie", and choosing "Nie" sends "2".
     */
    public static TerminalPacket showMenu(CardPaymentUi paymentUi, TerminalConnection connection, QuestionAnswerPacket m) {
        CardPaymentUi.InputValidator validator = createAbortCheck(connection);
        String text = normalizeText(m.getQuestion());
        String valueList = cleanText(m.getAnswer1()) + ";" + cleanText(m.getAnswer2());

        int timeout = StringUtils.parseInt(m.getTimeout(), 0);
        CardPaymentUi.DialogButton button = paymentUi.createPaymentOperation(CardPaymentUi.DialogType.Menu, text, valueList, null, CardPaymentUi.InputType.None, 100, timeout,
                CardPaymentUi.OperatorRole.OPERATOR, validator);

        FrobDataK0 pkt = new FrobDataK0(m.getToken());
        if (button.getResult() == CardPaymentUi.ButtonResult.Ok ||
                button.getResult() == CardPaymentUi.ButtonResult.Yes) {
            pkt.setResult("0");
            pkt.setOutputValue(cleanText(m.getAnswer1()).equals(button.getLabel()) ? "1" : "2");
        } else {
            pkt.setResult("11");
        }

        return pkt;
    }

    /**
     * Joins the cleaned options into a ';' list for a MenuCancel dialog, then maps the chosen
     * label back to its 1-based position. Example: options A, B, C become "A;B;C", and choosing B
     * sends "2". The loop does not stop at a match, so duplicate texts report the last one. A
     * label matching nothing leaves the result "0" with no output value.
     */
    public static TerminalPacket showMenuCancel(CardPaymentUi paymentUi, TerminalConnection connection, MenuPacket m) {
        CardPaymentUi.InputValidator validator = createAbortCheck(connection);
        String text = normalizeText(m.getTitle());
        String valueList = "";
        for (String s : m.getOptions()) {
            valueList += cleanText(s) + ";";
        }
        // Drops the separator after the last option. An empty option list leaves "" as it is.
        if (valueList.endsWith(";")) {
            valueList = valueList.substring(0, valueList.length() - 1);
        }

        int timeout = StringUtils.parseInt(m.getTimeout(), 0);
        CardPaymentUi.DialogButton button = paymentUi.createPaymentOperation(CardPaymentUi.DialogType.MenuCancel, text, valueList, null, CardPaymentUi.InputType.None, 100, timeout,
                CardPaymentUi.OperatorRole.OPERATOR, validator);

        FrobDataK0 pkt = new FrobDataK0(m.getToken());
        if (button.getResult() == CardPaymentUi.ButtonResult.Ok ||
                button.getResult() == CardPaymentUi.ButtonResult.Yes) {
            pkt.setResult("0");
            String s = button.getLabel();
            for (int i = 0; i < m.getOptions().size(); i++) {
                if (s.equals(cleanText(m.getOptions().get(i)))) {
                    pkt.setOutputValue(Integer.toString(i + 1));
                }
            }
        } else {
            pkt.setResult("11");
        }

        return pkt;
    }

    /**
     * Works the same way as showMenuCancel, but takes its entries from the packet's item list and
     * uses the same MenuCancel dialog.
     */
    public static TerminalPacket showListMenu(CardPaymentUi paymentUi, TerminalConnection connection, ItemListPacket m) {
        CardPaymentUi.InputValidator validator = createAbortCheck(connection);
        String text = normalizeText(m.getTitle());
        String valueList = "";
        for (String s : m.getItems()) {
            valueList += cleanText(s) + ";";
        }
        if (valueList.endsWith(";")) {
            valueList = valueList.substring(0, valueList.length() - 1);
        }

        int timeout = StringUtils.parseInt(m.getTimeout(), 0);
        CardPaymentUi.DialogButton button = paymentUi.createPaymentOperation(CardPaymentUi.DialogType.MenuCancel, text, valueList, null, CardPaymentUi.InputType.None, 100, timeout,
                CardPaymentUi.OperatorRole.OPERATOR, validator);

        FrobDataK0 pkt = new FrobDataK0(m.getToken());
        if (button.getResult() == CardPaymentUi.ButtonResult.Ok ||
                button.getResult() == CardPaymentUi.ButtonResult.Yes) {
            pkt.setResult("0");
            String s = button.getLabel();
            for (int i = 0; i < m.getItems().size(); i++) {
                if (s.equals(cleanText(m.getItems().get(i)))) {
                    pkt.setOutputValue(Integer.toString(i + 1));
                }
            }
        } else {
            pkt.setResult("11");
        }

        return pkt;
    }

    public static TerminalPacket requestInput(CardPaymentUi paymentUi, TerminalConnection connection, InputFieldPacket m) {
        CardPaymentUi.InputValidator validator = createAbortCheck(connection);
        String text = normalizeText(m.getValue());
        int timeout = StringUtils.parseInt(m.getTimeout(), 0);
        CardPaymentUi.DialogType dt = CardPaymentUi.DialogType.OkCancel;
        // Value type "N" selects numeric input and "A" selects amount input. Anything else falls
        // back to alphanumeric.
        CardPaymentUi.InputType inputType = m.getValueType().equals("N") ? CardPaymentUi.InputType.Num : m.getValueType().equals("A") ? CardPaymentUi.InputType.Amount : CardPaymentUi.InputType.AlphaNum;
        CardPaymentUi.DialogButton button;
        // The dialog reopens while it returns Reverse, so Reverse never reaches the reply. Any
        // other result ends the loop.
        do {
            button = paymentUi.createPaymentOperation(dt, text, normalizeText(m.getTitle()), normalizeText(m.getValue()), inputType, StringUtils.parseInt(m.getMaxLength(), 100), timeout,
                    CardPaymentUi.OperatorRole.OPERATOR, validator);
        } while (button.getResult() == CardPaymentUi.ButtonResult.Reverse);

        FrobDataK0 pkt = new FrobDataK0(m.getToken());
        if (button.getResult() == CardPaymentUi.ButtonResult.Ok ||
                button.getResult() == CardPaymentUi.ButtonResult.Yes) {
            pkt.setResult("0");
            // Amounts are sent without a separator; whole values get two zero minor digits appended
            String s = inputType == CardPaymentUi.InputType.Amount ? ((!button.getLabel().contains(".") && !button.getLabel().contains(","))
                    ? button.getLabel() + "00" : button.getLabel().replaceAll("\\.", "").replaceAll(",", ""))
                    : button.getLabel();
            // Example: "12" becomes "1200" and "12,50" becomes "1250".
            pkt.setOutputValue(s);
        } else {
            pkt.setResult("11");
        }

        return pkt;
    }

    /**
     * Joins every line of frob_aes_key.dat without line breaks, then undoes saveAesKey: first the
     * DES decryption, then the byte decoding. A missing file leaves the text empty. Any decoding
     * failure returns an empty array, so callers must treat length 0 as "no stored key".
     */
    public static byte[] readAesKey(String outputPath) {
        String s = "";
        StringBuilder result = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(outputPath + "frob_aes_key.dat")));
            while ((s = br.readLine()) != null) {
                result.append(s);
            }
        } catch (Exception ex) {
        }
        try {
            return StringUtils.decodeBytes(decryptString(result.toString()));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Creates the folder, removes any old key file and writes the encoded key encrypted by
     * encryptString, which readAesKey reverses. Errors are swallowed, so the caller gets no signal
     * if the key was not stored.
     */
    public static void saveAesKey(String outputPath, byte [] bkey) {
        try {

            File folder = new File(outputPath);
            folder.mkdirs();

            File file = new File(outputPath + "frob_aes_key.dat");
            if (file.exists()) {
                file.delete();
            }

            FileWriter fw = new FileWriter(new File(outputPath + "frob_aes_key.dat"));
            fw.write(encryptString(StringUtils.encodeBytes(bkey)));
            fw.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Unboxes each element, so a null entry throws NullPointerException.
     */
    public static byte [] toByteArray(List<Byte> bl) {
        byte [] b = new byte[bl.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = bl.get(i);
        }
        return b;
    }

    /**
     * XORs every byte together. An empty buffer gives 0. Example: 0x02, 0x31, 0x03 gives 0x33
     * after two bytes and 0x30 at the end.
     */
    public static byte xorChecksum(byte [] buf) {
        byte b = 0;
        for (int i = 0; i < buf.length; i++) {
            b ^= buf[i];
        }
        return b;
    }

    /**
     * Both names are relative to outputPath. Data is copied in 1 KB chunks until read returns no
     * more bytes. Unlike the other file helpers, this one lets I/O errors propagate. The streams
     * are closed in finally even when copying fails.
     */
    public static void copyFile(String outputPath, String srcFile, String dstFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(new File(outputPath + srcFile));
            os = new FileOutputStream(new File(outputPath + dstFile));
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Uses the same key literal as encryptString, so the two must change together or stored keys
     * become unreadable.
     */
    public static String decryptString(String s) throws CryptException {
        String k = "FILE_KEY_PLACEHOLDER";
        return DesFacade.decryptString(s, k);
    }

    /**
     * Decodes Base64 without line wrapping, then decrypts with AES in CBC mode, no padding and an
     * IV of sixteen zero bytes. The decoded data must therefore be a whole number of 16-byte
     * blocks, and any filler the sender added stays in the returned text, which is read as
     * ISO-8859-2. Every failure becomes a TerminalException with a fixed message, and the cause is
     * not attached.
     */
    public static String decryptMessage(String s, byte [] key) throws TerminalException {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            byte[] iv = new byte[16];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            byte[] original = cipher.doFinal(Base64.decode(s, Base64.NO_WRAP));

            return new String(original, Charset.forName("ISO-8859-2"));
        } catch (Exception e) {
            throw new TerminalException("Błąd dekodowania wiadomości");
        }
    }

    public static String encryptString(String s) throws CryptException {
        String k = "FILE_KEY_PLACEHOLDER";
        return DesFacade.encryptString(s, k);
    }

    /**
     * Encrypts the UTF-8 bytes with AES in CBC mode, PKCS7 padding and a zero IV, then encodes the
     * result as Base64 without line breaks. Example: a 5-byte string pads to one 16-byte block and
     * yields 24 Base64 characters. The key must be 16, 24 or 32 bytes long.
     */
    public static String encryptMessage(String s, byte [] key) throws TerminalException {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            byte[] iv = new byte[16];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            byte[] original = cipher.doFinal(s.getBytes("UTF-8"));

            return Base64.encodeToString(original, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new TerminalException("Błąd kodowania wiadomości");
        }
    }

    /**
     * OAEP padding limits the plaintext to well under the modulus size. The 16-byte key from
     * generateAesKey is small input.
     */
    private static byte [] rsaEncrypt(Key secKey, byte[] stream) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secKey);
        return cipher.doFinal(stream);
    }

    /**
     * Requesting 128 bits gives a 16-byte encoded key, the length buildAuthReply and the AES
     * helpers receive.
     */
    public static byte [] generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(128);
        return kgen.generateKey().getEncoded();
    }

    /**
     * Both values are parsed as hexadecimal, so for example exponent "010001" gives 65537. Non-hex
     * text throws NumberFormatException, which buildAuthReply's catch turns into empty fields.
     */
    private static Key buildRsaPublicKey(String modulus, String exponent)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        BigInteger m = new BigInteger(modulus, 16);
        BigInteger e = new BigInteger(exponent, 16);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Draws three random values from 0 to 255 and writes each in hex without leading zeros, so the
     * joined text is 3 to 6 characters long before it is padded to 6 and uppercased. The check
     * methods apply the same padding and uppercasing to the terminal's token before comparing.
     */
    public static String generateToken() {
        Random rnd = new Random();
        String result = "" + Integer.toHexString(rnd.nextInt(256));
        result += Integer.toHexString(rnd.nextInt(256));
        result += Integer.toHexString(rnd.nextInt(256));
        return StringUtils.pad(result, 6, '0').toUpperCase();
    }

    /**
     * Returns the fixed name that appendPrintFile writes to.
     */
    public static String getPrintFileName() {
        String result = "frob_print";

        result += ".dat";
        return result;
    }

    /**
     * Keeps the frob_print prefix, so listPrintFiles also returns the dated names.
     */
    public static String getDatedPrintFileName() {
        String result = "frob_print";
        result += "_" + DateUtils.now().formatForFileName();
        result += ".dat";
        return result;
    }


    // Encrypts a zero block with the key and keeps a slice of the result as a check value
    private static byte [] deriveKeyPart(byte [] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Encrypts 64 zero bytes, four AES blocks, with the provider's default mode and padding
        // for "AES", and keeps only the slice that subArray takes from offset 0.
        byte [] data = new byte[64];
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return StringUtils.subArray(cipher.doFinal(data), 0, 3);
    }

    /**
     * The validator reports valid only while the connection exists and says it is ready. A null
     * connection makes it always false. The parameter is final so the anonymous class can capture
     * it.
     */
    public static CardPaymentUi.InputValidator createAbortCheck(final TerminalConnection connection) {
        CardPaymentUi.InputValidator validator = new CardPaymentUi.InputValidator() {
            @Override
            public boolean isValid() {
                if (connection != null) {
                    return connection.isReady();
                }
                return false;
            }
        };
        return validator;
    }

    /**
     * Returns false when retrying is off, and false for message types B1 to B4, T1 and T2. Every
     * other packet type may be retried.
     */
    public static boolean shouldRetryOperation(TerminalPacket p, boolean retry) {
        if (!retry) {
            return false;
        }
        if (p.getType() == EcrMessage.MessageType.B1 || p.getType() == EcrMessage.MessageType.B2 ||
                p.getType() == EcrMessage.MessageType.B3 || p.getType() == EcrMessage.MessageType.B4 ||
                p.getType() == EcrMessage.MessageType.T1 || p.getType() == EcrMessage.MessageType.T2) {
            return false;
        }
        return true;
    }

    /**
     * Reads an amount given in minor units. Example: "1250" divided by 100 with half-up rounding
     * to two places gives 12.50. Null gives zero.
     */
    public static Decimal parseTlv(String s) {
        Decimal result = Amounts.ZERO;
        if (s != null) {
            result = Amounts.parse(s).divideHalfUp(Amounts.HUNDRED, 2);
        }
        return result;
    }

    /**
     * Reverses parseTlv: 12.50 times 100, formatted with no fraction digits, gives "1250". Null
     * gives "".
     */
    public static String getTlvValue(Decimal d) {
        String result = "";
        if (d != null) {
            result = d.multiply(Amounts.HUNDRED).formatWithDigits(0);
        }
        return result;
    }

    /**
     * The token is checked before the result. A result other than "0" uses the terminal's own
     * message when one is present, otherwise the code in brackets.
     */
    public static void checkStartAck(ResultPacket m, String token) throws TerminalException {
        if (!token.equals(StringUtils.pad(m.getToken(), 6, '0').toUpperCase())) {
            throw new TerminalException("Terminal przysłał zły token potwierdzenia odebrania pakietu uruchomienia aplikacji terminala");
        }
        if (!m.getResult().equals("0")) {
            if (m.getMessage().length() > 0) {
                throw new TerminalException(m.getMessage());
            }
            throw new TerminalException("Terminal odrzucił operację [" + m.getResult() + "]");
        }

    }

    /**
     * Unlike checkStartAck, this check never uses a message from the terminal and reports only the
     * result code.
     */
    public static void checkOperationEnd(DeviceModuleInfoPacket m, String token) throws TerminalException {
        if (!token.equals(StringUtils.pad(m.getToken(), 6, '0').toUpperCase())) {
            throw new TerminalException("Terminal przysłał zły token zakończenia operacji");
        }
        if (!m.getResult().equals("0")) {
            throw new TerminalException("Terminal odrzucił operację [" + m.getResult() + "]");
        }
    }

    public static void checkOperationFinish(OutcomePacket m, String token) throws TerminalException {
        if (!token.equals(StringUtils.pad(m.getToken(), 6, '0').toUpperCase())) {
            throw new TerminalException("Terminal przysłał zły token zakończenia operacji");
        }
        if (!m.getResult().equals("0")) {
            throw new TerminalException("Terminal odrzucił operację [" + m.getResult() + "]");
        }
    }

    /**
     * Here a token mismatch also reports the terminal's message first when one is present, before
     * falling back to the fixed text.
     */
    public static void checkTransactionEnd(PaymentResponseData m, String token) throws TerminalException {
        if (!token.equals(StringUtils.pad(m.getToken(), 6, '0').toUpperCase())) {
            if (m.getMessage().length() > 0) {
                throw new TerminalException(m.getMessage());
            }
            throw new TerminalException("Terminal przysłał zły token zakończenia transakcji");
        }
        if (!m.getResultCode().equals("0")) {
            if (m.getMessage().length() > 0) {
                throw new TerminalException(m.getMessage());
            }
            throw new TerminalException("Terminal odrzucił operację [" + m.getResultCode() + "]");
        }
    }

    /**
     * Differs from checkTransactionEnd only in that a token mismatch always gives the fixed text.
     */
    public static void checkTransactionFinish(FrobDataSB m, String token) throws TerminalException {
        if (!token.equals(StringUtils.pad(m.getToken(), 6, '0').toUpperCase())) {
            throw new TerminalException("Terminal przysłał zły token zakończenia transakcji");
        }
        if (!m.getResultCode().equals("0")) {
            if (m.getMessage().length() > 0) {
                throw new TerminalException(m.getMessage());
            }
            throw new TerminalException("Terminal odrzucił operację [" + m.getResultCode() + "]");
        }
    }


    public static String formatByte(byte x, boolean direction) {
        return formatLogLine(new byte[] {x}, direction);
    }

    public static String formatBytes(List<Byte> x, boolean direction) {
        return formatLogLine(toByteArray(x), direction);
    }

    /**
     * Turns the bytes into text with the platform default charset and replaces each listed control
     * byte with its bracketed name. Direction true adds " <- " in front and false adds " -> ".
     * Example: 0x02, 'A', 0x03 with true gives " <- [STX]A[ETX]".
     */
    public static String formatLogLine(byte [] buf, boolean direction) {
        String s = new String(buf);
        s = s.replaceAll("" + ((char)0x02), "[STX]");
        s = s.replaceAll("" + ((char)0x03), "[ETX]");
        s = s.replaceAll("" + ((char)0x06), "[ACK]");
        s = s.replaceAll("" + ((char)0x0D), "[CR]");
        s = s.replaceAll("" + ((char)0x0A), "[LF]");
        s = s.replaceAll("" + ((char)0x15), "[NAK]");
        s = s.replaceAll("" + ((char)0x1B), "[ESC]");
        s = s.replaceAll("" + ((char)0x1C), "[FS]");
        s = s.replaceAll("" + ((char)0x1F), "[US]");
        s = (direction ? " <- " : " -> ") + s;
        return new String(s);
    }

    public static String normalizeText(String s) {
        String text = s;
        text = text.replaceAll("\u001F", "\n");
        text = text.replaceAll("\u001C", "");
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.startsWith("\n")) {
            text = text.substring(1);
        }
        return text;
    }

    public static String cleanText(String s) {
        String text = s;
        text = text.replaceAll("\u001F",  "");
        text = text.replaceAll("\u001C",  "");
        text = text.replace("[OK]-", "");
        text = text.replace("[C]-", "");
        text = text.replaceAll("\n", " ");
        text = text.replaceAll("\\s*$", "");
        text = text.replaceAll("^\\s*", "");
        return text;

    }

    /**
     * A null or empty path disables printing. The writer opens in append mode, so each call adds
     * to frob_print.dat. Errors are swallowed.
     */
    public static void appendPrintFile(String outputPath, String data) {
        if (outputPath == null || outputPath.length() == 0) {
            return;
        }
        try {
            File folder = new File(outputPath);
            folder.mkdirs();

            FileWriter fw = new FileWriter(new File(outputPath + getPrintFileName()), true);
            fw.write(data);
            fw.close();
        } catch (Exception e) {

        }
    }

    /**
     * A null or empty path is ignored, as in appendPrintFile. A missing file or any error is
     * silently skipped.
     */
    public static void deleteFile(String outputPath, String fileName) {
        if (outputPath == null || outputPath.length() == 0) {
            return;
        }
        try {
            File file = new File(outputPath + fileName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Joins lines without separators, so "a\nb" reads as "ab". A missing or unreadable file gives
     * "".
     */
    public static String readFileText(String outputPath, String fileName) {
        StringBuilder result = new StringBuilder();
        try {
            String s = "";
            BufferedReader br = new BufferedReader(new FileReader(new File(outputPath + fileName)));
            while ((s = br.readLine()) != null) {
                result.append(s);
            }
            br.close();
        } catch (Exception e) {

        }
        return result.toString();
    }

}
