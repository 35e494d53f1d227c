/*
 * Holds one descriptive text of a receipt, keyed by description type and ordinal, and converts it
 * to a record. The PosId and ReceiptId of that record come from whichever receipt the descriptor
 * currently points to.
 */
package app.receipt;

import app.db.result.MapStruct;
import app.db.result.Struct;

public class ReceiptDescriptor implements Cloneable {

	public final DescriptionType type;
	public final int ordinal;
	public final String description;
	/**
	 * Raw type code. toRecord writes this value rather than type, so a code read from a struct is
	 * written back unchanged.
	 */
	private final int descType;
	private ReceiptBase receiptRef;
	
	public ReceiptDescriptor(ReceiptBase receiptRef, DescriptionType type, int ordinal, String description) {
		this.type = type;
		this.descType = type.getCode();
		this.ordinal = ordinal;
		this.description = description;
		this.receiptRef = receiptRef;
	}
	
	public ReceiptDescriptor(ReceiptBase receiptRef, Struct struct) {
		this.descType = struct.getInteger("DescType");
		this.type = DescriptionType.fromCode(descType);
		this.ordinal = struct.getInteger("Ordinal");
		this.description = struct.getString("Description");
		this.receiptRef = receiptRef;
	}

	/**
	 * Shallow copy: the clone shares receiptRef, so call setReceiptRef to attach it to another
	 * receipt before calling toRecord.
	 */
	@Override
	public ReceiptDescriptor clone() throws CloneNotSupportedException {
		return (ReceiptDescriptor) super.clone();
	}

	public void setReceiptRef(ReceiptBase receiptRef) {
		this.receiptRef = receiptRef;
	}

	public Struct toRecord() {
		MapStruct result = new MapStruct();
		result.putInteger("DescType", descType);
		result.putInteger("Ordinal", ordinal);
		result.putInteger("PosId", receiptRef.getNumber());
		result.putInteger("ReceiptId", receiptRef.getDecimals());
		result.putString("Description", description);
		return result;
	}

}
