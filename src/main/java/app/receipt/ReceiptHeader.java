package app.receipt;

import java.util.UUID;

import app.db.PosDatabase;
import app.db.PosDatabase.DocumentType;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import app.db.result.UdrException;
import app.receipt.Receipt.ExportState;
import app.receipt.Receipt.FiscalStatus;
import app.receipt.Receipt.KitchenStatus;
import app.receipt.Receipt.SourceSystem;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

/**
 * Informacje nagłówkowe o paragonie wyciągnięte z tabeli Receipt.
 */
public class ReceiptHeader {

	/** Unikatowy identyfikator stanowiska sprzedaży. */
	private final int posId;

	/** Unikatowy identyfikator paragonu w obrębie stanowiska. */
	private final int receiptId;

	/** Typ wykonywanej operacji. */
	private final DocumentType type;

	/** Numer dokumentu. */
	private final String docNr;

	/** Data dokonania dostawy (data sprzedaży). */
	private final CalendarDate operationDate;

	/** Data utworzenia paragonu. */
	private final CalendarDate creation;

	/** Opis paragonu. */
	private final String description;

	/** Numer ID operatora w bazie, osoby która dokonała sprzedaży. */
	private final int operatorId;

	/** Wartość totalna dokumentu. */
	private final Decimal totalBrutto;

	/** Status wydruku paragonu. */
	private FiscalStatus printerStatus;

	/** Informacja czy paragon aktualny (true) czy to kopia usunięta (false). */
	private boolean active;

	/** Nazwa operatora, osoby która dokonała sprzedaży. */
	private final String operatorName;

	/** Liczba pozycji (wierszy). */
	private final int posCount;

	/** Nazwa (opis, skrót) klienta przypisanego do paragonu. */
	private String customerName = null;

	/** NIP klienta przypisanego do paragonu. */
	private String customerNip = null;

	/** Numer drukarki, na której paragon został wydrukowany. */
	private final int printerNumber;

	/** Czy płatność dla tego dokumentu zosała uiszczona. */
	private boolean paymentCompleted;

	/** Extra. Numer stolika (dla Restaurant). */
	private final int gastroTableNo;

	/** Numer zamówienia (Gastro order no). */
	private final int gastroOrderNo;

	/** Kolejny numer pozycji w zamówieniu. */
	private final String gastroOrderPosNo;

	/** Czas złożenia zamówienia. */
	private final CalendarDate gastroOrderTime;

	/** Numer obcy (external_id). */
	private final int externalId;

	/** Gastro kitchen order status. */
	private final KitchenStatus gastroKosStatus;

	/** Typ aplikacji źródłowej. */
	private final SourceSystem applicationType;

	/** Transakcyjne UUID, identyfikator całej transakcji identyfikowanej przez ten paragon. */
	private final UUID transactionUuid;

	/** ExtType (extDocType). */
	private final int extType;

	/** Texty edytowalne. */
	private final String[] texts = new String[4];

	/** Status wysłania dokumentu. */
	private final ExportState inventDocSendStatus;

