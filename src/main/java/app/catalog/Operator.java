/*
 * Operator models one operator account: it is built from a database row (a Struct) or with
 * defaults, edited through setters, and written back through buildInsertSql or getUpdateSql
 * together with the named values from getParameters. The password is kept only in encoded form,
 * and the login name is the variable part of its key, so setPassword and getPlainPassword both
 * depend on the current loginName. validate checks the fields before saving. toExportStruct maps
 * the same state onto a separate export layout with its own field names and a text role key.
 */
package app.catalog;

import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.resources.ResourceIds2;
import app.ui.AppContext;
import crypto.des.CryptException;
import crypto.des.DesFacade;
import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import velmevan.IdFactories;

public class Operator implements Cloneable {
  private Integer operatorId;
  private Integer profileId;
  private Integer number;
  private String firstName;
  private String familyName;
  private String loginName;
  private Boolean active;
  private String description;
  private OperatorProfile.OperatorRole type;
  private String password;
  private Integer billerReceiptCount;
  private String idCardCode;
  private String externalId;
  
  /**
   * Unboxes the stored id, so it needs an id loaded from the row or set by setOperatorId or the
   * no-argument constructor.
   */
  public int getOperatorId()
  {
    return this.operatorId.intValue();
  }

  public Integer getId()
  {
    return this.operatorId;
  }
  
  /**
   * A missing profile reads as -1, the same value validate rejects as below zero.
   */
  public int getProfileId()
  {
    return this.profileId != null ? this.profileId.intValue() : -1;
  }
  
  public String getLoginName()
  {
    return this.loginName;
  }
  
  public String getIdCardCode()
  {
    return this.idCardCode;
  }
  
  public boolean isActive()
  {
    return this.active.booleanValue();
  }
  
  public int getNumber()
  {
    return this.number.intValue();
  }
  
  public OperatorProfile.OperatorRole getType()
  {
    return this.type;
  }

  public OperatorProfile.OperatorRole getRole()
  {
    return this.type;
  }
  
  public String getFullName()
  {
    return StringUtils.joinFullName(this.firstName, this.familyName);
  }

  public String getName()
  {
    return getFullName();
  }
  
  public String getFirstName()
  {
    return this.firstName;
  }
  
  public String getFamilyName()
  {
    return this.familyName;
  }
  
  /**
   * Decodes with the current login name as key, so it only gives back the text passed to
   * setPassword if loginName has not changed since.
   */
  public String getPlainPassword()
    throws CryptException
  {
    return decrypt(this.loginName, this.password);
  }
  
  public String getDescription()
  {
    return this.description;
  }
  
  public String getExternalId()
  {
    return this.externalId;
  }
  
  public void setOperatorId(int operatorId)
  {
    this.operatorId = Integer.valueOf(operatorId);
  }
  
  public void setActive(boolean active)
  {
    this.active = Boolean.valueOf(active);
  }
  
  public void setLoginName(String loginName)
  {
    this.loginName = loginName;
  }
  
  /**
   * Encodes with the current loginName, so set the login name first; calling this before
   * setLoginName ties the stored value to the older name.
   */
  public void setPassword(String password)
    throws CryptException
  {
    this.password = encrypt(this.loginName, password);
  }
  
  public void setIdCardCode(String idCardCode)
  {
    this.idCardCode = idCardCode;
  }
  
  public void setFamilyName(String familyName)
  {
    this.familyName = familyName;
  }
  
  public void setFirstName(String fn)
  {
    this.firstName = fn;
  }
  
