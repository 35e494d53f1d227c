/*
 * Maps a row of the Pos table to an object and back. getFieldTypes declares the column types a
 * Struct row carries, the Struct constructor reads those columns, and the two SQL builders use
 * named placeholders that toParams fills. Because one set of column names links all four, renaming
 * a column means changing each of them. Creation and LastUpdate are set by the database with
 * GETDATE() instead of being passed as parameters.
 */
package app.db;

import java.util.ArrayList;
import java.util.HashMap;

import app.catalog.SqlRecord;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;

import app.db.result.Struct;

public class Pos implements SqlRecord {
	private final String externalId;
	private final boolean active;
	private final int posGroupId;
	private String name;
	private final int type;
	private int number;
	private int id;

	/**
	 * Builds an unsaved record with id -1, group 1, an empty name and external id, and active set
	 * to true; setId assigns the real id later.
	 */
	public Pos(int n, int t) {
		this.id = -1;
		this.number = n;
		this.type = 0;
		this.posGroupId = 1;
		this.name = "";
		this.active = true;
		this.externalId = "";
	}

	/**
	 * Reads each column under the names listed in getFieldTypes, so the row must contain all
	 * seven.
	 */
	public Pos(Struct rec) {
		this.id = rec.getInteger("PosId");
		this.number = rec.getInteger("Number");
		this.type = rec.getInteger("Type");
		this.posGroupId = rec.getInteger("PosGroupId");
		this.name = rec.getString("Name");
		this.active = rec.getBoolean("IsActive");
		this.externalId = rec.getString("ExternalId");
	}

	public static HashMap<String, Struct.FieldType> getFieldTypes() {
		HashMap<String, Struct.FieldType> ft =
				new HashMap<>();
		ft.put("PosId", Struct.FieldType.INTEGER);
		ft.put("Number", Struct.FieldType.INTEGER);
		ft.put("Type", Struct.FieldType.INTEGER);
		ft.put("PosGroupId", Struct.FieldType.INTEGER);
		ft.put("Name", Struct.FieldType.STRING);
		ft.put("IsActive", Struct.FieldType.BOOLEAN);
		ft.put("ExternalId", Struct.FieldType.STRING);

		return ft;
	}

	public String getName() {
		return this.name;
	}

	public int getPosGroupId() {
		return posGroupId;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int n) {
		this.number = n;
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public void setId(int value) {
		this.id = value;
	}

	@Override
	public String buildUpdateSql() {
		// Finds the row by PosId and refreshes LastUpdate on every update.
		StringBuilder sb =new StringBuilder().append("UPDATE Pos SET PosGroupId = :PosGroupId, ").append("Type = :Type, ").append("Name = :Name, ").append("Number = :Number, ").append("IsActive = :IsActive, ").append("ExternalId = :ExternalId, ").append("LastUpdate = GETDATE() ").append("WHERE PosId = :PosId");
		return sb.toString();
	}

	@Override
	public ArrayList<NamedValue> toParams() {
		ArrayList<NamedValue> params = new ArrayList<>();
		params.add(ValueFactory.createIntValue("PosId", this.id));
		params.add(ValueFactory.createIntValue("PosGroupId", this.posGroupId));
		params.add(ValueFactory.createIntValue("Type", this.type));
		params.add(ValueFactory.createString("Name", this.name));
		params.add(ValueFactory.createIntValue("Number", this.number));
		params.add(ValueFactory.createString("ExternalId", this.externalId));
		// The boolean is sent as 1 or 0 because it goes through an integer parameter.
		params.add(ValueFactory.createIntValue("IsActive", this.active ? 1 : 0));

		return params;
	}

	@Override
	public String buildInsertSql(boolean bWithId) {
		// When bWithId is false, PosId is left out of both the column list and the values, so the
		// database must supply it; toParams still adds a PosId value in either case.
		StringBuilder sb =new StringBuilder().append("INSERT INTO Pos (").append(bWithId ? "PosId, " : "").append("PosGroupId, ").append("Type, ").append("Name, ").append("Number, ").append("IsActive, ").append("ExternalId, ").append("Creation, ").append("LastUpdate) ").append("VALUES (").append(bWithId ? ":PosId, " : "").append(":PosGroupId, ").append(":Type, ").append(":Name, ").append(":Number, ").append(":IsActive, ").append(":ExternalId, ").append("GETDATE(), ").append("GETDATE())");
		return sb.toString();
	}
}
