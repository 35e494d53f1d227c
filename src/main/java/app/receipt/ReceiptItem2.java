/*
 * Represents one extra attribute of a receipt item, identified by a numeric type code, with its
 * text value held in itemIndex. It writes that text out as one or more records, split by
 * StringUtils.splitByLength with a limit of 40. An item can be created from explicit values or
 * read from a single stored record. setKeys moves it under new PosId, ReceiptId and ReceiptItemId
 * keys, and toRecords then stamps those keys on every piece. The nested enum maps type codes to
 * names and keeps an unmatched code so it can be written back.
 */
package app.receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import fiscal.text.StringUtils;

public class ReceiptItem2 implements Cloneable {

	/** 1. Typ rekordu (pozycji). */
	public final ReceiptItemType type;

	/** Numer porządkowy rekordu. */
	public final int ordinal;

	public String itemIndex;

	private int receiptItemId;
	private int posId;
	private int receiptId;
	/**
	 * Raw Type code read from a record. It stays null with the explicit-value constructor, in
	 * which case toRecords falls back to type.getCode().
	 */
	private Integer typeCode;

	public ReceiptItem2(int posId, int receiptId, int receiptItemId, ReceiptItemType type, int ordinal, String itemIndex) {
		this.posId = posId;
		this.receiptId = receiptId;
		this.receiptItemId = receiptItemId;
		this.type = type;
		this.ordinal = ordinal;
		this.itemIndex = itemIndex;
	}

	public ReceiptItem2(int posId, int receiptId, int receiptItemId, Struct record) {
		this.posId = posId;
		this.receiptId = receiptId;
		this.receiptItemId = receiptItemId;
		this.typeCode = record.getInteger("Type");
		this.type = ReceiptItemType.fromCode(this.typeCode);
		this.ordinal = record.getInteger("Ordinal");
		this.itemIndex = StringUtils.normalize(record.getString("ItemIndex"));
	}

	public static HashMap<String, FieldType> fieldTypes() {
		HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
		fieldTypes.put("ReceiptItemId", FieldType.INTEGER);
		fieldTypes.put("Type", FieldType.INTEGER);
		fieldTypes.put("Ordinal", FieldType.INTEGER);
		fieldTypes.put("ItemIndex", FieldType.STRING);
		return fieldTypes;
	}

	/**
	 * Appends to the stored text; because toRecords splits only afterwards, a longer text can
	 * produce more records.
	 */
	public void appendItemIndex(String extraText) {
		this.itemIndex += extraText;
	}

	@Override
	public ReceiptItem2 clone() throws CloneNotSupportedException {
		return (ReceiptItem2) super.clone();
	}

	public int getReceiptItemId() {
		return receiptItemId;
	}

	public void setKeys(int posId, int receiptId, int receiptItemId) {
		this.posId = posId;
		this.receiptId = receiptId;
		this.receiptItemId = receiptItemId;
	}

	/** Dzieli ItemIndex na rekordy po 40 znaków. */
	public List<Struct> toRecords() {
		List<Struct> result = new ArrayList<Struct>();
		String idx;
		// Gastro comments first pass through StringUtils.wrapPadded with width 40 before the
		// split; other types are split exactly as stored.
		if (type == ReceiptItemType.it06_GastroComments) {
			idx = StringUtils.wrapPadded(itemIndex, 40) ;
		} else {
			idx = itemIndex;
		}
		String[] pieces = StringUtils.splitByLength(idx, 40);
		// Each piece becomes its own record and takes its position in the split as Ordinal, not
		// the item's own ordinal field. For example, three pieces yield Ordinal 0, 1 and 2, each
		// with the same keys and Type.
		for (int i = 0; i < pieces.length; i++) {
			MapStruct rec = new MapStruct();
			rec.putInteger("PosId", posId);
			rec.putInteger("ReceiptId", receiptId);
			rec.putInteger("ReceiptItemId", receiptItemId);
			rec.putInteger("Type", typeCode != null ? typeCode : type.getCode());
			rec.putInteger("Ordinal", i);
			rec.putString("ItemIndex", pieces[i]);
			result.add(rec);
		}
		return result;
	}

	public enum ReceiptItemType {
		it00_Petrol(0),
		it01_Description(1),
		it02_SerialNumber(2),
		it03_PowiazaniePoz(3),
		it04_ParentUUID(4),
		it05_ExtRecItemInfo(5),
		it06_GastroComments(6),
		it07_ModifiedForKitchen(7),
		it08_StornoTypeForKitchen(8),
		it09_UUID(9),
		it10_SentToKitchen(10),
		it11_ParentReceiptItemId(11),
		it12_Lot(12),
		it13_Comment1(13),
		it14_Comment2(14),
		it15_BaseItemExtId(15),
		it16_ItemRelatedInfo(16),
		it17_ItemOrderForKitchen(17),
		it18_CommentsToItem(18),
		it19_ItemRelatedInfoExt(19),
		it20_ItemChangedPriceRetail(20),
		it21_SkladnikZestawuProduktUUID(21),
		it22_LinkItemToOrderFromCustomerItem(22),
		it23_StockQuantity(23),
		it24_DiscountName(24),
		it25_RealQuantity(25),
		it26_QuantityOfBulkPack(26),
		it27_GroupGTU(27),
		it28_WagaDodatkowa(28),
		it29_ItemBlockSendToKitchen(29),
		it30_PaybackPointsToPosition(30),
		it31_InputMethod(31),
		it32_zntpKodCN(32),
		it33_zntpPKWiU(33),
		it34_zntpJmNazwa(34),
		it35_NazwaTowaru(35),
		it36_ItemPositionRad3(36),
		it37_ItemKitchenTime(37),
		it45_OutgoingLotNumber(45),
		it47_UuidPowPozDlaWorka(47),
		it49_Location(49),

		Unknown(9999);

		private int code;
		private int unknownCode;

		private ReceiptItemType(int code) {
			this.code = code;
			this.unknownCode = -1;
		}

		/**
		 * Linear search over all constants. When no code matches, the number is stored in
		 * Unknown's unknownCode, so getCode returns the original number instead of 9999.
		 */
		static ReceiptItemType fromCode(int code) {
			for (ReceiptItemType ric : values()) {
				if (ric.code == code)
					return ric;
			}
			Unknown.unknownCode = code;
			return Unknown;
		}

		int getCode() {
			if (this == Unknown)
				return unknownCode;
			return code;
		}
	}
}
