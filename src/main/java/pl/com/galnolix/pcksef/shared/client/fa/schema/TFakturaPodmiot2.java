/*
 * Holds a party's identification, addresses, contact list and identifier fields as a Gson-mapped
 * bean with plain accessors. Unlike TFakturaPodmiot1, its correspondence address accepts any
 * TAdres.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.util.ArrayList;

public class TFakturaPodmiot2
{
	@SerializedName("DaneIdentyfikacyjne")
	protected TPodmiot2 daneIdentyfikacyjne;
	@SerializedName("Adres")
	protected TAdres adres;
	@SerializedName("AdresKoresp")
	protected TAdres adresKoresp;
	@SerializedName("DaneKontaktowe")
	protected ArrayList daneKontaktowe;
	/**
	 * GV and JST are unbounded BigInteger values with no range check here. When null, Gson leaves
	 * them out of the output under its default settings.
	 */
	@SerializedName("GV")
	protected BigInteger gv;
	@SerializedName("NrKlienta")
	protected String nrKlienta;
	@SerializedName("IDNabywcy")
	protected String idNabywcy;
	@SerializedName("NrEORI")
	protected String nrEORI;
	@SerializedName("JST")
	protected BigInteger jst;
	
	public TAdres getAdres()
	{
		return adres;
	}
	
	public TAdres getAdresKoresp()
	{
		return adresKoresp;
	}
	
	public TPodmiot2 getDaneIdentyfikacyjne()
	{
		return daneIdentyfikacyjne;
	}
	
	/**
	 * Lazily creates the raw list and returns the live instance. With no element type, Gson reads
	 * JSON objects inside it as generic maps rather than as a model class.
	 */
	public ArrayList getDaneKontaktowe()
	{
		if(daneKontaktowe==null){daneKontaktowe = new ArrayList();}
		return daneKontaktowe;
	}
	
	public java.math.BigInteger getGV()
	{
		return gv;
	}
	
	public java.lang.String getIDNabywcy()
	{
		return idNabywcy;
	}
	
	public java.math.BigInteger getJST()
	{
		return jst;
	}
	
	public java.lang.String getNrEORI()
	{
		return nrEORI;
	}

	public java.lang.String getNrKlienta()
	{
		return nrKlienta;
	}
	
	public void setAdres(TAdres value)
	{
		this.adres = value;
	}
	
	public void setAdresKoresp(TAdres value)
	{
		this.adresKoresp = value;
	}
	
	public void setDaneIdentyfikacyjne(TPodmiot2 value)
	{
		this.daneIdentyfikacyjne = value;
	}

	public void setGV(java.math.BigInteger value)
	{
		this.gv = value;
	}
	
	public void setIDNabywcy(java.lang.String value)
	{
		this.idNabywcy = value;
	}
	
	public void setJST(java.math.BigInteger value)
	{
		this.jst = value;
	}
	
	public void setNrEORI(java.lang.String value)
	{
		this.nrEORI = value;
	}
	
	public void setNrKlienta(java.lang.String value)
	{
		this.nrKlienta = value;
	}
}
