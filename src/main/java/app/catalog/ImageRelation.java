/*
 * Links an image, by imageId, to another record, by relationId, and tags the link with
 * relationType; the link is saved through the SqlRecord methods. Its own key, imageRelationId, is
 * set through setId, and only the update statement refers to it.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageRelation implements Cloneable, SqlRecord {

	private int imageRelationId = 0;
	private int imageId = 0;
	private int relationId = 0;
	/**
	 * A boxed Integer, so null can be stored; toParams binds it with createIntegerValue rather
	 * than createIntValue.
	 */
	private Integer relationType = 0;

	public ImageRelation() {
		super();
	}

	public static HashMap<String, Struct.FieldType> fieldTypes() {
		HashMap<String, Struct.FieldType> result = new HashMap<String, Struct.FieldType>();
		result.put("ImageRelationId", Struct.FieldType.INTEGER);
		result.put("ImageId", Struct.FieldType.INTEGER);
		result.put("RelationId", Struct.FieldType.INTEGER);
		result.put("RelationType", Struct.FieldType.INTEGER);
		return result;
	}

	/**
	 * Every field is a primitive or an Integer, so the shallow copy from super.clone is
	 * independent of the original.
	 */
	public ImageRelation clone() {
		ImageRelation result = null;
		try {
			result = (ImageRelation) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}

	// setters

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public void setRelationId(int relationId) {
		this.relationId = relationId;
	}

	public void setRelationType(Integer relationType) {
		this.relationType = relationType;
	}

	// interface SqlRecord

	public int getId() {
		return imageRelationId;
	}

	public void setId(int id) {
		this.imageRelationId = id;
	}

	/**
	 * The WHERE clause uses :ImageRelationId, which toParams binds from imageRelationId.
	 */
	public String buildUpdateSql() {
		return "UPDATE ImageRelation SET ImageId = :ImageId, RelationId = :RelationId, RelationType = :RelationType WHERE ImageRelationId = :ImageRelationId  ";
	}

	@Override
	public ArrayList<NamedValue> toParams() {
		ArrayList<NamedValue> result = new ArrayList<>();
		result.add(ValueFactory.createIntValue("ImageRelationId", imageRelationId));
		result.add(ValueFactory.createIntValue("ImageId", imageId));
		result.add(ValueFactory.createIntValue("RelationId", relationId));
		result.add(ValueFactory.createIntegerValue("RelationType", relationType));
		return result;
	}

	/**
	 * ImageRelationId is left out of the columns, so an insert never writes the id held in the
	 * object.
	 */
	public String buildInsertSql(boolean withId) {
		return "INSERT INTO ImageRelation (ImageId, RelationId, RelationType) VALUES (:ImageId, :RelationId, :RelationType) ";
	}

}
