package app.receipt;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import app.catalog.Customer;
import app.catalog.ProductType;
import app.catalog.ReceiptPaymentBon;
import app.catalog.Store;
import app.catalog.TerminalMode;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.QueryService;
import app.db.result.Identifier;
import app.db.result.Struct;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PrinterCallbacks;
import app.session2.SaleDocument;
import app.ui.AppContext;
import app.print.template.TemplateContext;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;
import fiscal.printer2.FiscalPrinter;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

@SuppressLint("DefaultLocale")
public class Receipt extends ReceiptBase implements Cloneable {

	private static int MAX_ITEMS = 18;

	private ArrayList<ReceiptItem> lines = new ArrayList<ReceiptItem>();
	private ArrayList<Integer> extraIds = new ArrayList<Integer>();
	private CalendarDate operationDate;
	private CalendarDate lastUpdate;
	private int extType;
	private boolean cancelled;
	private Decimal adjustment;
	private int externalId;
	private int shiftNumber;
	private String textInfo;
	private CalendarDate changePayment;
	private String receiptAdvanceId;

	private HashSet<Identifier> documentIds;

	private Customer customer;
	private Store store;
	private String complement;
	private String inventInfo;
	private ExportState exportState;
	private String stockReservation;
	private String salesWithoutStock;
	private String completer;

	private int dokId;

	private SourceSystem applicationType;

	private boolean drsCouponEmitted;
	private boolean drsEmitted;

	private FiscalPrinter.LineBuffer calcSettings;

	private String drsMixFractions;
	private ArrayList<SaleDocument> attachments;

	private boolean modified;
	private boolean locked;

	private String textComment;
	private String displayName;
	private String lastEditedPosId;
	private String randomText1;
	private String randomText2;
	private String randomText3;
	private String randomText4;
	private String randomText5;
	private String randomText6;
	private String randomText7;
	private String randomText8;
	private String randomText9;
	private String randomText10;
	private String docTitle;
	private int kitchenOrderNo;
	private int phraseId;
	private String phraseText;

	private String ksefSessionNumber;
	private String ksefReference;
	private String ksefElementReference;
	private String ksefError;
	private String ksefSendStatus;

	private int destroyedCount;
	private String textComment2;

	private String drsPackBagCode;
	private int fiscalRevision;

	private int drsCouponSendStatus;

	private String ksefSendType;
	private String ksefInvoiceLink;

	private String upoNumber;

	private String printName;
	private String printNip;
	private String printStreet;
	private String printPostCode;
	private String printCity;
	private String printAddress;
	private String printBank;
	private String printAccount;
	private String printHouseNo;
	private String printFlatNo;
	private String printVoivodeship;
	private String printCounty;
	private String printCommune;
	private String printPostOffice;
	private String printCountryName;
	private String printCountryCode;

	private String payerPrintName;
	private String payerPrintNip;
	private String payerPrintStreet;
	private String payerPrintPostCode;
	private String payerPrintCity;
	private String payerPrintAddress;
	private String payerPrintBank;
	private String payerPrintAccount;
	private String payerPrintHouseNo;
	private String payerPrintFlatNo;
	private String payerPrintVoivodeship;
	private String payerPrintCounty;
	private String payerPrintCommune;
	private String payerPrintPostOffice;
	private String payerPrintCountryName;
	private String payerPrintCountryCode;

	private ArrayList<ReceiptDescriptor> comments2;

	private int gastroTableNumber;
	private KitchenStatus kitchenStatus;
	private String kitchenComment;
	private String kitchenOperatorLogin;
	private String kitchenDoneMessage;

	private PaymentPlan currentShift;

	private List<ReceiptPaymentBon> paymentTypes;

	public enum SourceSystem {
		PcPos,
		AndroBiller,
		Unknown,
	}

	/**
	 * Counts lines not marked storno; a gastro set counts as one here.
	 */
	public int countActiveItems (){
		int count = 0;
		for(ReceiptItem item: lines){
			if (!item.isStorno()){
				count ++;
			}
		}
		return count;
	}

	public int getShiftNumber() {
		return this.shiftNumber;
	}