	/**
	 * Optional columns are guarded by hasField and null checks. Absent text columns become "", an
	 * absent Creation becomes null, an absent ExtType becomes -1 and an absent ExternalId becomes
	 * 0. PosId, ReceiptId, OperatorId, PosCount, PrinterStatus, IsActive and PaymentCompleted are
	 * unboxed without a check, so they must be present and non-null.
	 */
	public ReceiptHeader(Struct record) throws UdrException {
		posId = record.getInteger("PosId");
		receiptId = record.getInteger("ReceiptId");
		// A missing or null Type column falls back to the document type with value 1.
		type = record.hasField("Type") && record.getInteger("Type") != null ?
				PosDatabase.DocumentType.fromValue(record.getInteger("Type")) :
				PosDatabase.DocumentType.fromValue(1);
		docNr = record.getString("DocNr");
		operationDate = DateUtils.fromDate(record.getDate("OperationDate"));
		if (record.hasField("Creation") && record.getDate("Creation") != null) {
			creation = DateUtils.fromDate(record.getDate("Creation"));
		} else {
			creation = null;
		}
		if (record.hasField("Description") && record.getString("Description") != null) {
			description = StringUtils.normalize(record.getString("Description"));
		} else {
			description = "";
		}
		operatorId = record.getInteger("OperatorId");
		totalBrutto = Amounts.fromDecimal(record.getBigDecimal("TotalBrutto"));
		printerStatus = Receipt.FiscalStatus.fromCode(record.getInteger("PrinterStatus"));
		// Only the value 1 counts as active; any other number gives false.
		active = record.getInteger("IsActive") == 1;
		operatorName = StringUtils.joinNames(record.getString("FirstName"), record.getString("FamilyName"));
		posCount = record.getInteger("PosCount");
		if (record.hasField("CustomerName"))
			customerName = record.getString("CustomerName");
		if (record.hasField("CustomerId2Nip"))
			customerNip = record.getString("CustomerId2Nip");
		Integer prNo = record.getInteger("PrinterNumber");
		// A null PrinterNumber is stored as 0.
		printerNumber = prNo != null ? prNo : 0;
		paymentCompleted = record.getInteger("PaymentCompleted") == 1;
		// Table and order numbers are stored as strings; text that doesn't parse becomes 0.
		gastroTableNo = StringUtils.parseInt(record.getString("GastroTableNo"), 0);
		gastroOrderNo = StringUtils.parseInt(record.getString("GastroOrderNo"), 0);
		gastroOrderPosNo = record.getString("GastroOrderPosNo");
		if (record.hasField("GastroOrderTime")) {
			// Here only the presence of the column is checked, not whether its value is null.
			gastroOrderTime = DateUtils.fromDate(record.getDate("GastroOrderTime"));
		} else {
			gastroOrderTime = null;
		}
		if (record.hasField("ExternalId")) {
			// ExternalId may arrive as either an integer or a string column. Both are read, and a
			// null, unparsable or other-typed value becomes 0.
			FieldType fieldType = record.getType("ExternalId");
			if (fieldType == FieldType.INTEGER) {
				externalId = record.getInteger("ExternalId") != null ? record.getInteger("ExternalId") : 0;
			} else if (fieldType == FieldType.STRING) {
				externalId = record.getString("ExternalId") != null ? StringUtils.parseInt(record.getString("ExternalId"), 0) : 0;
			} else {
				externalId = 0;
			}
		} else {
			externalId = 0;
		}
		gastroKosStatus = KitchenStatus.fromString(record.getString("GastroKosStatus"));
		String applicationTypeStr = record.getString("ApplicationType");
		// Only the exact, case-sensitive strings PcPos and AndroBiller are recognised; anything
		// else, including null, maps to Unknown.
		applicationType = "PcPos".equals(applicationTypeStr) ? SourceSystem.PcPos :
				"AndroBiller".equals(applicationTypeStr) ? SourceSystem.AndroBiller :
				SourceSystem.Unknown;
		// TransactionUUID is required. UUID.fromString throws on malformed text.
		transactionUuid = UUID.fromString(record.getString("TransactionUUID"));
		if (record.hasField("ExtType")) {
			// When the ExtType column is present, its value is unboxed with no null check.
			extType = record.getInteger("ExtType");
		} else {
			extType = -1;
		}
		String text1 = record.hasField("Text1") ? record.getString("Text1") : null;
		texts[0] = text1 != null ? StringUtils.normalize(text1) : "";
		String text2 = record.hasField("Text2") ? record.getString("Text2") : null;
		texts[1] = text2 != null ? StringUtils.normalize(text2) : "";
		String text3 = record.hasField("Text3") ? record.getString("Text3") : null;
		texts[2] = text3 != null ? StringUtils.normalize(text3) : "";
		String text4 = record.hasField("Text4") ? record.getString("Text4") : null;
		texts[3] = text4 != null ? StringUtils.normalize(text4) : "";
		// Null means no send status was stored. Text that doesn't parse reaches
		// ExportState.fromCode as -1.
		String InventDocSendStatusString = record.hasField("InventDocSendStatus") ? record.getString("InventDocSendStatus") : null;
		inventDocSendStatus = InventDocSendStatusString != null ? ExportState.fromCode(StringUtils.parseInt(InventDocSendStatusString, -1)) : null;
	}

