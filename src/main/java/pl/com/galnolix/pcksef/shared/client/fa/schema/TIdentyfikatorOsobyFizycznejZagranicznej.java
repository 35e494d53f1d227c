/*
 * Extends the person fields with ImieOjca, ImieMatki and MiejsceUrodzenia and has no PESEL key,
 * all mapped by Gson from the SerializedName strings. Every value is optional and unchecked, and
 * the class does not require any combination of them.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import javax.xml.datatype.XMLGregorianCalendar;

public class TIdentyfikatorOsobyFizycznejZagranicznej
{
	@SerializedName("NIP")
	protected String nip;
	@SerializedName("ImiePierwsze")
	protected String imiePierwsze;
	@SerializedName("Nazwisko")
	protected String nazwisko;
	@SerializedName("DataUrodzenia")
	protected XMLGregorianCalendar dataUrodzenia;
	@SerializedName("ImieOjca")
	protected String imieOjca;
	@SerializedName("ImieMatki")
	protected String imieMatki;
	@SerializedName("MiejsceUrodzenia")
	protected String miejsceUrodzenia;
	
	/**
	 * Returns the stored calendar rather than a copy, or null when unset.
	 */
	public javax.xml.datatype.XMLGregorianCalendar getDataUrodzenia()
	{
		return dataUrodzenia;
	}
	
	public java.lang.String getImieMatki()
	{
		return imieMatki;
	}
	
	public java.lang.String getImieOjca()
	{
		return imieOjca;
	}
	
	public java.lang.String getImiePierwsze()
	{
		return imiePierwsze;
	}
	
	public java.lang.String getMiejsceUrodzenia()
	{
		return miejsceUrodzenia;
	}
	
	public java.lang.String getNIP()
	{
		return nip;
	}
	
	public java.lang.String getNazwisko()
	{
		return nazwisko;
	}
	
	/**
	 * Keeps the passed reference, so later changes to that calendar show up here. Passing null
	 * clears the value, and Gson then omits the key by default.
	 */
	public void setDataUrodzenia(javax.xml.datatype.XMLGregorianCalendar value)
	{
		this.dataUrodzenia = value;
	}

	public void setImieMatki(java.lang.String value)
	{
		this.imieMatki = value;
	}
	
	public void setImieOjca(java.lang.String value)
	{
		this.imieOjca = value;
	}
	
	public void setImiePierwsze(java.lang.String value)
	{
		this.imiePierwsze = value;
	}
	
	public void setMiejsceUrodzenia(java.lang.String value)
	{
		this.miejsceUrodzenia = value;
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