	public void loadGastroSets(QueryService queryService) throws DatabaseException {
		for (ReceiptItem item : this.lines) {
			if (item.getProductInfo().getProductType() == ProductType.v06_MELVILIX) {
				item.getMelviLix().load(queryService);
			}
		}
	}

	// Active positions; a gastro set counts as the number of its components.
	public int countAllPositions() {
		int count = 0;
		for (ReceiptItem item : this.lines) {
			if (item.isStorno()) {
				continue;
			}
			if (item.getProductInfo().getProductType() == ProductType.v06_MELVILIX) {
				count += item.getMelviLix().getChildren().size();
				continue;
			}
			count++;
		}
		return count;
	}

	private List<DocumentManager.ReceiptItem> coupons;
	public List<DocumentManager.ReceiptItem> getDiscounts() {
		return coupons;
	}

	public void applyDescriptors(Struct[] records) {
		ReceiptDescriptor rec;
		boolean appdeskApl = false;
		for (Struct r : records) {
			rec = new ReceiptDescriptor(this, r);

			// texts split into several records are joined by their ordinal
			switch (rec.type) {
			case DescTransactionUUID:
				this.transactionUuid = UUID.fromString(rec.description);
				break;
			case DescDateRealizationShoper:
				this.dataDodania = rec.description;
				break;
			case DescCashierShiftType:
				this.cashierShiftType = rec.description;
				break;
			case DescReceiptAdvanceID:
				this.receiptAdvanceId = rec.description;
				break;
			case DescPhraseId:
				// An unparsable number becomes -1, not 0.
				this.phraseId = StringUtils.parseInt(rec.description, -1);
				break;
			case DescPhraseText:
				// A text longer than one record arrives as several records of the same type.
				// Ordinal 0 starts the value and each later ordinal appends to it, so the records
				// must come in ordinal order. A later part arriving before ordinal 0 would be
				// appended to whatever the field held before.
				this.phraseText = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.phraseText + StringUtils.normalize(rec.description);
				break;
			case DescStockReservation:
				this.stockReservation = rec.description;
				break;
			case DescComplement:
				this.complement = rec.description;
				break;
			case DescInventInfo:
				this.inventInfo = rec.description;
				break;
			case DescInventDocSendStatus:
				// fromCode returns null for any code other than 1 or 2, so exportState may end up
				// null here.
				this.exportState = ExportState.fromCode(StringUtils.parseInt(rec.description, -1));
				break;
			case DescSalesWithoutStock:
				this.salesWithoutStock = rec.description;
				break;
			case DescCompleter:
				this.completer = rec.description;
				break;
			case DescNrSesjiKsef:
				this.ksefSessionNumber = rec.description;
				break;
			case DescNrReferencyjnyKsef:
				this.ksefReference = rec.description;
				break;
			case DescNrReferencyjnyElementuKseF:
				this.ksefElementReference = rec.description;
				break;
			case DescBladKsef:
				this.ksefError = rec.description;
				break;
			case DescStatusWysylkiKsef:
				this.ksefSendStatus = rec.description;
				break;
			case DescAcquisitionTimestampKsef:
				this.ksefAcquisitionTimestamp = rec.description;
				break;
			case DescNrFakturyKSeF:
				this.ksefInvoiceNumber = rec.description;
				break;
			case DescNrUPO:
				this.upoNumber = rec.description;
				break;
			case DescRodzajWysylkiDokumentuDoKsef:
				this.ksefSendType = rec.description;
				break;
			case DescLinkFakturyKsef:
				this.ksefInvoiceLink = rec.description;
				break;
			case DescRecEditorInfo: {
				// The editor info is a semicolon list, and only its fifth field is used here. With
				// fewer than five fields, fiscalRevision keeps its previous value. A fifth field
				// that does not parse gives -1.
				String[] parts=StringUtils.split(rec.description,";");
				if(parts.length>=5) {
					this.fiscalRevision = StringUtils.parseInt(parts[4],-1);
				}
				break;
			}
			case DescExtRecInfo:{
				// This semicolon list needs at least four fields. The third field goes to
				// extRecFirst and the fourth to dokId, and either one falls back to 0 when it does
				// not parse. For example, "a;b;7;42" gives extRecFirst 7 and dokId 42.
				String[] parts=StringUtils.split(rec.description,";");
				if(parts.length>=4) {
					this.extRecFirst=StringUtils.parseInt(parts[2],0);
					this.dokId=StringUtils.parseInt(parts[3],0);
				}
				break;
			}
			case DescDRSFractionCode:
				this.drsFractionCode = rec.description;
				break;
			case DescDRSPackBagCode:
				this.drsPackBagCode = rec.description;
				break;
			case DescDRSPackBagDateClose:
				// A date that cannot be parsed clears the field instead of failing the whole load,
				// so every later record is still applied.
				try {
					this.changePayment = DateUtils.parseCompact(rec.description);
				} catch (DateException ex) {
					this.changePayment = null;
				}
				break;
			case DescDRSCouponEmitted:
				// Only the exact text "1" counts as emitted. "true", " 1" or any other text reads
				// as false.
				this.drsCouponEmitted = rec.description.equals("1");
				break;
			case DescDRSCouponSendStatus:
				this.drsCouponSendStatus = StringUtils.parseInt(rec.description, -1);
				break;
			case DescDRSMixFractions:
				this.drsMixFractions = rec.description;
				break;
			case DescDrukNazwa:
				this.printName = rec.description;
				break;
			case DescDrukNIP:
				this.printNip = rec.description;
				break;
			case DescDrukUlica:
				this.printStreet = rec.description;
				break;
			case DescDrukKod:
				this.printPostCode = rec.description;
				break;
			case DescDrukMiasto:
				this.printCity = rec.description;
				break;
			case DescDrukAdres:
				this.printAddress = rec.description;
				break;
			case DescDrukBank:
				this.printBank = rec.description;
				break;
			case DescDrukKonto:
				this.printAccount = rec.description;
				break;
			case DescDrukNrDomu:
				this.printHouseNo = rec.description;
				break;
			case DescDrukNrLokalu:
				this.printFlatNo = rec.description;
				break;
			case DescDrukWojewodztwo:
				this.printVoivodeship = rec.description;
				break;
			case DescDrukPowiat:
				this.printCounty = rec.description;
				break;
			case DescDrukGmina:
				this.printCommune = rec.description;
				break;
			case DescDrukPoczta:
				this.printPostOffice = rec.description;
				break;
			case DescDrukKrajNazwa:
				this.printCountryName = rec.description;
				break;
			case DescDrukKrajKod:
				this.printCountryCode = rec.description;
				break;
			case DescPlatnikDrukNazwa:
				this.payerPrintName = rec.description;
				break;
			case DescPlatnikDrukNIP:
				this.payerPrintNip = rec.description;
				break;
			case DescPlatnikDrukUlica:
				this.payerPrintStreet = rec.description;
				break;
			case DescPlatnikDrukKod:
				this.payerPrintPostCode = rec.description;
				break;
			case DescPlatnikDrukMiasto:
				this.payerPrintCity = rec.description;
				break;
			case DescPlatnikDrukAdres:
				this.payerPrintAddress = rec.description;
				break;
			case DescPlatnikDrukBank:
				this.payerPrintBank = rec.description;
				break;
			case DescPlatnikDrukKonto:
				this.payerPrintAccount = rec.description;
				break;
			case DescPlatnikDrukNrDomu:
				this.payerPrintHouseNo = rec.description;
				break;
			case DescPlatnikDrukNrLokalu:
				this.payerPrintFlatNo = rec.description;
				break;
			case DescPlatnikDrukWojewodztwo:
				this.payerPrintVoivodeship = rec.description;
				break;
			case DescPlatnikDrukPowiat:
				this.payerPrintCounty = rec.description;
				break;
			case DescPlatnikDrukGmina:
				this.payerPrintCommune = rec.description;
				break;
			case DescPlatnikDrukPoczta:
				this.payerPrintPostOffice = rec.description;
				break;
			case DescPlatnikDrukKrajNazwa:
				this.payerPrintCountryName = rec.description;
				break;
			case DescPlatnikDrukKrajKod:
				this.payerPrintCountryCode = rec.description;
				break;
			case DescTextInfo:
				// Same ordinal-join rule as the phrase text: ordinal 0 replaces the value and
				// later ordinals append to it.
				this.textInfo = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.textInfo + StringUtils.normalize(rec.description);
				break;
			case DescGastroTableNumber:
				this.gastroTableNumber = StringUtils.parseInt(rec.description, 0);
				break;
			// These record types are read but deliberately not stored, and are not copied into
			// comments2.
			case DescGastroComments:
			case DescExtRecItemsInfo:
				break;
			case DescDocumentTextComment:
				this.textComment = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.textComment + StringUtils.normalize(rec.description);
				break;
			case DescKitchenComment:
				// Joined by ordinal like the other split texts, but the parts are appended without
				// normalizing.
				this.kitchenComment = rec.ordinal == 0 ? rec.description : this.kitchenComment + rec.description;
				break;
			case DescFrozenKOSOrderStatus:
				this.kitchenStatus = KitchenStatus.fromString(rec.description);
				break;
			case DescFrozenKOSOperatorLogin:
				this.kitchenOperatorLogin = rec.description;
				break;
			case DescFrozenKOSDoneMessage:
				this.kitchenDoneMessage = rec.description;
				break;
			case DescRandomText1:
				this.randomText1 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText1 + StringUtils.normalize(rec.description);
				break;
			case DescLockedForEditionGastro:
				// Boolean.valueOf is true only for "true", ignoring case. Anything else, including
				// null, reads as false.
				this.locked = Boolean.valueOf(rec.description);
				break;
			case DescRandomText2:
				this.randomText2 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText2 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText3:
				this.randomText3 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText3 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText4:
				this.randomText4 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText4 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText5:
				this.randomText5 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText5 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText6:
				this.randomText6 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText6 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText7:
				this.randomText7 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText7 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText8:
				this.randomText8 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText8 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText9:
				this.randomText9 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText9 + StringUtils.normalize(rec.description);
				break;
			case DescRandomText10:
				this.randomText10 = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.randomText10 + StringUtils.normalize(rec.description);
				break;
			case DescFrozenReceiptLastEditedPosId:
				this.lastEditedPosId = rec.ordinal == 0 ? StringUtils.normalize(rec.description) : this.lastEditedPosId + StringUtils.normalize(rec.description);
				break;
			case DescKitchenInfoPosNo:
				docTitle = StringUtils.normalize(rec.description);
				break;
			case DescKitchenInfoOrderNo:
				kitchenOrderNo = StringUtils.parseInt(rec.description, 0);
				break;
			case DescKitchenInfoOrderTime:
				long timeStamp = StringUtils.parseLong(rec.description, 0L);
				CalendarDate calendarDate = DateUtils.fromMillis(timeStamp);
				break;
			case DescReceipRefundCashOutDescription:
				// Joined by ordinal without normalizing, like the kitchen comment.
				this.displayName = rec.ordinal == 0 ? rec.description : this.displayName + rec.description;
				break;
			case DescApplicationType:
				if (rec.description.equals("PcPos")) {
					this.applicationType = SourceSystem.PcPos;
				} else if (rec.description.equals("AndroBiller")) {
					this.applicationType = SourceSystem.AndroBiller;
				} else {
					// Any value other than the two known names is kept as Unknown, and its record
					// is also stored in comments2 so it is not lost.
					this.applicationType = SourceSystem.Unknown;
					this.comments2.add(rec);
				}
				appdeskApl = true;
				break;
			// Record types with no field of their own are kept in comments2 in the order they
			// arrived.
			default:
				this.comments2.add(rec);
			}
		}
		// A record set with no application-type record at all still ends with Unknown rather than
		// a value left over from an earlier call.
		if (!appdeskApl) {
			this.applicationType = SourceSystem.Unknown;
		}
	}

