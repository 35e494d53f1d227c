package pl.com.galnolix.receiptexport;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.resources.ResourceIds2;
import app.ui.AppContext;
import datetime.DateUtils;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

/**
 * Metody pomocnicze wykorzystywane podczas eksportu TPK.
 */
public class ExportUtils {
	
	static String currentToken;
	static String currentCryptoKey;
	static  boolean active;
	
	private static String toHex(byte[] data) {
	    StringBuilder sb = new StringBuilder(data.length * 2);
	    for (byte b : data) {
	        String hex = Integer.toHexString(b & 0xff);
	        if (hex.length() == 1) {
	            sb.append('0');
	        }
	        sb.append(hex);
	    }
	    return sb.toString();
	}
	
	/**
	 * Dokonuje deszyfracji tekstu w formacie Base64 na tekst jawny za pomocą
	 * algorytmu AES i zadanego klucza.
	 * @param value Tekst do deszyfracji.
	 * @param key Klucz algorytmu AES.
	 * @return Tekst jawny lub pusty ciąg w razie błędu.
	 */
	static String decryptAes(String value, byte[] key) {
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			
			byte[] iv = new byte[16];
			IvParameterSpec ivSpec = new IvParameterSpec(iv);									
			
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);													
			byte[] decrypted = c.doFinal(Base64.decode(value, Base64.DEFAULT));
			return new String(decrypted);
		} catch(Exception e) {
			return "";
		}
	}	

	static String unscramble(String value) {
		if(value == null || value.isEmpty()) {
			return value;
		}
		String s = "";
		for(int i=0; i<value.length(); i++) {
			s += (char)(value.charAt(i) ^ 0x481C58B7);
		}
		return s;
	}
	
	/**
	 * Dokonuje szyfracji tekstu jawnego za pomocą algorytmu AES i zadanego klucza.
	 * @param value Tekst jawny.
	 * @param hexKey Klucz algorytmu AES w postaci hexa.
	 * @return Zaszyfrowany tekst w formacie Base64.
	 */
	static String encryptAes(String value, String hexKey) { 
		try {
			byte[] key = StringUtils.hexToBytes(hexKey);
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			
			byte[] iv = new byte[16];
			IvParameterSpec ivSpec = new IvParameterSpec(iv);									
			
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);													
			byte[] encrypted = c.doFinal(value.getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * XOR'uje tekst przez klucz. Algorytm XOR jest przemienny, zatem ta sama metoda
	 * jest przydatna przy deszyfracji i szyfracji.
	 * @param value Podany tekst.
	 * @return Zwraca przetworzony tekst.
	 */
	static String unscrambleLegacy(String value) {
		if(value == null || value.isEmpty()) {
			return value;
		}
		String s = "";
		for(int i=0; i<value.length(); i++) {
			s += (char)(value.charAt(i) ^ 0x481C58B7);
		}
		return s;
	}		
	
	/**
	 * Pobiera ścieżkę dostępu do katalogu danych.
	 * @return Ścieżka dostępu do katalogu.
	 */
	static String getDataDir() {
		File dir = AppContext.session().getFilesDir();
		return dir != null ? dir.toString() + "/data/" : null;		
	}

	static String getCurrentCryptoKey() {
		return currentCryptoKey;
	}
	
	static boolean isActive() {
		return active;
	}
	
	/**
	 * Zwraca liczbę sekund do upłynięcia ważności aktualnego tokena. 
	 * @return Liczba sekund do upłynięcia ważności aktualnego tokena.
	 */	
	static int getTokenTimeLeft() {
		int sec = 999999;
		try {
			String token = unscramble(readFileText(getDataDir(), "tpk_token.dat"));
			String[] tokenData = token.split("\\.");
			if(tokenData.length >= 2) {
				String jwt = tokenData[1];
				String decodedString = new String(Base64.decode(jwt, Base64.URL_SAFE));
				JSONObject json = new JSONObject(decodedString);
				String exp = json.optString("exp");
				sec = DateUtils.fromMillis(Long.parseLong(exp) * 1000).secondsUntil(DateUtils.now());		
			}
		} catch(Exception e) {				
		}
		return sec;
	}

	static  String getCurrentToken() {
		return currentToken;
	}

	/**
	 * Pobiera wartość pola tekstowego z obiektu JSON.
	 * @param json Obiekt JSON.
	 * @param name Nazwa pola.
	 * @return Wartość pola lub NULL, jeżeli nie zdefiniowano pola lub wartość w JSON wynosi NULL.
	 */
	static String optStringOrNull(JSONObject json, String name) {
		if (json.isNull(name)) {
			return null;
		}
		return json.optString(name, null);
	}	
	
	/**
	 * Odczytuje plik tekstowy.
	 * @param path Ścieżka dostępu do pliku.
	 * @param fileName Nazwa pliku.
	 * @return Zawartość pliku lub pusty string, jeżeli plik nie istnieje lub wystąpił inny błąd.
	 */
	static String readFileText(String path, String fileName) {
		StringBuilder sb = new StringBuilder();
		try {			
			BufferedReader br = new BufferedReader(new FileReader(new File(path + fileName)));
			String line;
			while ((line = br.readLine()) != null) {
			   sb.append(line);
			}			
		} catch(Exception e) {
		}
		try {
			return sb.toString();
		} catch(Exception e) {
			return "";
		}
	}
	
	/**
	 * Odczytuje wskazane ustawienie TPK.
	 * @param name Nazwa pola.
	 * @return Wartość pola z tabeli.
	 */
	public static String readTpkSetting(String name) {				
		return AppContext.session().getDatabase().readKeyValue("TPK", name);							
	}
	
	/**
	 * Zapisuje token i klucz kryptograficzny do plików.
	 * @param token Token.
	 * @param cryptoKey Klucz kryptograficzny.
	 */
	static void saveCredentials(String token, String cryptoKey)	{
		String path = getDataDir();
		if(path == null) {
			return;
		}
		writeFile(path, "tpk_token.dat", unscrambleLegacy(token));
		writeFile(path, "tpk_cryptokey.dat", cryptoKey);				
	}

	/**
	 * Zapisuje odczytany identyfikator MCUID do tabeli bazy danych.
	 * @param mcuid Odczytany identyfikator.
	 */	
	static void saveMcuid(String mcuid) {		
		PosDatabase base = AppContext.session().getDatabase();
		try {
			base.writeTriple("TPK", "MCUID", mcuid);
		} catch (Exception e) {
			AppLogger logger = ExportService.getLogger(ExportService.tpkName);
			String str = AppContext.activity().getResources().getString(ResourceIds2.mcuidSaveError, e.getMessage());
			logger.log(Level.SEVERE, str);			
		}		
	}
	
	/**
	 * Ustawia aktualny kryptoklucz.
	 * @param key Kryptoklucz.
	 */
	public static void setCurrentCryptoKey(String key) {
		currentCryptoKey = key;
	}

	public static void setActive(boolean value) {
		active = value;	
	}
	
	/**
	 * Ustawia aktualny token.
	 * @param token Token.
	 */
	public static void setCurrentToken(String token) {
		currentToken = token;
	}

	/**
	 * Wyznacza skrót SHA-256 z podanego tekstu.
	 * @param str Tekst.
	 * @return Skrót w postaci ciagu szesnastkowego lub pusty ciąg, gdy skrót nie może zostać obliczony.
	 */
	protected static String sha256Hex(String str) {
		String s;
		try {										
			MessageDigest crypt = MessageDigest.getInstance("SHA-256");									
			s = toHex(crypt.digest(str.getBytes(StandardCharsets.UTF_8)));									
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}	

	/**
	 * Tworzy plik tekstowy.
	 * @param path Ścieżka dostępu do pliku.
	 * @param fileName Nazwa pliku.
	 * @param text Zawartość pliku.
	 */
	static void writeFile(String path, String fileName, String text) {
		try {
			File dir = new File(path);
			dir.mkdirs();
			File file = new File(path + fileName);
			if(file.exists()) {
				file.delete();
			}
			FileWriter fw = new FileWriter(new File(path + fileName));
			fw.write(text);
			fw.close();
		} catch (Exception e) {			
		}
	}		
}
