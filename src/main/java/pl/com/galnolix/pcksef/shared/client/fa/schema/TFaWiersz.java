/*
 * Holds one row of the structure as a plain mutable bean that Gson maps to and from JSON, using
 * each field's SerializedName string as the key. By default Gson reads and writes the fields
 * directly by reflection, so the getters and setters serve Java callers only and play no part in
 * conversion. Every field is a reference type and starts null. Under Gson's default settings a
 * null field is left out of the output, so an unset value and an absent key look the same. No
 * method validates, copies or derives anything.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

public class TFaWiersz
{
	/**
	 * Each field is annotated with SerializedName and a string that matches the getter/setter name in its own
	 * casing, so a renamed field keeps its label only if the annotation string stays unchanged.
	 */
	@SerializedName("NrWierszaFa")
	protected BigInteger nrWierszaFa;
	/**
	 * Exposed through getUUID and setUUID, so the Java accessor name differs from both the field
	 * name and the JSON key UU_ID.
	 */
	@SerializedName("UU_ID")
	protected String uu_id;
	/**
	 * Gson has no dedicated adapter for XMLGregorianCalendar, so the JSON form of this value
	 * depends on how the Gson instance in use is configured. The getter and setter share the
	 * mutable calendar object itself rather than a copy.
	 */
	@SerializedName("P_6A")
	protected XMLGregorianCalendar p_6A;
	@SerializedName("P_7")
	protected String p_7;
	@SerializedName("Indeks")
	protected String indeks;
	@SerializedName("GTIN")
	protected String gtin;
	@SerializedName("PKWiU")
	protected String pkWiU;
	@SerializedName("CN")
	protected String cn;
	@SerializedName("PKOB")
	protected String pkob;
	@SerializedName("P_8A")
	protected String p_8A;
	/**
	 * BigDecimal keeps its scale through Gson, so an input of 2.50 is written back as 2.50.
	 * Compare amounts with compareTo, because equals treats 2.50 and 2.5 as different.
	 */
	@SerializedName("P_8B")
	protected BigDecimal p_8B;
	@SerializedName("P_9A")
	protected BigDecimal p_9A;
	@SerializedName("P_9B")
	protected BigDecimal p_9B;
	@SerializedName("P_10")
	protected BigDecimal p_10;
	@SerializedName("P_11")
	protected BigDecimal p_11;
	@SerializedName("P_11A")
	protected BigDecimal p_11A;
	@SerializedName("P_11Vat")
	protected BigDecimal p_11Vat;
	@SerializedName("P_12")
	protected String p_12;
	@SerializedName("P_12_XII")
	protected BigDecimal p_12_XII;
	/**
	 * Boxed Byte, so that null, meaning not set, stays distinct from 0.
	 */
	@SerializedName("P_12_Zal_15")
	protected Byte p_12_Zal_15;
	@SerializedName("KwotaAkcyzy")
	protected BigDecimal kwotaAkcyzy;
	/**
	 * Gson writes the enum by its constant name, for example GTU_05. By default it yields null for
	 * an input string that matches no constant.
	 */
	@SerializedName("GTU")
	protected TGTU gtu;
	@SerializedName("Procedura")
	protected TOznaczenieProcedury procedura;
	@SerializedName("KursWaluty")
	protected BigDecimal kursWaluty;
	@SerializedName("StanPrzed")
	protected Byte stanPrzed;
	
	public java.lang.String getCN()
	{
		return cn;
	}
	
	public java.lang.String getGTIN()
	{
		return gtin;
	}
	
	public pl.com.galnolix.pcksef.shared.client.fa.schema.TGTU getGTU()
	{
		return gtu;
	}
	
	public java.lang.String getIndeks()
	{
		return indeks;
	}
	
	public java.math.BigDecimal getKursWaluty()
	{
		return kursWaluty;
	}
	
	public java.math.BigDecimal getKwotaAkcyzy()
	{
		return kwotaAkcyzy;
	}
	
	public java.math.BigInteger getNrWierszaFa()
	{
		return nrWierszaFa;
	}

	public java.lang.String getPKOB()
	{
		return pkob;
	}
	
	public java.lang.String getPKWiU()
	{
		return pkWiU;
	}
	
	public java.math.BigDecimal getP_10()
	{
		return p_10;
	}
	
	public java.math.BigDecimal getP_11()
	{
		return p_11;
	}
	
	public java.math.BigDecimal getP_11A()
	{
		return p_11A;
	}
	
	public java.math.BigDecimal getP_11Vat()
	{
		return p_11Vat;
	}
	
	public java.lang.String getP_12()
	{
		return p_12;
	}
	
	public java.math.BigDecimal getP_12_XII()
	{
		return p_12_XII;
	}
	
	/**
	 * Returns null when unset, and unboxing that result into a byte throws NullPointerException.
	 */
	public Byte getP_12_Zal_15()
	{
		return p_12_Zal_15;
	}
	
	public javax.xml.datatype.XMLGregorianCalendar getP_6A()
	{
		return p_6A;
	}
	
	public java.lang.String getP_7()
	{
		return p_7;
	}
	
	public java.lang.String getP_8A()
	{
		return p_8A;
	}
	
	public java.math.BigDecimal getP_8B()
	{
		return p_8B;
	}
	
	public java.math.BigDecimal getP_9A()
	{
		return p_9A;
	}
	
	public java.math.BigDecimal getP_9B()
	{
		return p_9B;
	}
	
	public TOznaczenieProcedury getProcedura()
	{
		return procedura;
	}
	
	public Byte getStanPrzed()
	{
		return stanPrzed;
	}

	public String getUUID()
	{
		return uu_id;
	}
	
	public void setCN(String value)
	{
		this.cn = value;
	}
	
	public void setGTIN(String value)
	{
		this.gtin = value;
	}
	
	public void setGTU(TGTU value)
	{
		this.gtu = value;
	}
	
	public void setIndeks(String value)
	{
		this.indeks = value;
	}
	
	public void setKursWaluty(BigDecimal value)
	{
		this.kursWaluty = value;
	}
	
	public void setKwotaAkcyzy(java.math.BigDecimal value)
	{
		this.kwotaAkcyzy = value;
	}
	
	public void setNrWierszaFa(java.math.BigInteger value)
	{
		this.nrWierszaFa = value;
	}
	
	public void setPKOB(String value)
	{
		this.pkob = value;
	}
	
	public void setPKWiU(String value)
	{
		this.pkWiU = value;
	}
	
	public void setP_10(BigDecimal value)
	{
		this.p_10 = value;
	}
	
	public void setP_11(BigDecimal value)
	{
		this.p_11 = value;
	}
	
	public void setP_11A(BigDecimal value)
	{
		this.p_11A = value;
	}
	
	public void setP_11Vat(BigDecimal value)
	{
		this.p_11Vat = value;
	}
	
	public void setP_12(java.lang.String value)
	{
		this.p_12 = value;
	}
	
	public void setP_12_XII(BigDecimal value)
	{
		this.p_12_XII = value;
	}
	
	public void setP_12_Zal_15(Byte value)
	{
		this.p_12_Zal_15 = value;
	}
	
	public void setP_6A(javax.xml.datatype.XMLGregorianCalendar value)
	{
		this.p_6A = value;
	}
	
	public void setP_7(String value)
	{
		this.p_7 = value;
	}
	
	public void setP_8A(String value)
	{
		this.p_8A = value;
	}
	
	public void setP_8B(BigDecimal value)
	{
		this.p_8B = value;
	}
	
	public void setP_9A(BigDecimal value)
	{
		this.p_9A = value;
	}
	
	public void setP_9B(BigDecimal value)
	{
		this.p_9B = value;
	}
	
	public void setProcedura(TOznaczenieProcedury value)
	{
		this.procedura = value;
	}
	
	public void setStanPrzed(Byte value)
	{
		this.stanPrzed = value;
	}
	
	public void setUUID(java.lang.String value)
	{
		this.uu_id = value;
	}
}
