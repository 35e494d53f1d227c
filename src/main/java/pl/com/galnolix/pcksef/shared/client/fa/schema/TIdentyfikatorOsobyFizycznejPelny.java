/*
 * Gson-mapped identity of a natural person, holding NIP, PESEL, first name and surname as strings
 * that may be null. The SerializedName keys set the JSON names, and the accessors read and write
 * the fields without any check.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * Full identification of a natural person: NIP or PESEL with first name and surname.
 */
public class TIdentyfikatorOsobyFizycznejPelny {

	/**
	 * Nothing here stops NIP and PESEL from both being set or both being left null.
	 */
	@SerializedName("NIP")
	protected String nip;
	@SerializedName("ImiePierwsze")
	protected String imiePierwsze;
	@SerializedName("Nazwisko")
	protected String nazwisko;
	@SerializedName("PESEL")
	protected String pesel;

	public String getNIP() {
		return nip;
	}

	public String getImiePierwsze() {
		return imiePierwsze;
	}

	public String getNazwisko() {
		return nazwisko;
	}

	public String getPESEL() {
		return pesel;
	}

	public void setNIP(String value) {
		this.nip = value;
	}

	public void setImiePierwsze(String value) {
		this.imiePierwsze = value;
	}

	public void setNazwisko(String value) {
		this.nazwisko = value;
	}

	public void setPESEL(String value) {
		this.pesel = value;
	}
}
