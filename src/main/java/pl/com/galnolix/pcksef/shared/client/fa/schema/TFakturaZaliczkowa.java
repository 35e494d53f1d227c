/*
 * Carries two optional text numbers and a Byte marker as a Gson-mapped bean. The class enforces no
 * choice between them, so any combination, including all null, can be serialized.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TFakturaZaliczkowa
{
	@SerializedName("NrKSeFZN")
	protected Byte nrKSeFZN;
	@SerializedName("NrKSeFFaZaliczkowej")
	protected String nrKSeFFaZaliczkowej;
	@SerializedName("NrFaZaliczkowej")
	protected String nrFaZaliczkowej;
	
	public java.lang.String getNrFaZaliczkowej()
	{
		return nrFaZaliczkowej;
	}
	
	public java.lang.String getNrKSeFFaZaliczkowej()
	{
		return nrKSeFFaZaliczkowej;
	}
	
	/**
	 * Null when unset, so check for null before assigning the result to a byte.
	 */
	public Byte getNrKSeFZN()
	{
		return nrKSeFZN;
	}

	public void setNrFaZaliczkowej(java.lang.String value)
	{
		this.nrFaZaliczkowej = value;
	}
	
	public void setNrKSeFFaZaliczkowej(java.lang.String value)
	{
		this.nrKSeFFaZaliczkowej = value;
	}
	
	public void setNrKSeFZN(Byte value)
	{
		this.nrKSeFZN = value;
	}
	
}
