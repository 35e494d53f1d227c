package app.receipt;

import android.annotation.SuppressLint;

import app.catalog.Customer;
import app.catalog.Operator;
import app.catalog.Phrase;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.PosDatabase.PaymentType;
import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.version.Version;
import app.version.Versions;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import discount.DiscountSettings;
import fiscal.text.StringUtils;
import loyalty.LoyaltyProgram;
import app.ui.AppContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

@SuppressLint({ "DefaultLocale" })
public class Receipt extends ReceiptBase implements Cloneable
{
	private ArrayList<ReceiptItem> items = new ArrayList<>();
	private ArrayList<ReceiptItem> removedItems = new ArrayList<>();
	private ArrayList<Integer> itemIds = new ArrayList<>();
	private String postalCode;
	private Decimal totalBrutto;
	private Decimal totalNetto;
	private Decimal totalDiscount;
	private Decimal depositSold;
	private Decimal depositReturned;
	private Decimal cashTotal;
	private Decimal cardTotal;
	private Decimal totalBill;
	private Decimal totalToPay;
	private FiscalStatus fiscalStatus;
	private Decimal valueDiscount;
	private DiscountSettings.RoundupMethod discountRoundupMethod;
	private CalendarDate closeDate;
	private CalendarDate lastUpdate;
	private int extType;
	private int externalId;
	private int reportNumber;
	private int printerNumber;
	private int sequenceNumber;
	private int kitchenOrderNo;
	private CalendarDate kitchenOrderTime;
	private int gastroTableNumber;
	private String textInfo;
	private String kitchenComment;
	private KitchenStatus kitchenStatus;
	private String buyerName;
	private SourceSystem sourceSystem;
	private String textComment;
	private String receiptAdvanceId;
	private Phrase customer2;
	private int phraseId;
	private String phraseText;
	private ArrayList<ReceiptExtra> extras;
	private String displayName;
	private String additionalInfo;
	private String drsFractionCode;
	private String drsPackBagCode;
	private CalendarDate changePayment;
	private boolean drsCouponEmitted;
	private int printCount;
	private boolean vatMarkup;
	private List<LoyaltyProgram.Coupon> coupons;
	private String referenceNumber;
	private String remarks;
	private String ksefSessionNumber;
	private String ksefReferenceNumber;
	private String ksefElementReferenceNumber;
	private String ksefError;
	private String ksefSendStatus;
	private String ksefAcquisitionTimestamp;
	private String ksefInvoiceNumber;
	private String upoNumber;
	private String ksefSendMode;
	private String ksefInvoiceLink;
	private String extraInfo;
	private String customerPrintText;
	private String taxPayerPrintText;
	private String orderReference;
	private String deliveryInfo;

	public enum FiscalStatus
	{
		ps0_NotFiscalized(0),
		ps1_Fiscalized(1),
		ps2_drsError(2);

		private final int code;

		FiscalStatus(int value){code = value;}

		public int getCode(){return this.code;}

		/**
		 * Unknown codes map to not fiscalized.
		 */
		public static FiscalStatus fromCode(int code)
		{
			for(FiscalStatus v : values())
			{
				if (v.getCode() == code)
				{
					return v;
				}
			}
			return ps0_NotFiscalized;
		}
	}

	public enum SourceSystem
	{
		PcPos, AndroBiller, Unknown
	}

	public enum AutoburnMode
	{
		ca0_Autoburn_NO(0),
		ca1_Autoburn_YES(1);

		private final int code;

		AutoburnMode(int value){code = value;}

		public int getCode(){return this.code;}

		/**
		 * Unknown codes map to no autoburn.
		 */
		public static AutoburnMode fromCode(int code)
		{
			for(AutoburnMode v : values())
			{
				if (v.getCode() == code)
				{
					return v;
				}
			}
			return ca0_Autoburn_NO;
		}
	}

	public enum TransactionType
	{
		tp00_Common(0),
		tp01_CashierShiftOpen(1), //otwarcie zmiany kasjera
		tp02_CashierShiftClose(2), //zamkniecie zmiany kasjera
		tp14_Cashback(14),
		tp26_DepositCouponExchange(26); //wymiana kuponu kaucyjnego