	/**
	 * Pobiera NIP klienta przypisanego do
	 * paragonu.
	 *
	 * @return NIP klienta przypisanego do paragonu.
	 */
	public String getCustomerNip() { return customerNip; }

	/**
	 * Pobiera nazwę klienta przypisanego do
	 * paragonu.
	 *
	 * @return Nazwa klienta przypisanego do paragonu.
	 */
	public String getCustomerName() { return customerName; }

	/** Pobiera numer dokumentu (paragonu). */
	public String getDocNr() { return docNr; }

	/** Pobiera typ wykonywanej operacji. */
	public DocumentType getType() {
		return type;
	}

	/**
	 * Pobiera numer w extDocType.
	 *
	 * @return Numer typu obcego.
	 */
	public int getExtType() {
		return extType;
	}

	/** Pobiera opis paragonu. */
	public String getDescription() { return description; }

	/**
	 * Pobiera status wysłania zamówienia kuchennego.
	 *
	 * @return Status wysłania zamówienia kuchennego.
	 */
	public KitchenStatus getGastroKosStatus() {
		return gastroKosStatus;
	}

	/**
	 * Pobiera numer zamówienia (Gastro order no).
	 *
	 * @return Numer zamówienia (Gastro order no).
	 */
	public int getGastroOrderNo() {
		return gastroOrderNo;
	}

	/**
	 * Pobiera czas złożenia zamówienia.
	 *
	 * @return Czas złożenia zamówienia.
	 */
	public CalendarDate getGastroOrderTime() {
		return gastroOrderTime;
	}

	/** Numer stolika (dla restauracji). */
	public int getGastroTableNo() {
		return gastroTableNo;
	}

	/** Pobiera status wysłania dokumentu. */
	public ExportState getInventDocSendStatus() {
		return inventDocSendStatus;
	}

	/**
	 * Sprawdza, czy paragon aktualny (true) czy to kopia usunięta (false).
	 *
	 * @return Informacja czy paragon aktualny (true) czy to kopia usunięta (false).
	 */
	public boolean isActive() { return active; }

	/** Data dostawy (zrealizowania). */
	public CalendarDate getOperationDate() { return operationDate; }

	/**
	 * Pobiera nazwę operatora wykonującego sprzedaż.
	 *
	 * @return Nazwa operatora wykonującego sprzedaż.
	 */
	public String getOperatorName() { return operatorName; }

	/**
	 * Pobiera liczbę wierszy paragonu.
	 *
	 * @return Liczba wierszy paragonu.
	 */
	public int getPosCount() { return posCount; }

	/** Pobiera unikatowy identyfikator stanowiska sprzedaży. */
	public int getPosId() { return posId; }

	/** Numer drukarki, na której paragon został wydrukowany. */
	public int getPrinterNumber() { return printerNumber; }

	/**
	 * Pobiera status wydruku paragonu.
	 *
	 * @return Status wydruku paragonu.
	 */
	public FiscalStatus getPrinterStatus() { return printerStatus; }

	/** Pobiera unikatowy identyfikator paragonu na danym stanowisku. */
	public int getReceiptId() { return receiptId; }

	/** Pobiera tekst z wybranego indeksu. */
	public String getText(int index) {
		// Indexes are 1-based, from 1 to 4. Index 0 and any out-of-range index return "" instead
		// of throwing.
		switch (index) {
			default:
			case 0:
				return "";
			case 1:
				return texts[0];
			case 2:
				return texts[1];
			case 3:
				return texts[2];
			case 4:
				return texts[3];
		}
	}

	/**
	 * Pobiera wartość totalną dokumentu.
	 *
	 * @return Wartość totalna dokumentu.
	 */
	public Decimal getTotalBrutto() { return totalBrutto; }

	/** Ustawia flagę aktywności (czy to nie kopia).*/
	public void setActive(boolean active) { this.active = active; }

	/** Ustawia status wydruku paragonu fiskalnego. */
	public void setPrinterStatus(FiscalStatus printerStatus) { this.printerStatus = printerStatus; }
}