	private PrinterCallbacks discountInfo;


	/**
	 * Open-mode items are summed at their minimum price and all others at their regular price,
	 * each multiplied by quantity. Storno items are skipped. The result is the normal sum minus
	 * this total. For example, with a normal sum of 50.00 and one open item with minimum 10.00 and
	 * quantity 2, the result is 30.00.
	 */
	public Decimal calculateTotal() {
		Decimal s = Amounts.ZERO;
		for (ReceiptItem item : getActiveItems()) {
			Decimal gross;
			if (!item.isStorno() && item.getProductInfo().getTerminalMode().equals(TerminalMode.pml1_Open)) {
				gross = item.getPriceMin();
			} else if (!item.isStorno() && !item.getProductInfo().getTerminalMode().equals(TerminalMode.pml1_Open)){
				gross = item.getPrice();
			} else {
				continue;
			}
			s = s.add2(gross.multiply(item.getQuantity()));
		}
		return getNormalSum().subtract(s);
	}

	/**
	 * Setters that mark the receipt modified let callers see that it has changed since it was
	 * loaded.
	 */
	public void setDocumentComment(String textComment) {
		this.modified = true;
		this.textComment = textComment;
	}


	private String drsFractionCode;

	public app.journal.Receipt createReceiptWriter(int pageWidth, PosDatabase database) {
		return new LineItemProvider(pageWidth, database);
	}

