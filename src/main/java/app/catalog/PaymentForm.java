/*
 * Holds one payment method: its name, payment type, card payment service, whether change may be
 * given, an external id and an optional numeric KSeF form id. It is built from a database row and
 * written back by running the SQL from getInsertQuery or getUpdateQuery with the named values from
 * getParameters. It can also be exported as a flat struct. ksefFormaId is final, so it is fixed at
 * construction and carried unchanged into clones.
 */
package app.catalog;

import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.UdrException;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentForm implements Cloneable
{
	private int id = 0;
	private boolean active = true;
	private String name = "";
	/**
	 * Cash is the default type, and it is also used when a row has no Type column.
	 */
	private PosDatabase.PaymentType type = PosDatabase.PaymentType.pt00_Cash;
	private String cardPaymentService = "";
	private boolean changeAllowed = true;
	private String externalId = "";
	/**
	 * Null when the row's KSeFFormaId is SQL NULL, or for a form made with the no-argument
	 * constructor; no setter changes it.
	 */
	private final Integer ksefFormaId;
	
	
	public PaymentForm()
	{
		this.ksefFormaId = null;
	}
	
	
	public PaymentForm(Struct rs) throws UdrException
	{
		// Missing columns fall back to values that differ from the field defaults: a missing id
		// gives -1, and a missing IsActive or IsChangeAllowed gives false.
		this.id = rs.hasField("PaymentFormId") ? rs.getInteger("PaymentFormId") : -1;

		if (rs.hasField("IsActive"))
		{
			this.active = rs.getBoolean("IsActive");
		}
		else
		{
			this.active = false;
		}

		if (rs.hasField("Name"))
		{
			this.name = rs.getString("Name");
		}
		else
		{
			this.name = "";
		}

		this.type = rs.hasField("Type") ? PosDatabase.PaymentType.fromValue(rs.getInteger("Type")) : PosDatabase.PaymentType.pt00_Cash;
		
		if (rs.hasField("CardPaymentService"))
		{
			this.cardPaymentService = rs.getString("CardPaymentService");
		}
		else
		{
			this.cardPaymentService = "";
		}
		this.changeAllowed = rs.hasField("IsChangeAllowed") ? rs.getBoolean("IsChangeAllowed") : false;

		if (rs.hasField("ExternalId"))
		{
			this.externalId = rs.getString("ExternalId");
		}
		else
		{
			this.externalId = "";
		}

		// Unlike the other columns, this one is tested with isNull rather than hasField, and its
		// decimal value is converted to an Integer.
		this.ksefFormaId = !rs.isNull("KSeFFormaId") ? RecordUtils.toInteger(rs.getBigDecimal("KSeFFormaId")) : null;
	}
	
	
	public static HashMap<String, Struct.FieldType> fieldTypes()
	{
		HashMap<String, Struct.FieldType> ret = new HashMap<String, Struct.FieldType>();
		ret.put("PaymentFormId", Struct.FieldType.INTEGER);
		ret.put("IsActive", Struct.FieldType.BOOLEAN);
		ret.put("Name", Struct.FieldType.STRING);
		ret.put("Type", Struct.FieldType.INTEGER);
		ret.put("CardPaymentService", Struct.FieldType.STRING);
		ret.put("IsChangeAllowed", Struct.FieldType.BOOLEAN);
		ret.put("KSeFFormaId", Struct.FieldType.BIGDECIMAL);
		ret.put("ExternalId", Struct.FieldType.STRING);
		return ret;
	}


	/**
	 * Shallow copy; the final ksefFormaId is copied along with the other fields.
	 */
	@Override
	public PaymentForm clone()
	{
		PaymentForm ret = null;
		
		try
		{
			ret = (PaymentForm)super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			ex.printStackTrace();
		}
		
		return ret;
	}


	public String getCardPaymentService()	
	{
		return cardPaymentService;
	}


	public String getExternalId()
	{
		return externalId;
	}


	public Integer getKsefCode(){
		return ksefFormaId;
	}


	public String getName()
	{
		return name;
	}


	public int getId()
	{
		return id;
	}

	
	public PosDatabase.PaymentType getType()
	{
		return type;
	}

	
	
	public boolean isActive()
	{
		return active;
	}


	public boolean isChangeAllowed()
	{
		return changeAllowed;
	}


	public void setActive(boolean active)
	{
		this.active = active;
	}


	public void setCardPaymentService(String cardPaymentService)
	{
		this.cardPaymentService = cardPaymentService;
	}


	public void setChangeAllowed(boolean changeAllowed)
	{
		this.changeAllowed = changeAllowed;
	}


	public void setExternalId(String externalId)
	{
		this.externalId = externalId;
	}


	public void setName(String name)
	{
		this.name = name;
	}


	public void setId(int val)
	{
		this.id = val;
	}
	

	public void setType(PosDatabase.PaymentType val)
	{
		this.type = val;
	}
	
	
	/**
	 * Placeholder names match getParameters; Creation and LastUpdate are filled by GETDATE().
	 */
	public String getInsertQuery(boolean includeId)
	{
		return "INSERT INTO PaymentForm ("
				+ (includeId ? "PaymentFormId, " : "")
				+ "IsActive, Name, Type, CardPaymentService, IsChangeAllowed, KSeFFormaId, ExternalId, Creation, LastUpdate) VALUES ("
				+ (includeId ? ":PaymentFormId, " : "")
				+ ":IsActive, :Name, :Type, :CardPaymentService, :IsChangeAllowed, :KSeFFormaId, :ExternalId, GETDATE(), GETDATE())";
	}


	/**
	 * The list always carries every placeholder that either query might use, including
	 * PaymentFormId and CardPaymentService. Booleans become 1 or 0, and KSeFFormaId is passed
	 * through createIntegerValue as the boxed, possibly null Integer.
	 */
	public ArrayList<NamedValue> getParameters()
	{
		ArrayList<NamedValue> ret = new ArrayList<NamedValue>();
		
		ret.add(ValueFactory.createIntValue("PaymentFormId", id));
		ret.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));
		ret.add(ValueFactory.createString("Name", name));
		ret.add(ValueFactory.createIntValue("Type", type.getValue()));
		ret.add(ValueFactory.createString("CardPaymentService", cardPaymentService));
		ret.add(ValueFactory.createIntValue("IsChangeAllowed", changeAllowed ? 1 : 0));
		ret.add(ValueFactory.createIntegerValue("KSeFFormaId", ksefFormaId));
		ret.add(ValueFactory.createString("ExternalId", externalId));
		
		return ret;
	}


	/**
	 * Renders the type, a dash, then the name in double quotes.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("");
		sb.append(type.toString());
		sb.append('-');
		sb.append('"');
		sb.append(name);
		sb.append('"');
		return sb.toString();
	}


	/**
	 * When includeCps is false, the CardPaymentService column is left out of the SET list, so its
	 * stored value stays unchanged.
	 */
	public String getUpdateQuery(boolean includeCps)
	{
		return "UPDATE PaymentForm SET "
				+ "IsActive = :IsActive, "
				+ "Name = :Name, Type = :Type, "
				+ (includeCps ? "CardPaymentService = :CardPaymentService, " : "")
				+ "IsChangeAllowed = :IsChangeAllowed, "
				+ "KSeFFormaId = :KSeFFormaId, "
				+ "ExternalId = :ExternalId, LastUpdate = GETDATE() WHERE PaymentFormId = :PaymentFormId";
	}


	/**
	 * The KSeF form id is not exported, booleans become 1 or 0, and a null card payment service is
	 * written as an empty string.
	 */
	public Struct toExportStruct(PosDatabase db)
	{
		MapStruct ret = new MapStruct();
		
		ret.putInteger("PaymentFormId", id);
		ret.putString("ExternalId", externalId);
		ret.putInteger("IsActive", active ? 1 : 0);
		ret.putInteger("Type", type.getValue());
		ret.putString("Name", name);
		ret.putInteger("IsChangeAllowed", changeAllowed ? 1 : 0);
		ret.putString("CardPaymentService", cardPaymentService != null ? cardPaymentService : "");
		
		return ret;
	}
}
