/*
 * Holds the NIP, ImiePierwsze, Nazwisko and DataUrodzenia keys without PESEL, so Gson by default
 * ignores a PESEL key in incoming JSON for this type.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import javax.xml.datatype.XMLGregorianCalendar;

public class TIdentyfikatorOsobyFizycznej2
{
	@SerializedName("NIP")
	protected String nip;
	@SerializedName("ImiePierwsze")
	protected String imiePierwsze;
	@SerializedName("Nazwisko")
	protected String nazwisko;
	/**
	 * The date is an XMLGregorianCalendar shared by reference through the setter and getter. Its
	 * JSON form depends on the Gson configuration in use.
	 */
	@SerializedName("DataUrodzenia")
	protected XMLGregorianCalendar dataUrodzenia;
	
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

}
