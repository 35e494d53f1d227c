/*
 * Static helpers that keep a token and a key on disk and turn JSON replies into the app's model
 * objects. saveCredentials writes the token and the key as two files in one directory, with the
 * key first wrapped by DesFacade. readToken and readCryptoKey read those files back, and
 * readCryptoKey also unwraps the key. encrypt and decrypt apply AES in CBC mode with PKCS5 padding
 * and exchange Base64 text. Each parse method maps one JSON object onto a model object, and the
 * date helpers convert between dates, Unix seconds, ISO-8601 text and token expiry.
 */
package app.storage;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.rpc.ApiException;
import app.rpc.Coupon;
import app.rpc.Fraction;
import app.rpc.Group;
import app.rpc.Pairing;
import app.rpc.Product;
import crypto.des.CryptException;
import crypto.des.DesFacade;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import fiscal.text.StringUtils;

/**
 * Handles encrypted token storage, decryption and JSON parsing
 */
public class TokenStore {

    /**
     * Decrypt Base64 AES data using the given key
     */
    public static String decrypt(String encryptedToken, String tablicaDecoded)
            throws ApiException {
        // Any failure is wrapped in ApiException. Examples are bad Base64, a key whose byte length
        // AES does not accept, or a padding error from a wrong key.
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(StringUtils.toBytes(tablicaDecoded), "AES");
            // A new 16-byte IV array, identical to the one in encrypt, so text that encrypt
            // produced with the same key decrypts back.
            byte[] ivTemp = new byte[16];
            IvParameterSpec iv = new IvParameterSpec(ivTemp);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);

            byte[] crypted = Base64.decode(encryptedToken, Base64.DEFAULT);
            byte[] decrypted = cipher.doFinal(crypted);