		private final int code;

		TransactionType(int value){code = value;}

		public int getCode(){return this.code;}
	}

	public enum RetPackType
	{
		rp0_RetPack_Normal(0), //paragon zwykly
		rp3_RetPack_DRS(3); //paragon DRS

		private final int code;

		RetPackType(int value){code = value;}

		/**
		 * Unknown codes map to a normal receipt.
		 */
		public static RetPackType fromCode(int code)
		{
			for (RetPackType v : values())
			{
				if (v.code == code)
				{
					return v;
				}
			}
			return rp0_RetPack_Normal;
		}
	}

	public enum PackageState
	{
		bp0_Created(0),
		bp1_Open(1),
		bp2_Closed(2),
		bp3_Reported(3),
		bp4_Spent(4),
		bp5_Destroyed(5),
		bp6_Correcting(6);

		private final int code;

		PackageState(int value){code = value;}

		/**
		 * Unknown codes map to created.
		 */
		public static PackageState fromCode(int code)
		{
			for(PackageState v : values())
			{
				if (v.getCode() == code)
				{
					return v;
				}
			}
			return bp0_Created;
		}

		public int getCode(){return this.code;}
	}

	public enum KitchenStatus
	{
		/**
		 * The labels are the exact strings sent as FrozenKOSOrderStatus.
		 */
		ksNotSent("NOTSENT"),
		ksRequested("REQUESTED"),
		ksWaiting("WAITING"),
		ksDone("DONE"),
		ksPartialDone("PARTIALDONE"),
		ksNull("NULL"),
		ksErrorKitchenConnection("ERROR_KITCHEN_CONNECTION"),
		ksErrorGastroConnection("ERROR_GASTRO_CONNECTION");

		private final String label;

		KitchenStatus(String label) {
			this.label = label;
		}

		static KitchenStatus fromString(String v) { //nieznana wartosc traktowana jak ksNotSent
			KitchenStatus[] values = KitchenStatus.values();
			for (KitchenStatus value : values) {
				if (value.label.equals(v)) {
					return value;
				}
			}
			return ksNotSent;
		}

		String getValue() {
			return this.label;
		}

	}

