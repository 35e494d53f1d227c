/*
 * Represents one Image row for saving through SqlRecord. The Struct constructor loads its
 * metadata, toParams binds every field by name, and buildInsertSql and buildUpdateSql give the
 * matching statements. The image bytes live in img and are set only through setImg. Neither the
 * constructor nor fieldTypes touches an Img column, so a loaded record holds a null img.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import datetime.CalendarDate;
import datetime.DateUtils;
import java.util.ArrayList;
import java.util.HashMap;

public class Image2 implements Cloneable, SqlRecord{

	private int imageId = 0;
	private byte[] img = null;
	/**
	 * Set only through setSize; nothing here derives it from the length of img.
	 */
	private int size = 0;
	private String name = "";
	private String describe = "";
	/**
	 * Stored and bound as a plain int, not as a boolean.
	 */
	private int isActive = 0;
	private String externalId = "";
	private int groupType = 0;
	private CalendarDate creation;
	private CalendarDate lastUpdate;

	public Image2() {
		super();
	}

	/**
	 * Reads every column that fieldTypes lists and converts the two timestamps with
	 * DateUtils.fromDate.
	 */
	public Image2(Struct struct) {
		this.imageId = struct.getInteger("ImageId");
		this.size = struct.getInteger("Size");
		this.name = struct.getString("Name");
		this.describe = struct.getString("Describe");
		this.isActive = struct.getInteger("IsActive");
		this.externalId = struct.getString("ExternalId");
		this.groupType = struct.getInteger("GroupType");
		this.creation = DateUtils.fromDate(struct.getDate("Creation"));
		this.lastUpdate = DateUtils.fromDate(struct.getDate("LastUpdate"));
	}

	public static HashMap<String, Struct.FieldType> fieldTypes(){
		HashMap<String, Struct.FieldType> result = new HashMap<String, Struct.FieldType>();
		result.put("ImageId"	, Struct.FieldType.INTEGER);
		result.put("Size"	, Struct.FieldType.INTEGER);
		result.put("Name"	, Struct.FieldType.STRING);
		result.put("Describe"	, Struct.FieldType.STRING);
		result.put("IsActive"	, Struct.FieldType.INTEGER);
		result.put("ExternalId"	, Struct.FieldType.STRING);
		result.put("GroupType"	, Struct.FieldType.INTEGER);
		result.put("Creation"	, Struct.FieldType.DATE);
		result.put("LastUpdate"	, Struct.FieldType.DATE);
		return result;
	}

	/**
	 * super.clone copies the fields one by one, so the copy shares the same img array with the
	 * original. The catch could only run if Cloneable were dropped, and then null is returned.
	 */
	public Image2 clone(){
		Image2 result = null;
		try {
			result = (Image2)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}

	//getters

	public int getImageId() {
		return imageId;
	}

	public byte[] getImg() {
		return img;
	}

	public String getName() {
		return name;
	}

	//setters

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	//interface SqlRecord

	@Override
	public ArrayList<NamedValue> toParams() {
		ArrayList<NamedValue> result = new ArrayList<>();
		result.add(ValueFactory.createIntValue("Img"	, 1));
		result.add(ValueFactory.createIntValue("Size"	, size));
		result.add(ValueFactory.createString("Name"	, name));
		result.add(ValueFactory.createString("Describe"	, describe));
		result.add(ValueFactory.createIntValue("IsActive"	, isActive));
		result.add(ValueFactory.createString("ExternalId"	, externalId));
		result.add(ValueFactory.createIntValue("GroupType"	, groupType));
		result.add(ValueFactory.createTimestamp("Creation"	, creation));
		result.add(ValueFactory.createTimestamp("LastUpdate"	, lastUpdate));
		result.add(ValueFactory.createIntValue("ImageId"	, imageId));
		return result;
	}

    /**
     * ImageId is not in the column list. Creation and LastUpdate come from the fields here, unlike
     * Country and Store, whose SQL uses GETDATE().
     */
    @Override public String buildInsertSql(boolean withId){
    	return "INSERT INTO Image (Img, Size, Name, Describe, IsActive, ExternalId, GroupType, Creation, LastUpdate) VALUES (:Img, :Size, :Name, :Describe, :IsActive, :ExternalId, :GroupType, :Creation, :LastUpdate) ";
	}

    /**
     * The WHERE clause uses :ImageId, which toParams binds.
     */
    @Override public String buildUpdateSql(){
    	return "UPDATE Image SET Img = :Img, Size = :Size, Name = :Name, Describe = :Describe, IsActive = :IsActive, ExternalId = :ExternalId, GroupType = :GroupType, Creation = :Creation, LastUpdate = :LastUpdate WHERE ImageId =:ImageId  ";
	}

    public void setId(int id) {}

	public int getId(){
		return -1;
	}

	/**
	 * Keeps the array reference as given, so later changes to the caller's array show through
	 * getImg.
	 */
	public void setImg(byte[] img) {
		this.img = img;
	}

	public void setIsActive(int isActive) {
		this.isActive = isActive;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(int size) {
		this.size = size;
	}

}
