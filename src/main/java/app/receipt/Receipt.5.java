package app.receipt;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import app.catalog.Currency2;
import app.catalog.Customer;
import app.catalog.EntityList;
import app.catalog.Operator;
import app.catalog.Phrase;
import app.customer.CustomerAccount;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.loyalty.LoyaltyTicket;
import app.print.template.TemplateContext;
import app.report.PrefStore;
import app.ui.AppContext;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import discount.ReceiptTypes;
import document.display.DisplayData;
import fiscal.printer2.BasePrinter;
import fiscal.printer2.PrinterModel;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import sale.SaleDocument;
import sale.SaleLine;
import tax.TaxSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

@SuppressLint("DefaultLocale")
public class Receipt extends ReceiptBase implements Cloneable {

	/**
	 * Paragon może mieć status
	 */
	public enum FiscalStatus {
		/**
		 * Niewydrukowany
		 */
		ps0_NotFiscalized(0),
		/**
		 * Wydrukowany poprawnie
		 */
		ps1_Fiscalized(1),
		ps2_drsError(2);

		private final int code;

		FiscalStatus(int code) {
			this.code = code;
		}

		/**
		 * Unknown codes map to not fiscalized instead of failing.
		 */
		public static FiscalStatus fromCode(int code) {
			for (FiscalStatus value : values()) {
				if (value.code == code)
					return value;
			}
			return ps0_NotFiscalized;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Paragon jest otwarty, zamknięty, zrapotowany
	 */
	public enum PackageState {
		bp0_Created(0),
		/**
		 * W trakcie otwarcia
		 */
		bp1_Open(1),
		/**
		 * Zamknięty
		 */
		bp2_Closed(2),
		bp3_Reported(3),
		/**
		 * Wydano
		 */
		bp4_Spent(4),
		/**
		 * Zniszczony
		 */
		bp5_Destroyed(5),
		/**
		 * Korygowany
		 */
		bp6_Correcting(6);

		private final int code;

		PackageState(int code) {
			this.code = code;
		}

		/**
		 * Unknown codes map to the created state.
		 */
		public static PackageState fromCode(int code) {
			for (PackageState value : values()) {
				if (value.code == code)
					return value;
			}
			return bp0_Created;
		}

		public int getCode() {
			return code;
		}
	}

	public enum WzKind {
		et3_WZPar_Common(0),
		et3_WZPar_WarsSprzedaz(1),
		et3_WZPar_WarsRozchod(2),
		et3_WZPar(3);

		private final int code;

		WzKind(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	public enum SourceType {
		et2_Common(0),
		et2_FrozenFromCloud(1);

		private final int code;

		SourceType(int code) {
			this.code = code;
		}

		/**
		 * Unknown codes map to the common source type.
		 */
		public static SourceType fromCode(int code) {
			for (SourceType value : values()) {
				if (value.code == code)
					return value;
			}
			return et2_Common;
		}

		public int getCode() {
			return code;
		}
	}

	private String docTitle;
	private ArrayList<ReceiptItem> lines = new ArrayList<>();
	private ArrayList<ReceiptItem> deletedItems = new ArrayList<>();
	private ArrayList<Integer> extraIds = new ArrayList<>();
	private String postalCode;
	private Decimal totalBrutto;
	private Decimal totalNetto;
	private Decimal totalDiscount;
	private Decimal depositSold;
	private Decimal depositReturned;
	private Decimal cashTotal;
	private Decimal cardTotal;
	private Decimal totalPrepaid;
	private Decimal totalBill;
	private Decimal totalToPay;
	private FiscalStatus fiscalStatus;
	private Decimal valueDiscount;
	private ReceiptTypes.DiscountType discountRoundupMethod;
	private CalendarDate operationDate;
	private CalendarDate closeDate;
	private CalendarDate lastUpdate;
	private int extType;
	private boolean cancelled;
	private Decimal adjustment;
	private int externalId;
	private int sourceNumber;
	private int printerNumber;
	private int printoutNumber;
	private int destroyedCount;
	private int kitchenOrderNo;
	private CalendarDate kitchenOrderTime;
	private int gastroTableNumber;
	private String textInfo;
	private String kitchenComment;
	private KitchenStatus kitchenStatus;
	private String buyerTaxId;
	private String buyerName;
	private int cachedIndex;
	private int extRecFirst;
	private int dokId;
	private Receipt.SourceSystem applicationType;
	private String textComment;
	private String cashierShiftType;
	private String receiptAdvanceId;
	private Phrase customer2;
	private int phraseId;
	private String phraseText;

	private PaymentPlan currentShift;

	private ArrayList<ReceiptDescriptor> comments;
	private String displayName;

	private String randomText1;
	private String randomText2;
	private String randomText9;
	private String drsPackBagCode;
	private int drsCouponSendStatus;

	private ArrayList<LoyaltyTicket.OptionEntry> discountList;
	private String dataDodania;
	private String ksefSessionNumber;
	private String buyerAddress;
	private String ksefSendStatus;
	private String ksefAcquisitionTimestamp;
	private String ksefInvoiceNumber;
	private String buyerCodeLabel;
	private String ksefSendType;
	private String ksefInvoiceLink;
	private String salesWithoutStock;
	private String printName;
	private String printStreet;
	private String printHouseNo;
	private String payerPrintName;
	private String payerPrintNip;
	private String payerPrintVoivodeship;

	public enum ExportState {
		TO_EXPORT(1),
		EXPORTED(2);

		private final int code;

		ExportState(int code) {
			this.code = code;
		}

		/**
		 * Unlike the other lookups, an unknown code returns null, so callers must handle it.
		 */
		public static ExportState fromCode(int code) {
			for (ExportState value : values()) {
				if (value.code == code)
					return value;
			}
			return null;
		}

		public int getCode() {
			return code;
		}
	}

	public enum TransactionType {
		tp00_Common(0),
		tp01_CashierShiftOpen(1),
		tp02_CashierShiftClose(2),

		tp14_Cashback(14),

		tp26_DepositCouponExchange(26);


		private final int code;

		TransactionType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	public enum BillingEvent {
		be0_Creation(0),
		be1_Closing(1),
		be2_Reporting(2);

		private final int code;

		BillingEvent(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	public enum SourceSystem {
		PcPos,
		AndroBiller,
		Unknown
	}

	private class ReceiptPrintLayout implements TemplateContext {
		private String[] addLines = new String[3];
		private SharedPreferences prefs;
		private PosDatabase dataContext;
		private Operator formatter;
		private Customer buyerRecord;
		private FiscalSettings printer;
		private PrefStore settings;
		private Customer buyer;
		private ArrayList<String> additionalTabs;
		private String[] extraLines = new String[0];
		private BasePrinter.LineType descriptionMode = BasePrinter.LineType.NONE;
		private ArrayList<ReceiptItem> lineItems = new ArrayList<>();
		private ArrayList<LineAmounts> groupList = new ArrayList<>();
		protected final String[] narrowLines;
		protected final String[] shopNameLinesA4;
		private ArrayList<String> rightNames;

		private ReceiptPrintLayout(Receipt receipt, SharedPreferences sharedPrefs, PosDatabase db) {
			this.prefs = sharedPrefs;
			this.dataContext = db;
			additionalTabs = new ArrayList<>();
			rightNames = new ArrayList<>();
			try {
				printer = dataContext.getLogger();
				formatter = dataContext.findOperatorByCode(receipt.operatorCode());
				// On a database failure the error is only logged, so the printer settings may stay
				// null and getName below would throw.
				buyerRecord = dataContext.loadDocumentHeader(getLevel(), false);
				buyer = dataContext.loadDocumentHeader(getLimit(), false);
			} catch (DatabaseException ex) {
				AppContext.getLogger().log(Level.SEVERE, ex.toString());
			}
			settings = AppContext.getSettings().getStore("FiscalPrinter");
			addLines[0] = settings.readStringOr("AddLine1", "");
			addLines[1] = settings.readStringOr("AddLine2", "");
			addLines[2] = settings.readStringOr("AddLine3", "");
			try {
				// The description mode comes from a setting matched against LineType names in
				// upper case; any bad value keeps NONE.
				descriptionMode = BasePrinter.LineType.valueOf(settings.readStringOr(
						"PrintLineDescription", "NONE").toUpperCase());
			} catch (Throwable ignored) {
			}
			// The shop name is wrapped to 33 columns for the narrow layout and 90 for A4.
			narrowLines = StringUtils.splitLines(printer.getName(), 33);
			shopNameLinesA4 = StringUtils.splitLines(printer.getName(), 90);
			addCustomerTexts(buyerRecord);
			addTaxPayerTexts();

			collectLines();
		}

		private ReceiptPrintLayout(Receipt receipt, FiscalSettings fiscal, PrefStore store, Operator op) {
			printer = fiscal;
			settings = store;
			addLines[0] = settings.readStringOr("AddLine1", "");
			addLines[1] = settings.readStringOr("AddLine2", "");
			addLines[2] = settings.readStringOr("AddLine3", "");
			try {
				descriptionMode = BasePrinter.LineType.valueOf(settings.readStringOr(
						"PrintLineDescription", "NONE").toUpperCase());
			} catch (Throwable ignored) {
			}
			// Extra lines come from randomText1 split on newlines; when it is null there are none.
			if (randomText1 != null)
				extraLines = StringUtils.split(randomText1, "\n");
			formatter = op;
			narrowLines = StringUtils.splitLines(fiscal.getName(), 33);
			shopNameLinesA4 = StringUtils.splitLines(fiscal.getName(), 90);

			collectPlainLines();
		}

		private void addPackage(ReceiptItem item) {
			if (groupList.isEmpty()) {
				groupList.add(new LineAmounts(item));
				return;
			}
			for (int i = 0; i < groupList.size(); i++) {
				// Lines are grouped by product group id; the first line of a group seeds it, later
				// ones add quantity and net amount to it, returned lines through the discount and
				// VAT accumulators.
				if (item.getProductInfo().getGroupId() == groupList.get(i).getLine().getProductInfo().getGroupId()) {
					if (item.isReturned()) {
						groupList.get(i).addDiscount(item.getQuantity());
						groupList.get(i).addVat(item.getTotalNetto());
					} else {
						groupList.get(i).addGross(item.getQuantity());
						groupList.get(i).addNet(item.getTotalNetto());
					}
					return;
				}
			}
			groupList.add(new LineAmounts(item));
		}

		private Decimal sumAmounts() {
			Decimal subtotal = Amounts.ZERO;
			for (ReceiptVat stat : groupItemsByOwner(false, false)) {
				subtotal = subtotal.add2(stat.getVat());
			}
			return subtotal;
		}

		private ReceiptItem packageAt(int index) {
			return lineItems.get(index);
		}

		private String formatGross() {
			return totalBrutto.subtract(getNetAmount()).format("0.00");
		}

		private String formatNet() {
			return totalNetto.subtract(getNetAmount()).format("0.00");
		}

		private String formatDiff() {
			return totalBrutto.subtract(totalNetto).format("0.00");
		}


	}

	public class LineItemProvider implements SaleDocument {
		private PosDatabase context;
		private ArrayList<ReceiptItem.ItemInfo> itemRows = new ArrayList<>();
		private int mode;

		public LineItemProvider(int m, PosDatabase db) {
			this.mode = m;
			this.context = db;
		}

		@Override
		public Decimal getTotal() {
			return getTotalInCurrency();
		}

		@Override
		public SaleDocument.PaymentEntry[] getPayments() {
			Currency2 posCurrency = null;
			try {
				posCurrency = context.getSalesTotals(true, true, false).first();
			} catch (DatabaseException ignored) {
			}
			ArrayList<SaleDocument.PaymentEntry> entries = new ArrayList<>();

			for (ReceiptPayment value : Receipt.this.getPayments()) {
				// Only payments with non-zero change are exported; the POS currency code is empty
				// when the lookup fails.
				if (!value.getChange().isZero()) {
					SaleDocument.PaymentEntry receiptPayment = new SaleDocument.PaymentEntry(
							value.getPaymentForm().getValue(), value.getChange(),
							value.getValueInCurrency(), posCurrency == null ? "" : posCurrency.getCode(),
							value.getCurrency().getCode());
					entries.add(receiptPayment);
				}
			}
			return entries.toArray(new SaleDocument.PaymentEntry[0]);
		}

		@Override
		public SaleLine[] getItems(boolean deletedPackages) {
			// itemRows is never cleared, so each call appends again and repeated calls return
			// duplicated rows.
			for (int i = 0; i <= getItemCount() - 1; i++) {
				ReceiptItem package2 = Receipt.this.getItemAt(i);
				// Stornoed lines are included only when deletedPackages is true.
				if (deletedPackages || !package2.isStorno()) {
					itemRows.add((ReceiptItem.ItemInfo) Receipt.this.getItemAt(i).createItemInfo(mode, this.context));
				}
			}
			return itemRows.toArray(new ReceiptItem.ItemInfo[0]);
		}

		@Override
		public Decimal getDiscountTotal() {
			return totalDiscount;
		}

		@Override
		public boolean isLocked() {
			return false;
		}

		@Override
		public String getCardNumber() {
			return null;
		}

		@Override
		public String getOperatorId() {
			UUID uuid = getUuid();
			return uuid == null ? "" : uuid.toString();
		}

		@Override
		public String getTransactionId() {
			return String.valueOf(decimals);
		}

		@Override
		public CustomerAccount getClient() {
			return null;
		}
	}

	public class InvoicePrintModel implements PrinterModel {

		private ArrayList<Line> invoiceEntries;
		private PrinterModel.Details recipientInfo;
		private PrinterModel.ReceiptDetails payerInfo;
		private ArrayList<Payment> regularPackages;
		private ArrayList<Payment> simplifiedPackages;
		private String kseFMode;
		private boolean duplicate;
		private Operator sellerRecord;
		private Receipt document;
		private PosDatabase context;
		private Seller formatInfo;
		private int simplifiedCopies;
		private int visualizationCopies;
		private int invoiceCopies;

		private InvoicePrintModel(Receipt receipt, PosDatabase db, boolean dup) {

			this.invoiceEntries = new ArrayList<>();
			this.regularPackages = new ArrayList<>();
			this.simplifiedPackages = new ArrayList<>();
			this.sellerRecord = null;
			this.formatInfo = null;
			this.payerInfo = null;
			this.recipientInfo = null;

			document = receipt;
			context = db;
			duplicate = dup;
			try {
				sellerRecord = context.findOperatorByCode(receipt.operatorCode());
				formatInfo = (Seller) context.getLogger();
				Customer payerRecord = context.loadDocumentHeader(document.getLevel(), false);
				payerInfo = payerRecord;
				// Tags the loaded header as buyer; the recipient below is loaded only when a
				// non-zero limit id is set.
				if (payerRecord != null && payerRecord instanceof Customer) {
					Customer payer = ((Customer) payerRecord);
					payerRecord.setContextCode("Nabywca");

				}
				if (document.getLimit() != 0) {
					Customer recipientRecord = context.loadDocumentHeader(document.getLimit(), false);
					recipientInfo = recipientRecord;
					if (recipientRecord != null && recipientRecord instanceof Customer) {
						Customer tmp = ((Customer) recipientRecord);
						recipientRecord.setContextCode("Odbiorca");
					}
				}
			} catch (DatabaseException ex) {
				// A database failure leaves seller, payer or recipient null; getSellerName then
				// dereferences a null seller.
				AppContext.getLogger().log(Level.SEVERE, ex.toString());
			}
			PrefStore prefs = AppContext.getSettings().getStore("Basic");
			kseFMode = prefs.readStringOr("PrintInvoiceKSeFMode", "FULL");
			// Copy counts fall back to 0, 1 and 1 when the stored text is not a number.
			simplifiedCopies = StringUtils.toInt(prefs.readStringOr("InvoiceKSeFSimplifiedCopies", "0"), 0);
			visualizationCopies = StringUtils.toInt(prefs.readStringOr("InvoiceKSeFWizualizationCopies", "1"), 1);
			invoiceCopies = StringUtils.toInt(prefs.readStringOr("InvoiceCopies", "1"), 1);

			collectPackages();
		}

		private Decimal sumAdjustments() {
			return getPackagesSum().add2(getDiscount());
		}

		private void collectPackages() {

			// For an invoice made from a receipt, goods come from this document but service lines
			// come from receipts linked by package rotation; otherwise all three lists come from
			// this document alone.
			if (getDocumentType().supports(PosDatabase.DocumentType.dtInvoiceFromReceipt)) {
				try {
					//Faktura wystawiona z paragonu
					for (ReceiptItem entry : document.getAllItems()) {
						// Stornoed lines never reach any list; non-service lines become invoice
						// rows.
						if (!entry.isStorno() && !entry.getProductInfo().getProduct().isService()) {
							invoiceEntries.add(entry.createRowAdapter());
						}
					}
					EntityList<Receipt> relatedProtId = context.getRelatedDocs(document.getDecimals(), document.getNumber(), PosDatabase.DocumentRelationType.rtr08_packagesRotationToReceipt);
					for (Receipt entry : relatedProtId.getItems()) {
						for (ReceiptItem arrayItem : entry.getActiveItems()) {
							// Service lines split by the returned flag: sold ones go to
							// regularPackages, returned ones to simplifiedPackages.
							if (!arrayItem.isStorno() && arrayItem.getProductInfo().getProduct().isService() && !arrayItem.isReturned()) {
								regularPackages.add(arrayItem.createDiscountAdapter());
							}
							if (!arrayItem.isStorno() && arrayItem.getProductInfo().getProduct().isService() && arrayItem.isReturned()) {
								simplifiedPackages.add(arrayItem.createDiscountAdapter());
							}
						}
					}
				} catch (DatabaseException ex) {
					AppContext.getLogger().log(Level.SEVERE, ex.toString());
				}
			} else {
				for (ReceiptItem entry : document.getAllItems()) {
					if (!entry.isStorno()) {
						if (!entry.getProductInfo().getProduct().isService()) {
							invoiceEntries.add(entry.createRowAdapter());
						}
						if (entry.getProductInfo().getProduct().isService() && !entry.isReturned()) {
							regularPackages.add(entry.createDiscountAdapter());
						}
						if (entry.getProductInfo().getProduct().isService() && entry.isReturned()) {
							simplifiedPackages.add(entry.createDiscountAdapter());
						}
					}
				}
			}
		}

		public int copyCountFor() {
			int count;
			if (hasAnyInvoice()) {
				// With an invoice, the copy count comes from the simplified or visualization
				// setting; without one, from the plain invoice copies setting.
				count = isSimplifiedMode() ? simplifiedCopies : visualizationCopies;
			} else {
				count = invoiceCopies;
			}
			return count;
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public Details getOwner() {
			return recipientInfo;
		}

		@Override
		public Decimal getStartGross() {
			return null;
		}

		@Override
		public String getFooter() {
			String separator = ",";
			try {
				List<String> invoices = context.getRelationNames(document.getDecimals(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
				StringBuilder names = new StringBuilder();
				for (String tmp : invoices) {
					names.append(tmp).append(separator);
				}
				// Drops the trailing separator; an empty list gives an empty string, a lookup
				// failure gives null.
				if (names.length() > 0) {
					names = new StringBuilder(names.substring(0, names.length() - separator.length()));
				}
				return names.toString();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String getDetailsText() {
			return hasAnyInvoice() ? "" : "";
		}

		@Override
		public String getSummary() {
			return document.getDisplayName();
		}

		@Override
		public List<Line> getLines() {
			return invoiceEntries;
		}

		@Override
		public String getPaymentsText() {
			return "";
		}

		@Override
		public String getName2() {
			String names = "";
			String separator = ",";
			try {
				EntityList<Receipt> invoices = context.getRelatedDocs(document.getDecimals(), document.getNumber(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
				for (int i = 0; i < invoices.size(); i++) {
					// Each related invoice prints as "F" plus its VAT number code left-padded with
					// zeros to six digits, e.g. 42 becomes F000042.
					names += "F" + StringUtils.padLeft(String.valueOf(invoices.get2(i).getVatNumberCode()), 6, '0') + separator;
				}
				if (names.length() > 0) {
					names = names.substring(0, names.length() - separator.length());
				}
				return names;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String getReceiptNumbers() {
			String names = "";
			String separator = ",";
			try {
				EntityList<Receipt> receipts = context.getRelatedDocs(document.getDecimals(), document.getNumber(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
				for (int i = 0; i < receipts.size(); i++) {
					// Receipt numbers are zero-padded to four digits, e.g. 7 becomes 0007, and
					// joined with commas.
					names += StringUtils.padLeft(String.valueOf(receipts.get2(i).getReceiptNumber()), 4, '0') + separator;
				}
				if (names.length() > 0) {
					names = names.substring(0, names.length() - separator.length());
				}
				return names;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String getOperator() {
			return "";
		}

		@Override
		public String getReference() {
			return document.getLabel();
		}

		@Override
		public String getNote() {
			return hasAnyInvoice() && (getVatNumber() != null && !getVatNumber().isEmpty()) ? getVatNumber() : "";
		}

		@Override
		public String getRemark() {
			int invoiceType = StringUtils.toInt(Receipt.this.getInvoiceType(), 0);
			// Duplicate of invoice type 0 forces label code 2; otherwise the KSeF send status
			// picks the label, with unparsable status read as 0.
			return Receipt.this.labelForCode(duplicate && invoiceType == 0 ? 2 : StringUtils.toInt(ksefSendStatus, 0));
		}

		@Override
		public String getKind() {
			return "";
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public CalendarDate getDate() {
			if (document.getDocumentStatus() != null){
				return document.getDocumentStatus().getStartTime();
			} else return document.getStartTime();
		}

		@Override
		public CalendarDate getStatus() {
			return document.getStartTime();
		}

		@Override
		public CalendarDate getRefund() {
			PosDatabase.DocumentRelationType type;
			CalendarDate responseDate = null;
			try {
				type = document.getDocumentType().getRelation();

				if (type != null) {
					EntityList<Receipt> invoices = context.getRelatedDocs(document.getDecimals(), document.getNumber(), type);
					if (invoices.size() > 0) {
						responseDate = invoices.get2(0).getStartTime();
					}
				}
			} catch (DatabaseException e) {
			}
			// Falls back to this document's start time when there is no relation type, no related
			// document, or the lookup fails.
			return responseDate == null ? document.getStartTime() : responseDate;
		}

		@Override
		public Decimal getAmount() {
			return Amounts.ZERO;
		}

		@Override
		public Decimal getTax() {
			Decimal amount = Amounts.ZERO;
			for (Line invoiceEntry : invoiceEntries) {
				amount = amount.add2(invoiceEntry.getGross());
			}
			return amount;
		}

		@Override
		public Decimal getTotalAmount() {
			return getTax();
		}

		@Override
		public Decimal getPackagesSum() {
			Decimal amount = Amounts.ZERO;
			for (Payment item : regularPackages) {
				amount = amount.add2(item.getAmount());
			}
			return amount;
		}

		@Override
		public Decimal getPackagesTotal() {
			return getPackagesSum().add2(getDiscount());
		}

		@Override
		public Decimal getSumOfGross() {
			if (getDocumentType().supports(PosDatabase.DocumentType.dtInvoiceFromReceipt)) {
				return totalBrutto;
			}
			// Gross and net subtract package and returned-package sums only when services sit on
			// this document itself; for an invoice from a receipt they came from other receipts
			// and the totals stay as stored. Example: gross 100.00, packages 5.00, returned -2.00
			// gives 97.00.
			return totalBrutto.subtract(sumAdjustments());
		}

		@Override
		public Decimal getVatAmount() {
			return totalBrutto.subtract(totalNetto);
		}

		@Override
		public Decimal getTotalDiscount() {
			return totalDiscount;
		}

		@Override
		public String getPhraseText() {
			return phraseText;
		}

		@Override
		public Seller getSeller() {
			return formatInfo;
		}

		@Override
		public String getSellerName() {
			return sellerRecord.getName();
		}

		@Override
		public Decimal getMargin() {
			// Goods gross plus sold and returned package sums; returned ones add with their own
			// sign.
			return getTax().add2(getPackagesSum()).add2(getDiscount());
		}

		@Override
		public String getRounding() {
			return String.valueOf(document.getTotal());
		}

		@Override
		public Decimal getReceiptTotal() {
			return Amounts.ZERO;
		}

		@Override
		public List<Payment> getItems() {
			return regularPackages;
		}

		@Override
		public Decimal getDiscount() {
			Decimal amount = Amounts.ZERO;
			for (Payment item : simplifiedPackages){
				amount = amount.add2(item.getAmount());
			}
			return amount;
		}

		@Override
		public List<Payment> getTaxGroupsList() {
			return simplifiedPackages;
		}

		@Override
		public boolean isCardPayment() {
			return false;
		}

		@Override
		public String getName() {
			return "";
		}

		@Override
		public String getUnit() {
			return "";
		}

		@Override
		public String getCustomerCode() {
			return document.getSummary();
		}

		@Override
		public String getCustomerName() {
			return hasAnyInvoice() && (getVatNumber() != null && !getVatNumber().isEmpty()) ? "" : "";
		}

		@Override
		public String getCustomer() {
			return getCustomerCode();
		}

		@Override
		public String getCardNumber() {
			return document.getPayments().size() > 0 ? document.getPayments().get(0).getPaymentForm().getValue() : "-";
		}

		@Override
		public String getVatNumber() {
			int invoiceType = StringUtils.toInt(Receipt.this.getInvoiceType(), 0);
			// Duplicates of invoice type 0 show "-" instead of the KSeF number, so getNote and the
			// hint texts treat them as having a number.
			return duplicate && invoiceType == 0 ? "-" : ksefInvoiceNumber;
		}

		@Override
		public Decimal getGross() {
			if (getDocumentType().supports(PosDatabase.DocumentType.dtInvoiceFromReceipt)) {
				return totalNetto;
			}
			return totalNetto.subtract(sumAdjustments());
		}

		@Override
		public PeriodType getPeriod() {
			return PeriodType.DAY;
		}

		@Override
		public String getTerminalId() {
			return "";
		}

		@Override
		public String getFormattedTotal() {
			try {
				// ksefAcquisitionTimestamp is parsed in compact form and reprinted as "yyyy-MM-dd
				// HH:mm:ss"; a parse failure is logged and yields an empty string.
				return DateUtils.parseCompact(ksefAcquisitionTimestamp).format2("yyyy-MM-dd HH:mm:ss");
			} catch (DateException e) {
				AppContext.getLogger().log(Level.SEVERE, e.toString());
			}
			return "";
		}

		@Override
		public Decimal getNetAmount2() {
			if (document.getDocumentStatus() != null){
				// With a document status, the amount counts only when that status is completed;
				// otherwise it is zero.
				return document.getDocumentStatus().isCompleted() ? getTotalAmount() : Amounts.ZERO;
			} else return getTotalAmount();
		}

		@Override
		public String getAddress() {
			if (hasAnyInvoice()) {
				return isSimplifiedMode() ?
						"Potwierdzenie zawarcia transakcji" :
						"WIZUALIZACJA FAKTURY";
			} else return "";
		}

		@Override
		public String getCity() {
			// The invoice link is printed only once the send status reaches 4 or more; lower or
			// unparsable status gives an empty string.
			return StringUtils.toInt(ksefSendStatus, 0) >= 4 ? ksefInvoiceLink : "";
		}

		@Override
		public String getPostCode() {
			if (hasAnyInvoice()) {
				return isSimplifiedMode() ? "FAKTURA" : "";
			} else return "FAKTURA";
		}

		@Override
		public DisplayData[] getDetails() {
			return new DisplayData[0];
		}

		@Override
		public TaxSummary[] getTaxRates() {
			List<ReceiptVat> vatStatistics = groupItemsByOwner(false, false);
			TaxSummary[] entries = new TaxSummary[vatStatistics.size()];
			for (int i = 0; i < vatStatistics.size(); i++) {
				entries[i] = vatStatistics.get(i).createContext();
			}
			return entries;
		}

		@Override
		public ReceiptDetails getReceiptDetails() {
			return payerInfo;
		}

		@Override
		public String getCardType() {
			if (hasAnyInvoice()) {
				return getVatNumber() != null && !getVatNumber().isEmpty() ? "" : "Sprawd\u017a faktur\u0119 w KSeF";
			} else return "";
		}

		@Override
		public String getIssuerHint() {
			if (hasAnyInvoice()) {
				return getVatNumber() != null && !getVatNumber().isEmpty() ? "" : "Zweryfikuj wystawc\u0119 faktury";
			} else return "";
		}

		public boolean isSimplifiedMode() {
			int invoiceType = StringUtils.toInt(Receipt.this.getInvoiceType(), 0);
			// Ternary order: a duplicate with invoice type 0 is never simplified, whatever the
			// KSeF mode; every other case needs an invoice and mode "SIMPLIFIED"
			// (case-insensitive).
			return !duplicate || invoiceType != 0 ? hasAnyInvoice() && kseFMode.equalsIgnoreCase("SIMPLIFIED") : false;
		}

		public boolean isBuyerNone() {
			int invoiceType = StringUtils.toInt(Receipt.this.getInvoiceType(), 0);
			// Same gate as isSimplifiedMode, but matches KSeF mode "NONE"; a duplicate with
			// invoice type 0 always yields false.
			return !duplicate || invoiceType != 0 ? hasAnyInvoice() && kseFMode.equalsIgnoreCase("NONE") : false;
		}

		/**
		 * Czy istnieje faktura do paragonu
		 */
		public boolean hasAnyInvoice() {
			// Duplicates count as having an invoice whatever the stored type, which routes copy
			// counts and headers through the invoice branch.
			if (duplicate) {
				return true;
			}
			// A non-numeric or missing invoice type parses to 0, which reads as no invoice.
			int invoiceType2 = StringUtils.toInt(Receipt.this.getInvoiceType(), 0);
			return invoiceType2 > 0;
		}
	}
}