  public void setNumber(int number)
  {
    this.number = Integer.valueOf(number);
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public void setProfileId(int profileId)
  {
    this.profileId = Integer.valueOf(profileId);
  }
  
  public void setExternalId(String externalId)
  {
    this.externalId = externalId;
  }
  
  /**
   * The row's encoded text is transformed back and then passed through normalizeDecrypted to undo
   * the preparation done in encrypt.
   */
  private String decrypt(String key, String encoded)
    throws CryptException
  {
    String decoded = DesFacade.transform(true, "DEFAULT_KEY_PLACEHOLDER", key, encoded);
    return StringUtils.normalizeDecrypted(decoded);
  }
  
  private String encrypt(String key, String txt)
    throws CryptException
  {
    return DesFacade.transformToString(true, "DEFAULT_KEY_PLACEHOLDER", key, StringUtils.prepareForEncryption(txt), false);
  }
  
  /**
   * Each column is optional: a missing Number, OperatorId, ProfileId, Password, BillerReceiptCount
   * or ExternalId stays null, missing text columns become empty strings, IsActive defaults to true
   * and Type to Cashier.
   */
  public Operator(Struct dataItem)
  {
    if (dataItem.hasField("OperatorId")) {
      this.operatorId = dataItem.getInteger("OperatorId");
    } else {
      this.operatorId = null;
    }
    if (dataItem.hasField("ProfileId")) {
      this.profileId = dataItem.getInteger("ProfileId");
    } else {
      this.profileId = null;
    }
    this.active = (dataItem.hasField("IsActive") ? dataItem.getBoolean("IsActive") : Boolean.valueOf(true));
    if (dataItem.hasField("Number")) {
      this.number = dataItem.getInteger("Number");
    } else {
      this.number = null;
    }
    if (dataItem.hasField("FirstName")) {
      this.firstName = dataItem.getString("FirstName");
    } else {
      this.firstName = "";
    }
    if (dataItem.hasField("FamilyName")) {
      this.familyName = dataItem.getString("FamilyName");
    } else {
      this.familyName = "";
    }
    if (dataItem.hasField("LoginName")) {
      this.loginName = dataItem.getString("LoginName");
    } else {
      this.loginName = "";
    }
    if (dataItem.hasField("Password")) {
      this.password = dataItem.getString("Password");
    } else {
      this.password = null;
    }
    if (dataItem.hasField("IdCardCode")) {
      this.idCardCode = dataItem.getString("IdCardCode");
    } else {
      this.idCardCode = "";
    }
    // A column that is present but null still becomes empty here, unlike a null Password or
    // ExternalId.
    if (this.idCardCode == null) {
      this.idCardCode = "";
    }
    if (dataItem.hasField("Description")) {
      this.description = dataItem.getString("Description");
    } else {
      this.description = "";
    }
    if (dataItem.hasField("BillerReceiptCount")) {
      this.billerReceiptCount = dataItem.getInteger("BillerReceiptCount");
    } else {
      this.billerReceiptCount = null;
    }
    if (dataItem.hasField("ExternalId")) {
      this.externalId = dataItem.getString("ExternalId");
    } else {
      this.externalId = null;
    }
    if (dataItem.hasField("Type")) {
      this.type = OperatorProfile.OperatorRole.fromCode(dataItem.getInteger("Type").intValue());
    } else {
      this.type = OperatorProfile.OperatorRole.Cashier;
    }
    if (this.familyName == null) {
      this.familyName = "";
    }
    if (this.firstName == null) {
      this.firstName = "";
    }
    // Guarantees a non-empty display name: a row with FirstName null and FamilyName empty ends up
    // with familyName "-", so getFullName never joins two blanks.
    if ((this.familyName.isEmpty()) && (this.firstName.isEmpty())) {
      this.familyName = "-";
    }
  }
  
  /**
   * Every numeric field starts at -1, so a new operator fails validate on the profile until
   * setProfileId and setNumber give real values.
   */
  public Operator()
  {
    Integer defaultInt = Integer.valueOf(-1);
    this.operatorId = defaultInt;
    this.profileId = defaultInt;
    this.number = defaultInt;
    this.firstName = "";
    this.familyName = "";
    this.loginName = "";
    this.password = "";
    this.idCardCode = "";
    this.active = Boolean.valueOf(true);
    this.description = "";
    this.type = OperatorProfile.OperatorRole.Cashier;
  }
  
  /**
   * Lists the column names and types the constructor reads, for callers that need to describe or
   * fetch an operator row.
   */
  public static HashMap<String, Struct.FieldType> getFieldTypes()
  {
    HashMap<String, Struct.FieldType> ret = new HashMap();
    ret.put("OperatorId", Struct.FieldType.INTEGER);
    ret.put("IsActive", Struct.FieldType.BOOLEAN);
    ret.put("ProfileId", Struct.FieldType.INTEGER);
    ret.put("Number", Struct.FieldType.INTEGER);
    ret.put("FirstName", Struct.FieldType.STRING);
    ret.put("FamilyName", Struct.FieldType.STRING);
    ret.put("LoginName", Struct.FieldType.STRING);
    ret.put("Password", Struct.FieldType.STRING);
    ret.put("IdCardCode", Struct.FieldType.STRING);
    ret.put("Description", Struct.FieldType.STRING);
    ret.put("BillerReceiptCount", Struct.FieldType.INTEGER);
    ret.put("ExternalId", Struct.FieldType.STRING);
    ret.put("Type", Struct.FieldType.INTEGER);
    return ret;
  }
  
  /**
   * With true the caller supplies OperatorId as a parameter; with false the column is left out of
   * the insert. IsOffline is always written as 0 and both timestamps come from the database's
   * GETDATE().
   */
  public String buildInsertSql(boolean requireOperatorId)
  {
    String operId = requireOperatorId ? "OperatorId, " : "";
    String operId2 = requireOperatorId ? ":OperatorId, " : "";
    return "INSERT INTO Operator (" + operId + "ProfileId, IsActive, Number, FirstName, FamilyName, LoginName, IsOffline, Password, IdCardCode, Description, ExternalId, Creation, LastUpdate) VALUES (" + operId2 + ":ProfileId, :IsActive, :Number, :FirstName, :FamilyName, :LoginName, 0, :Password, :IdCardCode, :Description, :ExternalId, GETDATE(), GETDATE())";
  }
  
  /**
   * One list serves both statements: it holds OperatorId even when the insert leaves it out,
   * because the update's WHERE clause binds :OperatorId. IsActive goes out as 1 or 0.
   */
  public ArrayList<NamedValue> getParameters()
  {
    ArrayList<NamedValue> parameters = new ArrayList();
    
    parameters.add(ValueFactory.createIntegerValue("OperatorId", this.operatorId));
    parameters.add(ValueFactory.createIntegerValue("ProfileId", this.profileId));
    parameters.add(ValueFactory.createIntValue("IsActive", this.active.booleanValue() ? 1 : 0));
    parameters.add(ValueFactory.createIntegerValue("Number", this.number));
    parameters.add(ValueFactory.createString("FirstName", this.firstName));
    parameters.add(ValueFactory.createString("FamilyName", this.familyName));
    parameters.add(ValueFactory.createString("LoginName", this.loginName));
    parameters.add(ValueFactory.createString("Password", this.password));
    parameters.add(ValueFactory.createString("IdCardCode", this.idCardCode));
    parameters.add(ValueFactory.createString("Description", this.description));
    parameters.add(ValueFactory.createString("ExternalId", this.externalId));
    
    return parameters;
  }
  
  public String getUpdateSql()
  {
    return "UPDATE Operator SET ProfileId = :ProfileId, IsActive = :IsActive, Number = :Number, FirstName = :FirstName, FamilyName = :FamilyName, LoginName = :LoginName, IsOffline = 0, Password = :Password, IdCardCode = :IdCardCode, Description = :Description, ExternalId = :ExternalId, LastUpdate = GETDATE() WHERE OperatorId = :OperatorId";
  }
  
  public void validate()
    throws CodedException
  {
    // Checks run in order and the first failure throws, with an error code naming the field; a
    // default-constructed operator fails here on profile -1 before the number or password is
    // looked at.
    if (this.profileId.intValue() < 0) {
      throw new CodedException(AppContext.getContext().getString(ResourceIds2.operatorProfileError), ValueType2.vt09_Profile.getCode());
    }
    if (this.number.intValue() <= 0) {
      throw new CodedException(AppContext.getContext().getString(ResourceIds2.operatorNumberError), ValueType2.vt01_Number.getCode());
    }
    if (this.password.isEmpty()) {
      throw new CodedException(AppContext.getContext().getString(ResourceIds2.operatorPasswordError), ValueType2.vt05_Password1.getCode());
    }
    // Allows at most 255 characters; a description of 256 characters is rejected.
    if (this.description.length() > 255) {
      throw new CodedException(AppContext.getContext().getString(ResourceIds2.operatorDescriptionError), ValueType2.vt08_Description.getCode());
    }
  }
  
  /**
   * The export names differ from the table columns: IsDeleted is the inverse of active, Identifier
   * holds the login name, FamilyName receives the joined full name and the password is exported
   * still encoded.
   */
  public Struct toExportStruct(PosDatabase db)
  {
    MapStruct ret = new MapStruct();
    
    ret.putIdentifier("OperatorId", IdFactories.create().ofInt(this.operatorId));
    
    ret.putBoolean("IsDeleted", !this.active.booleanValue());
    ret.putString("Identifier", this.loginName);
    ret.putString("guid", "");
    ret.putString("EncodedPassword", this.password);
    
    ret.putString("FamilyName", getFullName());
    ret.putInteger("CashierNumber", this.number);
    ret.putString("IdCardCode", this.idCardCode);
    
    ret.putBoolean("IsCarDriver", Boolean.valueOf(false));
    
    String operatorType;
    switch (this.type)
    {
    case Cashier: 
      operatorType = "CASHIER";
      break;
    case Manager: 
      operatorType = "MANAGER";
      break;
    case Supervisor: 
      operatorType = "SUPERVISOR";
      break;
    case Service: 
      operatorType = "SERVICE";
      break;
    // Any role other than the four named ones is exported as NONE.
    default: 
      operatorType = "NONE";
    }
    ret.putString("rolekey", operatorType);
    return ret;
  }
  
  /**
   * A field-by-field copy; all fields hold immutable values (boxed numbers, strings, an enum), so
   * changing the copy through setters does not affect the original. Since the class implements
   * Cloneable, the null return is not reached through Object.clone.
   */
  public Operator clone()
  {
		try {
			return (Operator)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return null;
	}
  
  
  /**
   * Gives the id in brackets followed by the full name, for example "[7] " plus the joined name,
   * and needs a non-null operatorId.
   */
  public String toString()
  {
    return "[" + String.valueOf(getOperatorId()) + "] " + getFullName();
  }
}