            // The plaintext is decoded as UTF-8, matching the encoding used in encrypt.
            return new String(decrypted, "utf8");
        } catch (Exception e) {
            throw new ApiException("Błąd deszyfrowania danych: " + e.getMessage(), e);
        }
    }

    /**
     * Encrypt data with AES using the given key, returned as Base64
     */
    public static String encrypt(String clearData, String tablicaDecoded)
            throws ApiException {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(StringUtils.toBytes(tablicaDecoded), "AES");
            byte[] ivTemp = new byte[16];
            IvParameterSpec iv = new IvParameterSpec(ivTemp);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);

            byte[] encrypted = cipher.doFinal(clearData.getBytes("UTF-8"));
            // Base64.DEFAULT breaks long output into lines, and readFile joins lines back together
            // without separators.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            throw new ApiException("Błąd szyfrowania danych: " + e.getMessage(), e);
        }
    }

    /**
     * Parse settings object from JSON
     */
    public static Coupon parseSettings(JSONObject settings) {
        // A missing or non-numeric key leaves 0 in the matching field, because optInt defaults to
        // 0. A null object returns a Coupon with nothing set.
        Coupon setts = new Coupon();
        if (settings != null) {
            setts.setValueLimit(settings.optInt("returnable_packing_limit"));
            setts.setMinValue(settings.optInt("receipt_limit"));
            setts.setMaxValue(settings.optInt("buffer_cache_size"));
            setts.setMaxCount(settings.optInt("validity_period"));
        }
        return setts;
    }

    /**
     * Parse coupon from JSON
     */
    public static Pairing parseCoupon(JSONObject coupon) {
        Pairing ReturnP = new Pairing();
        ReturnP.setCode(coupon.optString("coupon_id"));

        // the value is read from coupon_value, falling back to value
        if (coupon.has("coupon_value") || coupon.has("value")) {
            // When both keys are present, coupon_value wins.
            String field = coupon.has("coupon_value") ? "coupon_value" : "value";
            // The integer is divided by Amounts.HUNDRED with 2 as the scale argument, e.g. 1250
            // gives 12.50. With neither key present, the price is left unset.
            ReturnP.setPrice(Amounts.fromInt(coupon.optInt(field)).divide(Amounts.HUNDRED, 2));
        }

        return ReturnP;
    }

    /**
     * Parse item from JSON
     */
    public static Product parseItem(JSONObject product) {
        Product item = new Product();
        item.setSku(product.optString("ean"));
        item.setName(product.optString("name"));
        item.setDescription(product.optString("fraction_name"));
        item.setMinQuantity(product.optInt("fraction"));

        if (product.optString("value") != null) {
            item.setPrice(Amounts.parse(product.optString("value")));
        }

        // isNull is true both for a missing key and for JSON null, so only a value that is present
        // gets parsed. Text that does not fit the yyyy-MM-dd HH:mm pattern falls back to the
        // current time.
        if(product.isNull("withdrawal_date") == false) {
            try {
                item.setPricing(DateUtils.parse("yyyy-MM-dd HH:mm", product.optString("withdrawal_date")));
            } catch (Throwable th) {
                item.setPricing(DateUtils.now());
            }
        }

        return item;
    }

    /**
     * Parse fraction from JSON
     */
    public static Fraction parseFraction(JSONObject quant) {
        Fraction quantity = new Fraction();

        // getInt and getString throw on a missing or mistyped field. The exception is only
        // printed, so the Fraction may come back with its count set and its code unset, or with
        // neither set.
        try {
            quantity.setCount(quant.getInt("id"));
            quantity.setCode(quant.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return quantity;
    }

    /**
     * Parse fraction group from JSON
     */
    public static Group parseFractionGroup(JSONObject jObjct) {
        Group group = new Group();

        // Any JSON error, such as a missing fractions array, is printed and skips setFractions,
        // which leaves a group that holds only its name.
        try {
            group.setName(jObjct.optString("name"));

            JSONArray elements = jObjct.getJSONArray("fractions");
            List<Fraction> quants = new ArrayList<>();
            Fraction quantity;

            for (int i = 0; i < elements.length(); i++) {
                JSONObject element = elements.getJSONObject(i);
                quantity = new Fraction();
                quantity.setCount(element.getInt("id"));
                quantity.setCode(element.getString("name"));
                // Each fraction takes the group's name as its own name.
                quantity.setName(group.getName());
                quants.add(quantity);
            }

            group.setFractions(quants.toArray(new Fraction[0]));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return group;
    }

    /**
     * Get time left until the token's exp claim, or 999999 if it can't be read
     */
    public static int getTokenDaysLeft(String token,String tablicaDecoded) {
        try {
            // Expects dot-separated, JWT-style text. The second part is URL-safe Base64 JSON whose
            // exp claim holds Unix seconds, which are multiplied by 1000 to get milliseconds.
            String[] parts = token.split("\\.");
            if (parts.length >= 2) {
                String body = parts[1];
                byte[] data = Base64.decode(body, Base64.URL_SAFE);
                String text = StringUtils.fromBytes(data);
                JSONObject jsonBody = new JSONObject(text);
                // A missing exp gives an empty string and parseLong then throws. That case returns
                // 999999, as do a token with fewer than two parts and bad JSON.
                long expSec = Long.parseLong(jsonBody.optString("exp"));

                return DateUtils.fromMillis(expSec * 1000L).daysBetween(DateUtils.now());
            }
        } catch (Exception ignored) {
        }

        return 999999;
    }

    /**
     * Convert date to Unix timestamp
     */
    public static long toUnixSeconds(CalendarDate date) {
        // Integer division truncates, e.g. 1,700,000,000,999 ms gives 1,700,000,000 s.
        return date.toCalendar().getTimeInMillis() / 1000L;
    }

    /**
     * Read cryptokey from file and decrypt it
     */
    public static String readCryptoKey(String pathToFiles) {
        // If DES decryption fails, the file text is returned as read, and a missing file yields an
        // empty string.
        String content = readFile(pathToFiles, "comp_cryptokey.dat");
        try {
            content = DesFacade.decryptString(content, "PLACEHOLDER_FILE_KEY");
        } catch (CryptException ignored) {
        }
        return content;
    }

    /**
     * Read token from file
     */
    public static String readToken(String pathToFiles) {
        return readFile(pathToFiles, "comp_token.dat");
    }

    /**
     * Read file content
     */
    private static String readFile(String pathToFiles, String fileName) {
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;

        try {
            // pathToFiles is joined to the file name without a separator, so it must already end
            // with one.
            br = new BufferedReader(new FileReader(new File(pathToFiles + fileName)));
            String line;
            // Line breaks are dropped, so multi-line Base64 comes back as one string.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } catch (Exception e) {
            // Ignore
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            return text.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Save token and encrypted cryptokey
     */
    public static void saveCredentials(String pathToFiles, String token, String encryptedKey)
            throws CryptException {
        // The key is DES-wrapped before anything is written, so a CryptException leaves both files
        // untouched.
        encryptedKey = DesFacade.encryptString(encryptedKey, "PLACEHOLDER_FILE_KEY");
        writeFile(pathToFiles, "comp_token.dat", token);
        writeFile(pathToFiles, "comp_cryptokey.dat", encryptedKey);
    }

    /**
     * Format date in ISO format (yyyy-MM-dd'T'HH:mm:ss+HH:mm)
     */
    public static String formatIsoDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        String date2 = sdf.format(date);

        // The offset comes from the default zone at that instant, so daylight saving is reflected.
        // For example, -19,800,000 ms gives hour 5 and minute 30 after taking absolute values,
        // printed as -05:30.
        int offset = TimeZone.getDefault().getOffset(date.getTime());
        int offHour = Math.abs(offset / 3600000);
        int offMin = Math.abs(offset / 60000 % 60);
        char offPol = offset >= 0 ? '+' : '-';

        return date2 + String.format("%c%02d:%02d", offPol, offHour, offMin);
    }

    /**
     * Write content to file
     */
    private static void writeFile(String pathToFiles, String fileName, String content) {
        try {
            File path = new File(pathToFiles);
            // mkdirs creates any missing parent directories. Failures here or while writing are
            // ignored, and nothing is reported to the caller.
            path.mkdirs();

            File pathToFile = new File(pathToFiles + fileName);
            // An existing file is deleted and then written anew, so its old content is replaced.
            if (pathToFile.exists()) {
                pathToFile.delete();
            }

            FileWriter fWriter = new FileWriter(new File(pathToFiles + fileName));
            fWriter.write(content);
            fWriter.close();
        } catch (Exception e) {
            // Ignore
        }
    }
}