	/**
	 * Tworzenie obiektu struktury wysylkowej dokumentu
	 *
	 * @param db          Baza danych
	 * @param kidsVersion Wersja KIDSa - starsze wersje dostaja pozycje stornowane w DeletedDocItems
	 * @param forKids     Nieuzywany
	 * @return struktura dokumentu
	 * @throws DatabaseException
	 */
	public Struct buildSyncPayload(PosDatabase db, Version kidsVersion, boolean forKids) throws DatabaseException, UdrException
	{
		// Receivers at or above this version accept storno lines inside DocItems. Older ones get
		// them only in DeletedDocItems.
		final Version minKidsVersionWithStorno = Versions.of(7, 8, 64, 161);

		MapStruct dt = new MapStruct();

		applyMelviLix(db);

		Operator rec_op = db.getOperatorById(operatorId);
		OperatorShift rec_sh = null;
		// Frozen receipts have no shift, so rec_sh stays null for them. The later null
		// ShiftExtId/OperatorShiftType branch relies on that.
		try
		{
			if (this.documentType != PosDatabase.DocumentType.dtFrozenReceipt)
			{
				rec_sh = db.loadProductById(shiftId);
			}
		}
		catch (DatabaseException ex)
		{
			// Brak zmiany kasjera - logujemy blad i tworzymy zastepcza otwarta zmiane
			final String s = String.format("Błąd odczytu informacji o otwartej zmianie kasjera (ReceiptId=%d, ShiftId=%d)", receiptId, shiftId);
			// A failed shift read must not stop the sync. A placeholder open cashier shift is
			// built instead, with start and end both set to the current time.
			AppContext.getLogger().log(Level.SEVERE, s, ex);
			final CalendarDate now = DateUtils.now();
			rec_sh = new OperatorShift(this.operatorId, this.shiftId, now, now, OperatorShift.ShiftStatus.st00_Open, OperatorShift.OperatorType.tp00_Cashier);
		}

		Customer cl = null;
		Customer tp = null;
		String cus = null;
		String cusNip = null;
		String tpy = null;
		if (customerId > 0)
		{
			cl = db.loadDocumentHeader(customerId, false);
			if (cl != null)
			{
				cus = cl.getExternalId();
				cusNip = cl.getNip();
			}
		}

		if (taxPayerId > 0)
		{
			tp = db.loadDocumentHeader(taxPayerId, false);
			if (tp != null)
			{
				tpy = tp.getExternalId();
			}
		}

		// A non-zero externalId means the document already exists on the receiving side, so it is
		// flagged as an update.
		dt.putInteger("IsDocUpdated", this.externalId == 0 ? 0 : 1);
		dt.putInteger("SystemNumber", this.receiptId);
		dt.putString("DocNumber", this.docNumber);
		int docType = this.documentType.getValue();
		int isActive = this.active ? 1 : 0;
		// An inactive plain receipt is not sent as inactive. It goes out as an active document of
		// type 2.
		if (this.documentType == PosDatabase.DocumentType.dtReceipt && isActive == 0)
		{
			// nieaktywny paragon wysylany jako aktywny dokument typu 2
			docType = 2;
			isActive = 1;
		}
		dt.putInteger("Type", docType);
		dt.putInteger("ExtType", this.extType);
		dt.putInteger("VatMarkup", this.vatMarkup ? 1 : 0);
		dt.putInteger("IsActive", isActive);
		dt.putInteger("PosId", this.posId);
		dt.putInteger("LocalPosId", this.localPosId);
		// lastUpdate and closeDate must be set before building the payload, because they are
		// dereferenced unconditionally.
		dt.putDate("LastUpdate", this.lastUpdate.toDate());
		dt.putDate("DateTime", this.closeDate.toDate());

		dt.putInteger("OperatorId", this.operatorId);
		dt.putInteger("ShiftId", this.shiftId);
		dt.putString("OperatorExtId", rec_op.getExternalId());
		dt.putString("OperatorName", rec_op.getFullName());
		if (this.documentType == PosDatabase.DocumentType.dtFrozenReceipt)
		{
			// These keys are still written for frozen receipts, with null values, so the field set
			// stays the same for every type.
			dt.putInteger("OperatorShiftType", null);
			dt.putInteger("ShiftExtId", null);
		}
		else
		{
			dt.putInteger("OperatorShiftType",
					rec_sh.operatorType.getCode());
			// An empty shift external id is sent as null. A non-numeric one is sent as -1.
			dt.putInteger("ShiftExtId", rec_sh.externalId.isEmpty()
					? null : StringUtils.parseIntOrDefault(rec_sh.externalId, -1));
		}
		dt.putString("PostalCode", this.postalCode);
		String uwagi = "";
		switch (this.documentType)
		{
			case dtVoidPos:
				uwagi = this.textInfo;
				break;
			case dtVoidReceipt:
			case dtDRSCouponIssue:
				uwagi = this.displayName;
				break;
		}
		dt.putString("Description", uwagi);
		dt.putBoolean("NotChangeStockOnPcmSynchronization", false);
		dt.putInteger("LinkToAnotherDoc", 0);
		dt.putBoolean("IsIncludeReturnProductVatInVatRateInfo", false);

		// Packaging documents carry only the customer external id. External releases carry no
		// customer fields at all.
		if (this.documentType == PosDatabase.DocumentType.dtReturnablePackaging)
		{
			dt.putString("CustomerExternalId", cus);
		}
		else if (this.documentType != PosDatabase.DocumentType.dtReceiptExternalRelease)
		{
			// An id of 0 means no customer or tax payer and is sent as null.
			dt.putInteger("CustomerId", this.customerId == 0 ? null : this.customerId);
			dt.putString("CustomerExtId", cus);
			dt.putStruct("CustomerInfo", new MapStruct());
		}
		dt.putInteger("TaxPayerId", this.taxPayerId == 0 ? null : this.taxPayerId);
		dt.putString("TaxPayerExtId", tpy);

		dt.putInteger("PrinterStatus", this.fiscalStatus.getCode());
		dt.putInteger("PrinterReportNumber", this.reportNumber);
		dt.putInteger("FiscalNumber", this.printerNumber);
		dt.putString("CustomerCardCode", this.customerCardCode);
		String powod = "";
		switch (this.documentType)
		{
			case dtVoidReceipt:
			case dtDRSCouponIssue:
				powod = this.displayName;
				break;
		}
		dt.putString("ReasonDescription", powod);
		dt.putString("AddOperatorExtId", "");
		dt.putInteger("LinkType", 0);
		// Fixed placeholders that the receiving structure expects on every document.
		dt.putDecimal("CCRate", new BigDecimal(0));
		dt.putString("CCCustomerNumber", null);
		dt.putDecimal("TotalPrepaid", new BigDecimal(0));
		dt.putDate("AnotherDocOperationDate", null);
		dt.putInteger("DiscountRoundupMethod", this.discountRoundupMethod.getCode());
		dt.putDate("issuedate", this.getStartTime().toDate());
		dt.putDate("PaymentToDate", null);

		if (getDocumentType() == PosDatabase.DocumentType.dtInvoiceFromReceipt || getDocumentType() == PosDatabase.DocumentType.dtInvoice
				|| getDocumentType() == PosDatabase.DocumentType.dtReceipt)
		{
			dt.putDecimal("PaidInPos", this.totalToPay.toBigDecimal());
			// With no payments, cash is reported as the payment form. Otherwise the first payment
			// decides.
			final PaymentType formType = this.payments.size() > 0 ? this.payments.get(0).getForm()
					.getType() : PaymentType.pt00_Cash;
			dt.putInteger("PaymentFormType", formType.getValue());

			PaymentPlan paymentPlan = getDocumentStatus();
			if (paymentPlan != null)
			{
				dt.putDate("PaymentToDate", paymentPlan.getPaymentDate().toDate());
				// An unfinished payment plan overrides PaidInPos to zero. The due date is still
				// sent.
				if (!paymentPlan.isCompleted())
					dt.putDecimal("PaidInPos", Amounts.ZERO.toBigDecimal());
			}
		}
		else
		{
			// Other document types report only the first payment's amount and form. With no
			// payments, both keys are omitted.
			if (this.payments.size() > 0)
			{
				dt.putDecimal("PaidInPos", this.payments.get(0).getAmount().toBigDecimal());
				dt.putInteger("PaymentFormType",
						this.payments.get(0).getForm().getType().getValue());
			}
		}

		if (documentType == PosDatabase.DocumentType.dtReceiptAdvance)
			dt.putString("ReceiptAdvanceID", this.receiptAdvanceId);

		if (customer2 != null)
		{
			MapStruct phraseInfo = new MapStruct();
			phraseInfo.putString("PhraseExternalId", customer2.getExternalId());
			phraseInfo.putString("PhraseText", customer2.getText());
			dt.putStruct("PhraseDescription", phraseInfo);
		}
		else if ((this.phraseId > 0) && !this.phraseText.isEmpty())
		{
			final Phrase descr = db.getPhrases(true, true, true, null).findById(this.phraseId);
			if (descr != null)
			{
				MapStruct phraseInfo = new MapStruct();
				phraseInfo.putString("PhraseExternalId", descr.getExternalId());
				phraseInfo.putString("PhraseText", this.phraseText);
				dt.putStruct("PhraseDescription", phraseInfo);
			}
		}

		String grupyGTU = getReceiptNumber();
		if (!grupyGTU.isEmpty())
		{
			dt.putString("GrupyGTU", grupyGTU);

		}

		// wartosc kaucji, ktora odejmujemy od sum netto i brutto
		Decimal depositTotal = depositSold.subtract(depositReturned).add2(
				(cashTotal.subtract(cardTotal)));

		// DRS coupon issues skip the deposit subtraction and send netto and brutto with reversed
		// sign.
		Decimal wysylkaTotalNetto = (this.getDocumentType() == PosDatabase.DocumentType.dtDRSCouponIssue) ?
				this.totalNetto.negate() : this.totalNetto.subtract(depositTotal);
		Decimal wysylkaTotalBrutto = (this.getDocumentType() == PosDatabase.DocumentType.dtDRSCouponIssue) ?
				this.totalBrutto.negate() : this.totalBrutto.subtract(depositTotal);
		// VAT comes from the raw totals, so the deposit adjustment never changes it.
		Decimal wysylkaTotalVAT = this.totalBrutto.subtract(this.totalNetto);
		// Returns and invoice corrections send all three totals negated.
		if (this.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt || this.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection)
		{
			wysylkaTotalVAT = wysylkaTotalVAT.negate();
			wysylkaTotalBrutto = wysylkaTotalBrutto.negate();
			wysylkaTotalNetto = wysylkaTotalNetto.negate();
		}
		dt.putDecimal("DepositSold", this.depositSold.toBigDecimal());
		dt.putDecimal("DepositReturned", this.depositReturned.toBigDecimal());

		dt.putDecimal("TotalNetto", wysylkaTotalNetto.toBigDecimal());
		dt.putDecimal("TotalVat", wysylkaTotalVAT.toBigDecimal());
		dt.putDecimal("TotalBrutto", wysylkaTotalBrutto.toBigDecimal());

		dt.putDecimal("TotalDiscount", this.totalDiscount.toBigDecimal());
		dt.putDecimal("TotalToPay", this.totalToPay.toBigDecimal());
		dt.putDecimal("ValueDiscount", this.valueDiscount.toBigDecimal());

		dt.putInteger("TotalBillCount", 0);
		dt.putDecimal("TotalBill", this.totalBill.toBigDecimal());



		if (this.documentType == PosDatabase.DocumentType.dtDRSPackBag)
		{
			// A missing bag close date is sent as an empty string, not null.
			final String initdata = this.changePayment != null ? this.changePayment
					.formatCompact() : "";
			dt.putString("DataZamkWorkaDRS", initdata);
			String initstr = this.drsFractionCode == null ? "" : this.drsFractionCode;
			dt.putString("KodFrakcjiWorkaDRS", initstr);
			initstr = this.drsPackBagCode == null ? "" : this.drsPackBagCode;
			dt.putString("KodWorkaDRS", initstr);
		}

		if (this.drsCouponEmitted)
		{
			dt.putBoolean("EmisjaKuponuDRS", true);
		}

		dt.putDecimal("KaucjaDRSSold", this.cashTotal.toBigDecimal());
		dt.putDecimal("KaucjaDRSReturned", this.cardTotal.toBigDecimal());

		// Dane faktury KSeF
		if (getDocumentType().matches(PosDatabase.DocumentType.dtInvoiceFromReceipt))
		{
			dt.putString("zntxNrSesjiKSeF", this.ksefSessionNumber);
			dt.putString("zntxNrReferencyjnyKSeF", this.ksefReferenceNumber);
			dt.putString("zntxNrReferencyjnyElementuKSeF", this.ksefElementReferenceNumber);
			dt.putString("zntxBladKSeF", this.ksefError);
			dt.putString("zntxNrFakturyKSeF", this.ksefInvoiceNumber);
			dt.putString("zntxNrUPO", this.upoNumber);
			dt.putString("zntxLinkFakturyKSeF", this.ksefInvoiceLink);
			dt.putString("statusWysylkiKsef", this.ksefSendStatus);
			dt.putString("acquisitionTimestampKsef", this.ksefAcquisitionTimestamp);
			dt.putString("rodzajWysylkiDokumentuDoKsef", this.ksefSendMode);
			MapStruct customerPrintData = buildCustomerPrintData();
			dt.putStruct("CustomerPrintData", customerPrintData);
			MapStruct taxPayerPrintData = buildTaxPayerPrintData();
			dt.putStruct("taxpayerprintdata", taxPayerPrintData);
			// bez danych klienta drukujemy dane platnika
			if (customerPrintData.isEmpty())
			{
				dt.putStruct("CustomerPrintData", taxPayerPrintData);
			}
		}

		//Line items
		ArrayList<ReceiptItem> lines = getAllItems();
		var quickList = new ArrayList();
		for (ReceiptItem line : lines)
		{
			// For older receivers, storno lines are left out here and sent in DeletedDocItems
			// below.
			if (kidsVersion.compareTo(minKidsVersionWithStorno) >= 0 || !line.isStorno())
			{
				MapStruct rec = RecordUtils.toMutableStruct(line.toPayload(db));

				// Child lines point to their parent by item id so the receiver can rebuild the
				// hierarchy.
				if (line.getParentItem() != null)
				{
					rec.putInteger("ParentReceiptItemId", line.getParentItem().getItemId());
				}
				quickList.add(rec);
			}
		}

		dt.putTable("DocItems", RecordUtils.tableFromCollection(quickList));

		//DeletedDocItems - dla starszych wersji KIDSa
		lines = getAllItems();
		quickList = new ArrayList();
		// The table is always written, and it stays empty for receivers that support storno in
		// DocItems.
		if (kidsVersion.compareTo(minKidsVersionWithStorno) < 0)
		{
			for (ReceiptItem deletedLine : lines)
			{
				if (deletedLine.isStorno())
				{
					quickList.add(deletedLine.toPayload(db));
				}
			}
		}

		dt.putTable("DeletedDocItems", RecordUtils.tableFromCollection(quickList));

		// The false flag groups active lines by VAT. The second call, with true, groups the
		// deleted ones.
		var listWithVat = this.groupItemsByOwner(false, false);
		ArrayList zbior = new ArrayList();
		for (var elem : listWithVat)
		{
			zbior.add(elem.toRecord());
		}
		dt.putTable("VatRateInfo", RecordUtils.tableFromCollection(zbior));

		listWithVat = this.groupItemsByOwner(true, false);
		zbior = new ArrayList();
		for (var elem : listWithVat)
		{
			zbior.add(elem.toRecord());
		}
		dt.putTable("DeletedVatRateInfo", RecordUtils.tableFromCollection(zbior));

		//Payment forms
		Table tzbior = buildPaymentForms();
		// Only these types have their currency rows rewritten. All others are sent exactly as
		// buildPaymentForms returns them.
		if (this.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt || this.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection || this.getDocumentType() == PosDatabase.DocumentType.dtInvoice)
		{
			final int rowCount = tzbior.getCount();
			var newRes = new ArrayList(rowCount);
			for (int i = 0; i < rowCount; i++)
			{
				MapStruct zbiorPF = RecordUtils.toMutableStruct((Struct) tzbior.getRow(i));
				// Rounding half up to 2 places happens before negation. Example: 12.345 becomes
				// 12.35, and then -12.35 for a return.
				Decimal newTotal = Amounts.fromDecimal(zbiorPF.getBigDecimal("Total")).roundHalfUp(2);
				Decimal newTotalInCurrency = Amounts.fromDecimal(zbiorPF.getBigDecimal("TotalInCurrency")).roundHalfUp(2);

				if (this.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt || this.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection)
				{
					newTotal = newTotal.negate();
					newTotalInCurrency = newTotalInCurrency.negate();
				}

				zbiorPF.putDecimal("Total", newTotal.toBigDecimal());
				zbiorPF.putDecimal("TotalInCurrency", newTotalInCurrency.toBigDecimal());

				Table payments = zbiorPF.getTable("PaymentForms");

				final int paymentCount = payments.getCount();
				var newPayments = new ArrayList(paymentCount);
				for (int j = 0; j < paymentCount; j++)
				{
					MapStruct payment = RecordUtils.toMutableStruct((Struct) payments.getRow(j));
					Decimal newValue, newValueInCurrency;
					if (this.getDocumentType() == PosDatabase.DocumentType.dtInvoice)
					{
						// The payment form is read the same way as for PaidInPos: the first
						// payment, or cash when there are none.
						final PaymentType formType = this.payments.size() > 0 ? this.payments.get(0).getForm().getType() : PaymentType.pt00_Cash;
						final int formTypeInt = formType.getValue();
						PaymentPlan paymentPlan = getDocumentStatus();
						boolean dateOk = true;
						if (paymentPlan != null)
						{
							final CalendarDate paymentDate = paymentPlan.getPaymentDate();
							final CalendarDate now = DateUtils.now();
							// A due date still in the future marks the date as not reached.
							if (now.compareTo(paymentDate) < 0)
								dateOk = false;
						}
						// przelew przed terminem platnosci - wartosci zerowe
						if (paymentPlan != null && paymentPlan.getPaymentFormType() == PaymentType.pt05_Moneytransfer &&
								(paymentPlan.getPaymentFormType() != PaymentType.pt05_Moneytransfer || !dateOk))
						{
							newValue = Amounts.ZERO;
							newValueInCurrency = Amounts.ZERO;
						}
						else
						{
							newValue = Amounts.fromDecimal(payment.getBigDecimal("Value")).roundHalfUp(2);
							newValueInCurrency = Amounts.fromDecimal(payment.getBigDecimal("ValueInCurrency")).roundHalfUp(2);
						}
					}
					else
					{
						newValue = Amounts.fromDecimal(payment.getBigDecimal("Value")).roundHalfUp(2);
						newValueInCurrency = Amounts.fromDecimal(payment.getBigDecimal("ValueInCurrency")).roundHalfUp(2);
					}
					if (this.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt || this.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection)
					{
						newValue = newValue.negate();
						newValueInCurrency = newValueInCurrency.negate();
					}
					payment.putDecimal("Value", newValue.toBigDecimal());
					payment.putDecimal("ValueInCurrency", newValueInCurrency.toBigDecimal());
					newPayments.add(payment);
				}
				zbiorPF.putTable("PaymentForms", RecordUtils.tableFromCollection(newPayments));

				newRes.add(zbiorPF);
			}
			tzbior = RecordUtils.tableFromCollection(newRes);
		}
		dt.putTable("CurrencyInfo", tzbior);

		MapStruct docDesc = new MapStruct();

		// The transaction UUID goes both to the top level and to DocumentDescription. Packaging
		// documents never carry it.
		if (transactionUuid != null && this.documentType != PosDatabase.DocumentType.dtReturnablePackaging)
		{
			docDesc.putString("TransactionUUID", transactionUuid.toString());
			dt.putString("TransactionUUID", transactionUuid.toString());
		}

		// The NIP stored on the receipt takes precedence over the one in the customer record.
		if (this.customerNip != null && !this.customerNip.isEmpty())
		{
			docDesc.putString("CustomerNip", this.customerNip);
		}
		else if (cusNip != null && !cusNip.isEmpty())
		{
			docDesc.putString("CustomerNip", cusNip);
		}

		dt.putStruct("DocumentDescription", docDesc);


		MapStruct gastro = new MapStruct();
		if (this.textInfo != null && !this.textInfo.isEmpty())
		{
			gastro.putString("GastroInfo", this.textInfo);
		}

		if (this.kitchenComment != null && !this.kitchenComment.isEmpty())
		{
			gastro.putString("KitchenComment", this.kitchenComment);
		}

		if (this.gastroTableNumber != 0)
		{
			gastro.putString("GastroTableNumber", String.valueOf(this.gastroTableNumber));
		}

		if (this.kitchenOrderNo != 0)
		{
			gastro.putString("KitchenInfoOrderNo", String.valueOf(this.kitchenOrderNo));
		}

		if (this.kitchenOrderTime != null)
		{
			gastro.putString("KitchenInfoOrderTime", this.kitchenOrderTime.formatCompact());
		}

		if (this.kitchenStatus != null)
		{
			gastro.putString("FrozenKOSOrderStatus", this.kitchenStatus.getValue());
		}
		// The literal "NULL" counts as absent.
		if (this.buyerName != null && !this.buyerName.isEmpty() && !this.buyerName.equals("NULL"))
		{
			gastro.putString("FrozenKOSDoneMessage", this.buyerName);
		}

		dt.putStruct("GastroDescription", gastro);


		//Komentarz wolny
		if (!this.textComment.isEmpty())
			dt.putString("TextComment", this.textComment);

		// coupons must not be null. An empty list yields an empty table.
		String[] couponNumbers = new String[this.coupons.size()];
		for (int i = 0; i < this.coupons.size(); i++)
			couponNumbers[i] = this.coupons.get(i).getNumber();
		dt.putTable("AdditionalLoyaltyCoupon", RecordUtils.createTable(couponNumbers));

		// Empty tables are sent so the receiver always finds these keys.
		dt.putTable("AutomatyczneRecepturyDoParagonu", RecordUtils.createTable());
		dt.putTable("ConnectedDocument", RecordUtils.createTable());
		dt.putTable("BillInfo", RecordUtils.createTable());
		dt.putTable("LoyaltyPointsTable", RecordUtils.createTable());
		dt.putTable("ReceiptRateLogEntries", RecordUtils.createTable());

		this.addInvoiceDetails(db, dt);

		// For packaging documents, several keys set earlier are overwritten here, including
		// NotChangeStockOnPcmSynchronization (now true) and CustomerPrintData (now empty). This
		// block must stay after those writes.
		if (getDocumentType() == PosDatabase.DocumentType.dtReturnablePackaging)
		{
			dt.putBoolean("ObrotDlaFaktury", true);
			dt.putBoolean("NotChangeStockOnPcmSynchronization", true);

			dt.putInteger("DocumentType", this.getDocumentType().getValue());
			dt.putInteger("DocumentSource", 2);

			// All three dates come from the same secondary payment date, which must not be null.
			dt.putDate("IssueDateTime", this.getSecondaryPayment().toDate());
			dt.putDate("DeliveryDateTime", this.getSecondaryPayment().toDate());
			dt.putDate("CreationDateTime", this.getSecondaryPayment().toDate());

			dt.putString("MMId", Integer.toString(this.getMmId()));
			dt.putInteger("IsPending", 4);
			dt.putString("dokOpcjaAll",
					"1;0;0;1;1;1;0;0");
			dt.putDecimal("TotalRetailNetto", wysylkaTotalNetto.toBigDecimal());
			dt.putDecimal("TotalRetailVat", wysylkaTotalVAT.toBigDecimal());
			dt.putDecimal("TotalRetailBrutto", wysylkaTotalBrutto.toBigDecimal());

			dt.putStruct("CustomerPrintData", new MapStruct());
			dt.putBoolean("isSourceRetailVatFromValue", false);
			dt.putString("ExternalDocNumber", "");
			Decimal value0 = Amounts.ZERO;
			dt.putDecimal("Value1", value0.toBigDecimal());
			dt.putDecimal("Value2", value0.toBigDecimal());
			dt.putInteger("Value3", 0);

			dt.putBoolean("LastPart", true);
			dt.putInteger("Part", 0);

			final int mmId = this.getMmId();
			final int rotationNumber = this.getRotationNumber();
			final List<Receipt>
					allRelated = db.listRelated(mmId, rotationNumber, PosDatabase.DocumentRelationType.rtr08_packagesRotationToReceipt);

			// Only the first related document is linked. A package id of 0 means no link is
			// written.
			if(!allRelated.isEmpty())
			{
				final Receipt firstInvoice = allRelated.get(0);
				final int oId = firstInvoice.getPackageId();
				final int oType = firstInvoice.getDocumentType().getValue();

				if(oId != 0)
				{
					dt.putInteger("ObrotOpakFaktDoParWiazanie", oId);
					dt.putInteger("connDocumentType", oType);
					dt.putString("ObrotOpakFaktVATDocNr", firstInvoice.getDocumentNumber());

					ArrayTable links = new ArrayTable(Struct.FieldType.STRUCT);
					MapStruct l1 = new MapStruct();
					l1.putString("DocId", Integer.toString(oId));
					l1.putInteger("DocumentType", oType);
					l1.putInteger("Type", PosDatabase.DocumentRelationType.rtr08_packagesRotationToReceipt.getValue());
					links.add(l1);

					if (links.getCount() > 0)
					{
						dt.putTable("ConnectedDocumentTable", links);
					}
				}
			}
		}

		return dt;

	}
}