	public void setCalcSettings(FiscalPrinter.LineBuffer calcSettings) {
		this.calcSettings = calcSettings;
	}


	/**
	 * Only invoices made from a receipt, with a positive limit, load their print fields from the
	 * customer header. The address is empty when the customer has no street address; otherwise it
	 * reads "Street 1, 00-000 City". The post code field is filled from the customer's internal
	 * id. A database error is rethrown unchecked.
	 */
	public void loadPrintData() {
		try {
			if (getLimit() > 0) {
				if (getDocumentType().matches(PosDatabase.DocumentType.dtInvoiceFromReceipt)) {
					Customer customer = AppContext.getSession().getDatabase().loadDocumentHeader(getLimit(), false);
					this.printName = customer.getName();
					this.printNip = customer.getNip();
					this.printStreet = customer.getStreet();
					this.printPostCode = customer.getInternalId();
					this.printCity = customer.getCityName();
					this.printAddress = customer.getAddress().isEmpty() ? "" : customer.getAddress() + ", " + customer.getInternalId() + " " + customer.getCityName();
					this.printAccount = customer.getBankAccount();
					this.printHouseNo = customer.getHouse();
					this.printFlatNo = customer.getApartmentNo();
					this.printVoivodeship = customer.getVoivodeship();
					this.printCounty = customer.getCounty();
					this.printCommune = customer.getCommune();
					this.printPostOffice = customer.getCity();
					this.printCountryName = customer.loadCountryDictionary().getCountryName(customer.getCountryId());
					this.printCountryCode = customer.loadCountryDictionary().getCountryCode(customer.getCountryId());
				}
			}
		} catch (DatabaseException ex) {
			throw new RuntimeException(ex);
		}
	}

