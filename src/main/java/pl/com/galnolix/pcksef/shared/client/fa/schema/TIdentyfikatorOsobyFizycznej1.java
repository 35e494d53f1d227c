/*
 * Carries the same five Gson keys as TIdentyfikatorOsobyFizycznej, but as an unrelated class. An
 * instance of one cannot be passed where the other is expected, so data has to be copied field by
 * field between them.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import javax.xml.datatype.XMLGregorianCalendar;

public class TIdentyfikatorOsobyFizycznej1
{
	@SerializedName("NIP")
	protected String nip;
	@SerializedName("ImiePierwsze")
	protected String imiePierwsze;
	@SerializedName("Nazwisko")
	protected String nazwisko;
	@SerializedName("DataUrodzenia")
	protected XMLGregorianCalendar dataUrodzenia;
	/**
	 * PESEL is a free string, so leading zeros and length are kept exactly as given.
	 */
	@SerializedName("PESEL")
	protected String pesel;

	public javax.xml.datatype.XMLGregorianCalendar getDataUrodzenia()
	{
		return dataUrodzenia;
	}
	
	public java.lang.String getImiePierwsze()
	{
		return imiePierwsze;
	}
	
	public java.lang.String getNIP()
	{
		return nip;
	}
	
	public java.lang.String getNazwisko()
	{
		return nazwisko;
	}
	
	public java.lang.String getPESEL()
	{
		return pesel;
	}
	
	public void setDataUrodzenia(javax.xml.datatype.XMLGregorianCalendar value)
	{
		this.dataUrodzenia = value;
	}
	
	public void setImiePierwsze(java.lang.String value)
	{
		this.imiePierwsze = value;
	}
	
	public void setNIP(java.lang.String value)
	{
		this.nip = value;
	}
	
	public void setNazwisko(java.lang.String value)
	{
		this.nazwisko = value;
	}
	
	public void setPESEL(java.lang.String value)
	{
		this.pesel = value;
	}

}
