/*
 * Describes one ingredient of a packet: the packet's id, the ingredient product's id, its quantity
 * and value, a name and an automatic flag. Records come from a Struct row or from the six-argument
 * constructor and are saved with buildInsertSql and toParams. matches compares two records by
 * content. getIngredient resolves the ingredient product through PosDatabase and caches it.
 */
package app.catalog;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import app.db.result.UdrException;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.HashMap;

public class Ingredient implements SqlRecord {

	private int packetId = -1;
	private int ingredientId = -1;
	private int type = 1;
	private Decimal quantity = Amounts.ZERO;
	private Decimal value = Amounts.ZERO;
	private String name = "";
	private boolean isAuto = true;
	private int param1 = 0;
	/**
	 * Cache filled by getIngredient; it is package-visible, and nothing resets it when
	 * ingredientId changes.
	 */
	Product ingredientRef = null;

	/**
	 * On this path type keeps its default of 1 and param1 its default of 0.
	 */
	public Ingredient(int packetId, int ingredientId, Decimal quantity,
			Decimal value, String name, boolean isAuto) {
		super();
		this.packetId = packetId;
		this.ingredientId = ingredientId;
		this.quantity = quantity;
		this.value = value;
		this.name = name;
		this.isAuto = isAuto;
	}

	public Ingredient(Struct record) throws Exception {
		try {
			packetId = record.getInteger("PacketId");
			ingredientId = record.getInteger("IngredientId");
			type = record.getInteger("Type");
			quantity = Amounts.fromDecimal(record.getBigDecimal("Quantity"));
			value = Amounts.fromDecimal(record.getBigDecimal("Value"));
			name = record.getString("Name");
			isAuto = 1 == record.getInteger("IsAuto");
			// A null Param1 becomes 0. IsAuto, by contrast, is unboxed directly, so a null there
			// fails and is wrapped below.
			Integer param1Value = record.getInteger("Param1");
			param1 = (param1Value != null ? param1Value : 0);
		} catch (Exception e) {
			throw new Exception("Błąd parsowania rekordu Ingredient", e);
		}
	}

	public static HashMap<String, FieldType> fieldTypes() {
		HashMap<String, FieldType> result = new HashMap<>();
		result.put("PacketId", FieldType.INTEGER);
		result.put("IngredientId", FieldType.INTEGER);
		result.put("Type", FieldType.INTEGER);
		result.put("Quantity", FieldType.BIGDECIMAL);
		result.put("Value", FieldType.BIGDECIMAL);
		result.put("Name", FieldType.STRING);
		result.put("IsAuto", FieldType.INTEGER);
		result.put("Param1", FieldType.INTEGER);
		return result;
	}

	/**
	 * Compares quantity, value, the isAuto flag and name, and ignores the ids, type and param1.
	 * Two entries with different packet or ingredient ids therefore still match when those four
	 * agree. A null name throws NullPointerException.
	 */
	public boolean matches(Ingredient other) {
		if (getQuantity().compareTo2(other.getQuantity()) != 0)
			return false;
		if (getValue().compareTo2(other.getValue()) != 0)
			return false;
		if (isAuto() != other.isAuto())
			return false;
		if (!getName().equals(other.getName()))
			return false;
		return true;
	}

	public int getIngredientId() {
		return ingredientId;
	}

	public boolean isAuto() {
		return isAuto;
	}

	public String getName() {
		return name;
	}

	public int getPacketId() {
		return packetId;
	}

	/**
	 * Loads on the first call only. If getProduct returns null, the next call asks the database
	 * again, and a DatabaseException leaves the cache empty.
	 */
	public Product getIngredient(PosDatabase db) throws DatabaseException {
		if (ingredientRef == null)
			ingredientRef = db.getProduct(ingredientId);
		return ingredientRef;
	}

	/**
	 * Returns the packet id, so all ingredients of one packet report the same id.
	 */
	@Override
	public int getId() {
		return packetId;
	}

	public Decimal getQuantity() {
		return quantity;
	}

	public Decimal getValue() {
		return value;
	}

	public void setPacketId(int packetId) {
		this.packetId = packetId;
	}

	@Override
	public void setId(int id) {
	}

	@Override
	public String buildUpdateSql() {
		return "";
	}

	public void setQuantity(Decimal quantity) {
		this.quantity = quantity;
	}

	@Override
	public ArrayList<NamedValue> toParams() {
		ArrayList<NamedValue> result = new ArrayList<>();
		result.add(ValueFactory.createIntValue("PacketId", packetId));
		result.add(ValueFactory.createIntValue("IngredientId", ingredientId));
		result.add(ValueFactory.createIntValue("Type", type));
		result.add(ValueFactory.createNumber("Quantity", quantity));
		result.add(ValueFactory.createNumber("Value", value));
		result.add(ValueFactory.createString("Name", name));
		result.add(ValueFactory.createIntValue("IsAuto", isAuto ? 1 : 0));
		result.add(ValueFactory.createIntValue("Param1", param1));
		return result;
	}

	@Override
	public String buildInsertSql(boolean withId) {
		return "INSERT INTO Ingredient (PacketId, IngredientId, Type, Quantity, Value, Name, IsAuto, Param1)" + " VALUES" + " (:PacketId, :IngredientId, :Type, :Quantity, :Value, :Name, :IsAuto, :Param1)";
	}
}