	public TemplateContext createSender(SharedPreferences preferences, PosDatabase database) {
		return new ReceiptPrintLayout(this, preferences, database);
	}

	public void setDrsFractionCode(String drsFractionCode) {
		this.modified = true;
		this.drsFractionCode = drsFractionCode;
	}

	public void setDrsCouponEmitted(boolean drsCouponEmitted) {
		this.modified = true;
		this.drsCouponEmitted = drsCouponEmitted;
	}

	public void setDrsMixFractions(String drsMixFractions) {
		this.modified = true;
		this.drsMixFractions = drsMixFractions;
	}

	public ArrayList<LoyaltyTicket.OptionEntry> getDiscountList() {
		return discountList;
	}

	private ArrayList<LoyaltyTicket.OptionEntry> discountList;

	private String cachedName;

	public int getTableNumber() {
		return gastroTableNumber;
	}

	private String cashierShiftType;


	public void setAcquisitionTimestamp(String acquisitionTimestamp) {
		this.ksefAcquisitionTimestamp = acquisitionTimestamp;
	}

	private String ksefAcquisitionTimestamp;
	private String ksefInvoiceNumber;

	public void setCashierShiftType(String cashierShiftType) {
		this.modified = true;
		this.cashierShiftType = cashierShiftType;
	}

	private ReceiptItem[] items;

