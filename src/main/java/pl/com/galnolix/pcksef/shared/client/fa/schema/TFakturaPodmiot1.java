/*
 * Groups one party's identification data, address, optional correspondence address, contact list
 * and further codes into a Gson-mapped bean. Fields are set and read through plain accessors,
 * except the contact list, which is created on demand and filled in place.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.util.ArrayList;

public class TFakturaPodmiot1
{
	@SerializedName("DaneIdentyfikacyjne")
	protected TPodmiot1 daneIdentyfikacyjne;
	@SerializedName("Adres")
	protected TAdres adres;
	@SerializedName("AdresKoresp")
	protected TFakturaPodmiot1AdresKoresp adresKoresp;
	@SerializedName("DaneKontaktowe")
	protected ArrayList daneKontaktowe;
	@SerializedName("PrefiksPodatnika")
	protected TKodyKrajowUE prefiksPodatnika;
	@SerializedName("NrEORI")
	protected String nrEORI;
	@SerializedName("StatusInfoPodatnika")
	protected BigInteger statusInfoPodatnika;
	
	public TAdres getAdres()
	{
		return adres;
	}
	
	public TFakturaPodmiot1AdresKoresp getAdresKoresp()
	{
		return adresKoresp;
	}
	
	public TPodmiot1 getDaneIdentyfikacyjne()
	{
		return daneIdentyfikacyjne;
	}
	
	/**
	 * Creates the raw list on the first call and returns the live instance; with no setter,
	 * callers add to it directly. After this call the field is non-null, so Gson emits an empty
	 * array instead of omitting the key.
	 */
	public ArrayList getDaneKontaktowe()
	{
		if(daneKontaktowe==null){daneKontaktowe = new ArrayList();}
		return daneKontaktowe;
	}

	public java.lang.String getNrEORI()
	{
		return nrEORI;
	}

	public TKodyKrajowUE getPrefiksPodatnika()
	{
		return prefiksPodatnika;
	}
	
	public java.math.BigInteger getStatusInfoPodatnika()
	{
		return statusInfoPodatnika;
	}
	
	public void setAdres(TAdres value)
	{
		this.adres = value;
	}
	
	public void setAdresKoresp(TFakturaPodmiot1AdresKoresp value)
	{
		this.adresKoresp = value;
	}
	
	public void setDaneIdentyfikacyjne(TPodmiot1 value)
	{
		this.daneIdentyfikacyjne = value;
	}
	
	public void setNrEORI(java.lang.String value)
	{
		this.nrEORI = value;
	}

	public void setPrefiksPodatnika(TKodyKrajowUE value)
	{
		this.prefiksPodatnika = value;
	}
	
	public void setStatusInfoPodatnika(java.math.BigInteger value)
	{
		this.statusInfoPodatnika = value;
	}
}
