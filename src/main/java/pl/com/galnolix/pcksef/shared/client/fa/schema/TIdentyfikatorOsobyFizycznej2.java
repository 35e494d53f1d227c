package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * This is like TIdentyfikatorOsobyFizycznej but without the PESEL field. It is a distinct type,
 * not a subclass.
 */
public class TIdentyfikatorOsobyFizycznej2
{
	@c_2("NIP")
	protected String nip;
	@c_2("ImiePierwsze")
	protected String imiePierwsze;
	@c_2("Nazwisko")
	protected String nazwisko;
	/**
	 * The date is stored as given, with no normalisation.
	 */
	@c_2("DataUrodzenia")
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