	public ReceiptItem[] getItems() {
		return items;
	}

	private String dataDodania;

	private int extRecFirst;

	private Identifier shiftManager;
	public Identifier getShiftManager() {
		return this.shiftManager;
	}

	public enum KitchenStatus {
		ksNotSent("NOTSENT"),
		ksRequested("REQUESTED"),
		ksWaiting("WAITING"),
		ksDone("DONE"),
		ksPartialDone("PARTIALDONE"),
		ksNull("NULL"),
		ksErrorKitchenConnection("ERROR_KITCHEN_CONNECTION"),
		ksErrorGastroConnection("ERROR_GASTRO_CONNECTION");

		private final String value;

		KitchenStatus(String value) {
			this.value = value;
		}

		/**
		 * Unknown text maps to ksNotSent, so a value this enum does not know reads the same as a
		 * receipt never sent to the kitchen.
		 */
		static KitchenStatus fromString(String value) {
			for (KitchenStatus status : KitchenStatus.values()) {
				if (status.getValue().equals(value)) {
					return status;
				}
			}
			return KitchenStatus.ksNotSent;
		}

		String getValue() {
			return value;
		}
	}

	public String getKitchenComment() {
		return kitchenComment;
	}

	/**
	 * With includeVAT, the first equal line is kept and marked storno, so it still counts in
	 * getItemCount but not in the active counts. Otherwise the line is removed from the list.
	 * Either way the totals are recalculated afterwards.
	 */
	public void removeItem(ReceiptItem line, boolean includeVAT) {
		this.modified = true;
		if (includeVAT) {
			for(int i = 0; i < lines.size(); i++){
				ReceiptItem item = lines.get(i);
				if (item.equals(line)) {
					item.setStorno(true);
					break;
				}
			}
		} else {
			this.lines.remove(line);
		}
		this.recalculateTotals();
	}

	public ExportState getInventDocSendStatus() {
		return exportState;
	}

	public KitchenStatus getKitchenSendStatus() {
		return kitchenStatus;
	}

	public boolean isExported() {
		return cancelled;
	}

	// Assigns the next free kitchen order number (1..99) on first use; 0 when none is free.
	public int nextKitchenOrderNo(boolean single) {
		if (this.kitchenOrderNo == 0) {
			if (single && AppContext.getSession().getPlatform().equals("AndroPos")) {
				try {
					PosDatabase database = AppContext.getSession().getDatabase();
					this.kitchenOrderNo = 1 + database.getMaxNumber(PosDatabase.DocumentType.dtKitchenOrder, 0);
					if (kitchenOrderNo > 99) {
						this.kitchenOrderNo = 1;
					}
					int retries = 0;
					while (!isNotFrozen(kitchenOrderNo)) {
						this.kitchenOrderNo += 1;
						retries++;
						if (retries > 100) {
							this.kitchenOrderNo = 0;
							return 0;
						}
					}
					database.saveNumber(PosDatabase.DocumentType.dtKitchenOrder, 0, kitchenOrderNo);
				} catch (DatabaseException ex) {
				}
			}
		}
		return this.kitchenOrderNo;
	}

