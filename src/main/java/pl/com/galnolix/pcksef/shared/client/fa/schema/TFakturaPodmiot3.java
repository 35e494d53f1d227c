/*
 * Describes a party as a Gson-mapped bean: identification, addresses, contact list, identifiers,
 * and a role given as a code, a free-text description, a flag and a share. Nothing links the role
 * fields, so setting one neither checks nor clears the others.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

public class TFakturaPodmiot3
{
	@SerializedName("DaneIdentyfikacyjne")
	protected TPodmiot3 daneIdentyfikacyjne;
	@SerializedName("Adres")
	protected TAdres adres;
	@SerializedName("AdresKoresp")
	protected TAdres adresKoresp;
	@SerializedName("DaneKontaktowe")
	protected ArrayList daneKontaktowe;
	@SerializedName("IDNabywcy")
	protected String idNabywcy;
	@SerializedName("NrKlienta")
	protected String nrKlienta;
	@SerializedName("NrEORI")
	protected String nrEORI;
	@SerializedName("Rola")
	protected BigInteger rola;
	@SerializedName("OpisRoli")
	protected String opisRoli;
	/**
	 * Udzial is an exact BigDecimal kept with its scale, so 33.33 stays 33.33. No range is
	 * enforced.
	 */
	@SerializedName("Udzial")
	protected BigDecimal udzial;
	/**
	 * Boxed so that an unset value is null rather than 0.
	 */
	@SerializedName("RolaInna")
	protected Byte rolaInna;
	
	public TAdres getAdres()
	{
		return adres;
	}
	
	public TAdres getAdresKoresp()
	{
		return adresKoresp;
	}
	
	public TPodmiot3 getDaneIdentyfikacyjne()
	{
		return daneIdentyfikacyjne;
	}
	
	/**
	 * Returns the same list instance on every call, creating it empty the first time. Changes made
	 * through that list are what Gson serializes.
	 */
	public ArrayList getDaneKontaktowe()
	{
		if(daneKontaktowe==null){daneKontaktowe = new ArrayList();}
		return daneKontaktowe;
	}
	
	public java.lang.String getIDNabywcy()
	{
		return idNabywcy;
	}

	public java.lang.String getNrEORI()
	{
		return nrEORI;
	}
	
	public java.lang.String getNrKlienta()
	{
		return nrKlienta;
	}
	
	public java.lang.String getOpisRoli()
	{
		return opisRoli;
	}
	
	public java.math.BigInteger getRola()
	{
		return rola;
	}
	
	public Byte getRolaInna()
	{
		return rolaInna;
	}
	
	public java.math.BigDecimal getUdzial()
	{
		return udzial;
	}
	
	public void setAdres(TAdres value)
	{
		this.adres = value;
	}
	
	public void setAdresKoresp(TAdres value)
	{
		this.adresKoresp = value;
	}
	
	public void setDaneIdentyfikacyjne(TPodmiot3 value)
	{
		this.daneIdentyfikacyjne = value;
	}
	
	public void setIDNabywcy(java.lang.String value)
	{
		this.idNabywcy = value;
	}
	
	public void setNrEORI(java.lang.String value)
	{
		this.nrEORI = value;
	}
	
	public void setNrKlienta(java.lang.String value)
	{
		this.nrKlienta = value;
	}
	
	public void setOpisRoli(java.lang.String value)
	{
		this.opisRoli = value;
	}

	public void setRola(java.math.BigInteger value)
	{
		this.rola = value;
	}
	
	public void setRolaInna(Byte value)
	{
		this.rolaInna = value;
	}
	
	public void setUdzial(java.math.BigDecimal value)
	{
		this.udzial = value;
	}

}
