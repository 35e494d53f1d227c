/*
 * Holds the NIP, ImiePierwsze, Nazwisko, DataUrodzenia and PESEL values as Gson-mapped fields with
 * plain accessors. None of the values is checked for format or presence, and the class does not
 * require any particular one of them to be filled in.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import javax.xml.datatype.XMLGregorianCalendar;

public class TIdentyfikatorOsobyFizycznej
{
	@SerializedName("NIP")
	protected String nip;
	@SerializedName("ImiePierwsze")
	protected String imiePierwsze;
	@SerializedName("Nazwisko")
	protected String nazwisko;
	@SerializedName("DataUrodzenia")
	protected XMLGregorianCalendar dataUrodzenia;
	@SerializedName("PESEL")
	protected String pesel;

	/**
	 * Returns the stored calendar itself, so changes made to it also change this object.
	 */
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