	/**
	 * Each non-storno item that is not a gastro set adds its quantity, rounded to 3 places, and
	 * its gross total, rounded to 2 places, to its product's totalizer. The same amount is passed
	 * as both the first and the third quantity argument.
	 */
	public void updateTotalizers(boolean minus, PosDatabase database, AppLogger logger) {
		for (ReceiptItem item : this.getAllItems()) {
			if (!(item.getProductInfo().getProductType() == ProductType.v06_MELVILIX || item.isStorno())) {
				int currentProductId = item.getProductInfo().getProductId();
				Decimal quantityValue = item.getQuantity();
				// Three sign rules are applied here. "minus" negates the values. A child of a
				// parent item is scaled by the parent's quantity. Returns and invoice corrections
				// negate the result again. For example, a child with quantity 2 and gross 3.00
				// under a parent with quantity 3, on a return with minus=false, posts -6 and
				// -9.00. With minus=true it posts +6 and +9.00.
				if (minus) {
					quantityValue = quantityValue.negate();
				}
				Decimal soldAmount = quantityValue.roundHalfUp(3);
				Decimal totalBrutto = item.getTotalBrutto();
				if (minus) {
					totalBrutto = totalBrutto.negate();
				}
				Decimal soldValue = totalBrutto.roundHalfUp(2);
				if (item.getParentItem() != null) {
					soldAmount = soldAmount.multiply(item.getParentItem().getQuantity()).roundHalfUp(3);
					soldValue = soldValue.multiply(item.getParentItem().getQuantity()).roundHalfUp(2);
				}
				if (this.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt || this.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection) {
					soldAmount = soldAmount.negate();
					soldValue = soldValue.negate();
				}
				try {
					database.updateTotalizer(currentProductId, soldAmount, soldValue, soldAmount, Amounts.ZERO);
				} catch (DatabaseException de) {
					if (logger != null) {
						String errorMsg = String.format("Błąd modyfikacji totalizerów: ProductId=%d, SoldAmount=%s, SoldValue=%s",
								currentProductId, soldAmount.toString(), soldValue.toString());
						logger.logWithCause(Level.SEVERE, errorMsg, de);
					}
				}
			}
		}
	}

	/**
	 * Counts only non-storno lines whose product type reports itself as a package.
	 */
	public int countFiscalItems() {
		int result = 0;
		for (ReceiptItem item : this.lines) {
			if (!item.isStorno() && item.getProductInfo().getProductType().isPackage()) {
				result += 1;
			}
		}
		return result;
	}


	public void onCommitted() {

	}

	public void setTextInfo(String textInfo) {
		this.modified = true;
		this.textInfo = textInfo;
	}
	/**
	 * The number is built once and then reused from cachedName on later calls.
	 */
	public String getReceiptNumber() {
		if(cachedName == null){
			setCachedName();
		}
		return cachedName;
	}
	public List<ReceiptPaymentBon> getPaymentTypes() {
		return paymentTypes;
	}
	public void setKitchenComment(String comment) {
		this.modified = true;
		this.kitchenComment = comment;
	}

	public PaymentPlan getDocumentStatus() {
		return this.currentShift;
	}

	public void setKitchenOrderNo(int orderNo) {
		this.modified = true;
		this.kitchenOrderNo = orderNo;
	}

	public int getItemCount() {
		return this.lines.size();
	}

	public void setShiftNumber(int shiftNumber) {
		this.shiftNumber = shiftNumber;
	}

	public void setExternalId(int externalId) {
		this.externalId = externalId;
	}

	public void setReceiptTypeCode(int receiptTypeCode) {
		this.extType = receiptTypeCode;
	}

	public PosDatabase.OrderStatus getReceiptType() {
		return PosDatabase.OrderStatus.fromValue(this.extType);
	}

	public void setExported(boolean inventReportExportEnabled, Decimal drsInventReportMaxValue) {
		this.cancelled = inventReportExportEnabled;
		this.adjustment = drsInventReportMaxValue;
	}

	public void addDiscount(LoyaltyTicket.OptionEntry discountItem) {
		this.discountList.add(discountItem);
	}


	public CalendarDate getStartTime() {
		return this.operationDate;
	}
	public CalendarDate getEndTime() {
		return this.lastUpdate;
	}

	public String getTextInfo() {
		return textInfo;
	}

	public enum TransactionType {
		tp00_Common(0),
		tp01_CashierShiftOpen(1),
		tp02_CashierShiftClose(2),
		tp14_Cashback(14),
		tp26_DepositCouponExchange(26);

		private final int value;

		TransactionType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum BillingEvent {
		be0_Creation(0),
		be1_Closing(1),
		be2_Reporting(2);

		private final int value;

		BillingEvent(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum ExportState {
		TO_EXPORT(1),
		EXPORTED(2);

		private final int code;

		ExportState(int code) {
			this.code = code;
		}

		/**
		 * Returns null for any code other than 1 or 2, so callers must check for null.
		 */
		public static ExportState fromCode(int code) {
			for (ExportState state : ExportState.values()) {
				if (state.getCode() == code) {
					return state;
				}
			}
			return null;
		}

		public int getCode() {
			return code;
		}
	}

}
