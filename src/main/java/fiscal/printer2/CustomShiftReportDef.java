/*
 * Holds one shift's cash-register totals read from a database result Struct and exposes them
 * through FiscalPrinter.CashStatusReport. The constructor is the only point where data comes in:
 * it copies the scalar columns into fields, builds one PaymentInfo per row of the PaymentInfo
 * table (with ExtDescription entries from optional sub-tables), and builds the optional cash-in
 * and cash-out PaymentSummary groups. The getters only read fields. They return stored values,
 * values passed through Amounts.copyOf or DateUtils.copyOf, or fixed zeros and empty arrays. Any
 * failure while reading the Struct is reported as a PrinterException.
 */
package fiscal.printer2;

import java.math.BigDecimal;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import app.db.PosDatabase;

class CustomShiftReportDef implements FiscalPrinter.CashStatusReport {

	/**
	 * Handed back as is by getOperator.
	 */
	FiscalPrinter.Cashier context;
	/**
	 * Shift start; getShiftBeginTime returns it through DateUtils.copyOf, while targetData backs
	 * getShiftEndTime.
	 */
	CalendarDate sourceData;
	CalendarDate targetData;
	String ecrNumber;
	Decimal totalIncome;
	Decimal totalOutcome;
	Decimal totalCashIn;
	Decimal totalCashOut;
	Decimal totalCashInForBill;
	Decimal totalChange;
	Decimal totalCash;
	Integer receiptCount;
	Integer canceledReceiptCount;
	Integer stornoCount;
	Decimal totalDeposit;
	Decimal totalDepositReturned;
	Decimal totalKaucjaDrs;
	Decimal totalKaucjaDrsReturned;
	/**
	 * These two counts are held as Decimal, read with getBigDecimal and converted exactly like the
	 * amounts.
	 */
	Decimal totalKaucjaDrsCount;
	Decimal totalKaucjaDrsReturnedCount;
	/**
	 * Primitive, so a null IleKuponowKaucyjnych value would fail unboxing inside the constructor,
	 * where the catch turns it into a PrinterException.
	 */
	int couponCount;
	Decimal couponValue;
	Decimal totalPrepaid;
	Integer prepaidCount;
	Decimal totalBill;
	Decimal totalSale;
	Decimal totalDiscount;
	/**
	 * The zero initializers are overwritten by the constructor through unboxing, so a null column
	 * fails there the same way as couponCount.
	 */
	int receiptWithDiscountCount = 0;
	int invoiceWithDiscountCount = 0;
	Decimal receiptDiscounts;
	Decimal invoiceDiscounts;
	Decimal percentDiscount;
	Decimal valueDiscount;
	/**
	 * The constructor never sets these four. They stay Amounts.ZERO and back getTotalBillsRegular,
	 * getTotalBillsEnergy, getTotalBillsNrb and getTotalBillsPaySafeCard in that order.
	 */
	Decimal placeholderAmount1 = Amounts.ZERO;
	Decimal placeholderAmount2 = Amounts.ZERO;
	Decimal placeholderAmount3 = Amounts.ZERO;
	Decimal placeholderAmount4 = Amounts.ZERO;
	Integer billCount;
	/**
	 * Declared as SaleItem[], but the constructor stores a PaymentInfo[] here. By Java array
	 * covariance, storing any other SaleItem type into it would throw ArrayStoreException.
	 */
	FiscalPrinter.SaleItem[] payments;
	/**
	 * Starts as an empty array and is replaced only when the Struct has the matching field, so the
	 * group getters do not return null for a missing section.
	 */
	PaymentSummary[] cashInByExtType = new PaymentSummary[0];
	PaymentSummary[] cashOutByExtType = new PaymentSummary[0];
	/**
	 * Starts true and no code in this class changes it; isEnabled reads it.
	 */
	boolean enabled = true;


	/**
	 * Reads every column eagerly, so a missing or mistyped column aborts construction instead of
	 * surfacing later in a getter.
	 */
	CustomShiftReportDef(FiscalPrinter.Cashier context, Struct values, CalendarDate sourceData, CalendarDate targetData) throws PrinterException {
		this.context = context;
		this.sourceData = sourceData;
		this.targetData = targetData;
		try {
			ecrNumber = values.getString("ECRNumber");
			totalIncome = Amounts.fromDecimal(values.getBigDecimal("TotalIncome"));
			totalOutcome = Amounts.fromDecimal(values.getBigDecimal("TotalOutcome"));
			totalCashIn = Amounts.fromDecimal(values.getBigDecimal("TotalCashIn"));
			totalCashOut = Amounts.fromDecimal(values.getBigDecimal("TotalCashOut"));
			totalCashInForBill = Amounts.fromDecimal(values.getBigDecimal("TotalCashInForBill"));
			totalChange = Amounts.fromDecimal(values.getBigDecimal("TotalChange"));
			totalCash = Amounts.fromDecimal(values.getBigDecimal("TotalCash"));
			// intValue() unboxes at once, so after a successful construction the receipt,
			// cancelled and storno counters cannot be null.
			receiptCount = values.getInteger("TotalReceiptCount").intValue();
			canceledReceiptCount = values.getInteger("TotalCanceledReceiptCount").intValue();
			stornoCount = values.getInteger("TotalStornoCount").intValue();
			totalDeposit = Amounts.fromDecimal(values.getBigDecimal("TotalDeposit"));
			totalDepositReturned = Amounts.fromDecimal(values.getBigDecimal("TotalDepositReturned"));
			totalKaucjaDrs = Amounts.fromDecimal(values.getBigDecimal("TotalKaucjaDRS"));
			totalKaucjaDrsReturned = Amounts.fromDecimal(values.getBigDecimal("TotalKaucjaDRSReturned"));
			totalKaucjaDrsCount = Amounts.fromDecimal(values.getBigDecimal("TotalKaucjaDRSCount"));
			totalKaucjaDrsReturnedCount = Amounts.fromDecimal(values.getBigDecimal("TotalKaucjaDRSReturnedCount"));
			couponCount = values.getInteger("IleKuponowKaucyjnych");
			couponValue = Amounts.fromDecimal(values.getBigDecimal("WartKuponowKaucyjnych"));
			totalPrepaid = Amounts.fromDecimal(values.getBigDecimal("TotalPrepaid"));
			// Kept as the Integer returned by getInteger, without intValue(), unlike the counters
			// above; billCount below is stored the same way.
			prepaidCount = values.getInteger("TotalPrepaidCount");
			totalBill = Amounts.fromDecimal(values.getBigDecimal("TotalBill"));
			totalSale = Amounts.fromDecimal(values.getBigDecimal("TotalSale"));
			totalDiscount = Amounts.fromDecimal(values.getBigDecimal("TotalDiscountRazem"));
			receiptDiscounts = Amounts.fromDecimal(values.getBigDecimal("TotalDiscountParagony"));
			invoiceDiscounts = Amounts.fromDecimal(values.getBigDecimal("TotalDiscountFaktury"));
			percentDiscount = Amounts.fromDecimal(values.getBigDecimal("TotalPercentDiscount"));
			valueDiscount = Amounts.fromDecimal(values.getBigDecimal("TotalValueDiscount"));
			billCount = values.getInteger("TotalBillCount");
			receiptWithDiscountCount = values.getInteger("ReceiptWithDiscountCount");
			invoiceWithDiscountCount = values.getInteger("FakturyWithDiscountCount");

			// This table is required: unlike the two group sections below, no hasField check
			// guards it. Each row becomes one PaymentInfo, in table order.
			Table paymentsTable = values.getTable("PaymentInfo");
			payments = new PaymentInfo[paymentsTable.getCount()];
			for (int j = 0; j < paymentsTable.getCount(); j++) {
				Struct paymentValues = (Struct) paymentsTable.getRow(j);
				payments[j] = new PaymentInfo(paymentValues);
			}
			// Optional section. Each row yields a PaymentSummary built from ExtType, Count and
			// Value, and addItem is then called once for each row of that row's PaymentForms
			// sub-table. For example, two rows with three and one forms give two summaries with
			// three and one addItem calls.
			if (values.hasField("CashInByExtType")) {
				Table cashInTable = values.getTable("CashInByExtType");
				cashInByExtType = new PaymentSummary[cashInTable.getCount()];
				for (int j = 0; j < cashInTable.getCount(); j++) {
					Struct paymentInfo = (Struct) cashInTable.getRow(j);
					cashInByExtType[j] = new PaymentSummary(
							paymentInfo.getInteger("ExtType"), paymentInfo.getInteger("Count"),
							Amounts.fromDecimal(paymentInfo.getBigDecimal("Value")));
					Table paymentForms = paymentInfo.getTable("PaymentForms");
					for (int k = 0; k < paymentForms.getCount(); k++) {
						Struct paymentForm = (Struct) paymentForms.getRow(k);
						cashInByExtType[j].addItem(
								paymentForm.getString("CurrencyName"),
								paymentForm.getString("PaymentFormName"),
								PosDatabase.PaymentType.fromValue(paymentForm.getInteger("Type")),
								paymentForm.getInteger("Count"),
								Amounts.fromDecimal(paymentForm.getBigDecimal("Value")));
					}
				}
			}
			// Same shape as the cash-in block, filling cashOutByExtType from the CashOutByExtType
			// table.
			if (values.hasField("CashOutByExtType")) {
				Table cashInTable = values.getTable("CashOutByExtType");
				cashOutByExtType = new PaymentSummary[cashInTable.getCount()];
				for (int j = 0; j < cashInTable.getCount(); j++) {
					Struct paymentInfo = (Struct) cashInTable.getRow(j);
					cashOutByExtType[j] = new PaymentSummary(
							paymentInfo.getInteger("ExtType"), paymentInfo.getInteger("Count"),
							Amounts.fromDecimal(paymentInfo.getBigDecimal("Value")));
					Table paymentForms = paymentInfo.getTable("PaymentForms");
					for (int k = 0; k < paymentForms.getCount(); k++) {
						Struct paymentForm = (Struct) paymentForms.getRow(k);
						cashOutByExtType[j].addItem(
								paymentForm.getString("CurrencyName"),
								paymentForm.getString("PaymentFormName"),
								PosDatabase.PaymentType.fromValue(paymentForm.getInteger("Type")),
								paymentForm.getInteger("Count"),
								Amounts.fromDecimal(paymentForm.getBigDecimal("Value")));
					}
				}
			}
		} catch (PrinterException e) {
			// A PrinterException, such as one raised by the PaymentInfo constructor, passes
			// through unchanged, so it keeps its own message and is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			// Any other failure (missing column, failed cast, null unboxing) is printed and then
			// wrapped with the bundle message, keeping the cause.
			e.printStackTrace();
			throw new PrinterException(MessageBundle.getInstance().getText("TFPCustomShiftReportDef.Blad_podczas_tworzenia_TFPCustomShiftReportDef"), e);
		}
	}

	/**
	 * Returns the stored Decimal directly instead of going through Amounts.copyOf as most amount
	 * getters do. The other Kaucja getters, getCouponValue and getTotalBill work the same way.
	 */
	@Override
	public Decimal getTotalKaucjaDrs() {
		return totalKaucjaDrs;
	}

	@Override
	public Decimal getTotalKaucjaDrsCount() {
		return this.totalKaucjaDrsCount;
	}

	@Override
	public String getECRNumber() {
		// new String throws NullPointerException when ECRNumber was null; the getter does not
		// guard against it.
		return new String(this.ecrNumber);
	}

	@Override
	public Decimal getTotalIncome() {
		return Amounts.copyOf(this.totalIncome);
	}

	@Override
	public int getTotalReceiptCount() {
		// new Integer unboxes receiptCount and the result is unboxed again to int; the value is
		// unchanged.
		return new Integer(this.receiptCount);
	}

	@Override
	public CalendarDate getShiftEndTime() {
		return DateUtils.copyOf(this.targetData);
	}

	@Override
	public FiscalPrinter.Cashier getOperator() {
		return this.context;
	}

	/**
	 * Constant zero, independent of the Struct. Every other getZero method in this class returns a
	 * fixed 0 or Amounts.ZERO in the same way.
	 */
	public Decimal getZeroAmountUpperH() {
		return Amounts.ZERO;
	}

	@Override
	public Decimal getTotalKaucjaDrsReturned() {
		return totalKaucjaDrsReturned;
	}

	public Decimal getZeroAmountUpperJ() {
		return Amounts.ZERO;
	}

	public Decimal getZeroAmountUpperK() {
		return Amounts.ZERO;
	}

	@Override
	public Decimal getTotalSale() {
		return Amounts.copyOf(this.totalSale);
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public Decimal getTotalCashOut() {
		return Amounts.copyOf(this.totalCashOut);
	}

	@Override
	public Decimal getTotalCashInForBill() {
		return Amounts.copyOf(this.totalCashInForBill);
	}

	public Decimal getZeroAmountO() {
		return Amounts.ZERO;
	}

	@Override
	public Decimal getTotalDiscountFaktury() {
		return Amounts.copyOf(this.invoiceDiscounts);
	}

	@Override
	public Decimal getTotalChange() {
		return Amounts.copyOf(this.totalChange);
	}

	public Decimal getZeroAmountUpperR() {
		return Amounts.ZERO;
	}

	@Override
	public Decimal getCouponValue() {
		return this.couponValue;
	}

	@Override
	public Decimal getTotalBillsRegular() {
		return this.placeholderAmount1;
	}

	/**
	 * Autoboxed from an int field, so this Integer is never null.
	 */
	@Override
	public Integer getFakturyWithDiscountCount() {
		return invoiceWithDiscountCount;
	}

	@Override
	public Decimal getTotalCash() {
		return Amounts.copyOf(this.totalCash);
	}

	public Integer getZeroCountUpperW() {
		return 0;
	}

	@Override
	public Decimal getTotalDiscountParagony() {
		return Amounts.copyOf(this.receiptDiscounts);
	}

	@Override
	public int getTotalCanceledReceiptCount() {
		return (new Integer(this.canceledReceiptCount));
	}

	@Override
	public CalendarDate getShiftBeginTime() {
		return DateUtils.copyOf(this.sourceData);
	}

	/**
	 * Returns the array itself, which is empty when the Struct lacked CashInByExtType.
	 */
	@Override
	public FiscalPrinter.Group[] getCashInByExtType() {
		return cashInByExtType;
	}

	/**
	 * Fixed zero, not derived from totalCash or totalSale.
	 */
	@Override
	public Decimal getTotalCashSale() {
		return Amounts.ZERO;
	}

	@Override
	public Decimal getTotalPercentDiscount() {
		return Amounts.copyOf(this.percentDiscount);
	}

	@Override
	public Decimal getTotalDiscountRazem() {
		return Amounts.copyOf(this.totalDiscount);
	}

	/**
	 * Builds a new empty array on each call.
	 */
	@Override
	public FiscalPrinter.WzEntry[] getWzEntries() {
		return new FiscalPrinter.WzEntry[0];
	}

	@Override
	public Decimal getTotalKaucjaDrsReturnedCount() {
		return this.totalKaucjaDrsReturnedCount;
	}

	@Override
	public Decimal getTotalBill() {
		return this.totalBill;
	}

	@Override
	public Decimal getTotalDeposit() {
		return Amounts.copyOf(this.totalDeposit);
	}

	@Override
	public Decimal getTotalBillsNrb() {
		return this.placeholderAmount3;
	}

	public Decimal getZeroAmountG() {
		return Amounts.ZERO;
	}

	@Override
	public Decimal getTotalBillsPaySafeCard() {
		return this.placeholderAmount4;
	}

	public Decimal getZeroAmountH() {
		return Amounts.ZERO;
	}

	@Override
	public int getBillCount() {
		// Unboxes billCount; if getInteger had returned null for TotalBillCount, this throws
		// NullPointerException.
		return (new Integer(this.billCount));
	}

	@Override
	public Decimal getTotalDepositReturned() {
		return Amounts.copyOf(this.totalDepositReturned);
	}

	/**
	 * Fixed 0, because no item count is read from the Struct.
	 */
	@Override
	public Integer getTotalReceiptItemsCount() {
		return 0;
	}

	public Decimal getZeroAmountJ() {
		return Amounts.ZERO;
	}

	public Integer getZeroCountJ() {
		return 0;
	}

	public boolean isFlagK() {
		return false;
	}

	@Override
	public int getCouponCount() {
		return this.couponCount;
	}

	@Override
	public FiscalPrinter.Group[] getCashOutByExtType() {
		return cashOutByExtType;
	}

	public Integer getZeroAmountInteger() {
		return Amounts.ZERO.toInteger();
	}

	@Override
	public int getTotalStornoCount() {
		return (new Integer(this.stornoCount));
	}

	public Integer getZeroCountM() {
		return 0;
	}

	@Override
	public int getReceiptWithDiscountCount() {
		return receiptWithDiscountCount;
	}

	public Decimal getZeroAmountN() {
		return Amounts.ZERO;
	}

	@Override
	public Decimal getTotalValueDiscount() {
		return Amounts.copyOf(this.valueDiscount);
	}

	@Override
	public Decimal getTotalBillsEnergy() {
		return this.placeholderAmount2;
	}

	@Override
	public int getPrepaidCount() {
		// Unboxes prepaidCount, with the same null behaviour as getBillCount.
		return new Integer(this.prepaidCount);
	}

	@Override
	public Decimal getTotalPrepaid() {
		return Amounts.copyOf(this.totalPrepaid);
	}

	public Decimal getZeroAmountQ() {
		return Amounts.ZERO;
	}

	public Decimal getZeroAmountR() {
		return Amounts.ZERO;
	}

	public Decimal getZeroAmountS() {
		return Amounts.ZERO;
	}

	public Integer getZeroCountT() {
		return 0;
	}

	@Override
	public Decimal getTotalCashIn() {
		return Amounts.copyOf(this.totalCashIn);
	}

	public String getVersionText() {
		return "";
	}

	public Integer getZeroCountW() {
		return Amounts.ZERO.toInteger();
	}

	public Decimal getZeroAmountX() {
		return Amounts.ZERO;
	}

	@Override
	public Decimal getTotalOutcome() {
		return Amounts.copyOf(this.totalOutcome);
	}

	@Override
	public FiscalPrinter.SaleItem[] getPaymentInfo() {
		// The array built in the constructor, with one PaymentInfo per table row in table order.
		return payments;
	}

	/**
	 * One row of the PaymentInfo table. Each payment form is kept twice: once from its plain
	 * column and once from its InCurrency column. The currency code and rate sit alongside these
	 * pairs.
	 */
	private class PaymentInfo implements FiscalPrinter.SaleItem {
		String currencyCode;
		Decimal currencyRate;
		boolean defaultCurrency;
		Decimal cash;
		Decimal cashInCurrency;
		Decimal moneyTransfer;
		Decimal moneyTransferInCurrency;
		Decimal card;
		Decimal cardInCurrency;
		String cardCode;
		Decimal check;
		Decimal checkInCurrency;
		String checkNumber;
		Decimal credit;
		Decimal creditInCurrency;
		String creditCardCode;
		Decimal coupon;
		Decimal couponInCurrency;
		Decimal residual;
		Decimal residualInCurrency;
		Decimal total;
		Decimal totalInCurrency;
		Decimal change;
		Decimal changeInCurrency;
		/**
		 * All three arrays start empty. The first two are replaced only when their optional
		 * sub-table is present, and the constructor never assigns extraAmounts.
		 */
		FiscalPrinter.NamedAmount[] extCouponDescs = new FiscalPrinter.NamedAmount[0];
		FiscalPrinter.NamedAmount[] extCardDescs = new FiscalPrinter.NamedAmount[0];
		FiscalPrinter.NamedAmount[] extraAmounts = new FiscalPrinter.NamedAmount[0];

		/**
		 * Reads all scalar columns first, then the optional ExtCouponDescTab and ExtCardDescTab
		 * sub-tables.
		 */
		PaymentInfo(Struct values) throws PrinterException {
			try {
				currencyCode = values.getString("CurrencyCode");
				currencyRate = Amounts.fromDecimal(values.getBigDecimal("CurrencyRate"));
				// Stored in a primitive boolean, so a null value would fail unboxing and be
				// wrapped by the catch below.
				defaultCurrency = values.getBoolean("IsDefaultCurrency");
				cash = Amounts.fromDecimal(values.getBigDecimal("Cash"));
				cashInCurrency = Amounts.fromDecimal(values.getBigDecimal("CashInCurrency"));
				moneyTransfer = Amounts.fromDecimal(values.getBigDecimal("MoneyTransfer"));
				moneyTransferInCurrency = Amounts.fromDecimal(values.getBigDecimal("MoneyTransferInCurrency"));
				card = Amounts.fromDecimal(values.getBigDecimal("Card"));
				cardInCurrency = Amounts.fromDecimal(values.getBigDecimal("CardInCurrency"));
				cardCode = values.getString("CardCode");
				check = Amounts.fromDecimal(values.getBigDecimal("Check"));
				checkInCurrency = Amounts.fromDecimal(values.getBigDecimal("CheckInCurrency"));
				checkNumber = values.getString("CheckNumber");
				credit = Amounts.fromDecimal(values.getBigDecimal("Credit"));
				creditInCurrency = Amounts.fromDecimal(values.getBigDecimal("CreditInCurrency"));
				creditCardCode = values.getString("CreditCardCode");
				coupon = Amounts.fromDecimal(values.getBigDecimal("Coupon"));
				couponInCurrency = Amounts.fromDecimal(values.getBigDecimal("CouponInCurrency"));
				residual = Amounts.fromDecimal(values.getBigDecimal("Residual"));
				residualInCurrency = Amounts.fromDecimal(values.getBigDecimal("ResidualInCurrency"));
				total = Amounts.fromDecimal(values.getBigDecimal("Total"));
				totalInCurrency = Amounts.fromDecimal(values.getBigDecimal("TotalInCurrency"));
				change = Amounts.fromDecimal(values.getBigDecimal("Change"));
				changeInCurrency = Amounts.fromDecimal(values.getBigDecimal("ChangeInCurrency"));
				// Each sub-table row becomes an ExtDescription. The constructor parameters are
				// (name, amount, valueInCurrency), and the call passes ValueInCurrency and then
				// Value, so getAmount yields the row's ValueInCurrency column and getValue yields
				// its Value column.
				if (values.hasField("ExtCouponDescTab")) {
					Table extTable = values.getTable("ExtCouponDescTab");
					extCouponDescs = new FiscalPrinter.NamedAmount[extTable.getCount()];
					for (int i = 0; i < extTable.getCount(); i++) {
						Struct extValues = (Struct) extTable.getRow(i);
						String name = extValues.getString("Name");
						BigDecimal value = extValues.getBigDecimal("Value");
						BigDecimal valueInCurrency = extValues.getBigDecimal("ValueInCurrency");
						ExtDescription extInfo = new ExtDescription(name, valueInCurrency, value);
						extCouponDescs[i] = extInfo;
					}
				}
				// Same row-to-ExtDescription mapping as the coupon sub-table.
				if (values.hasField("ExtCardDescTab")) {
					Table extTable = values.getTable("ExtCardDescTab");
					extCardDescs = new FiscalPrinter.NamedAmount[extTable.getCount()];
					for (int i = 0; i < extTable.getCount(); i++) {
						Struct extValues = (Struct) extTable.getRow(i);
						String name = extValues.getString("Name");
						BigDecimal value = extValues.getBigDecimal("Value");
						BigDecimal valueInCurrency = extValues.getBigDecimal("ValueInCurrency");
						ExtDescription extInfo = new ExtDescription(name, valueInCurrency, value);
						extCardDescs[i] = extInfo;
					}
				}
			} catch (Exception e) {
				// Every failure, a PrinterException included, is wrapped with the payment message;
				// the outer constructor then rethrows that wrapper unchanged.
				e.printStackTrace();
				throw new PrinterException(MessageBundle.getInstance().getText("TFPCustomShiftReportDef.Blad_podczas_tworzenia_TFPPayment"), e);
			}
		}

		public Decimal getZeroAmountA() {
			return Amounts.ZERO;
		}

		@Override
		public boolean isDefaultCurrency() {
			// Boxes and unboxes the flag; the result equals defaultCurrency.
			return new Boolean(defaultCurrency);
		}

		@Override
		public String getCheckNumber() {
			// new String throws NullPointerException when CheckNumber was null. getCardCode,
			// getCurrencyCode and getCreditCardCode behave the same way for their columns.
			return new String(checkNumber);
		}

		public Decimal getZeroAmountD() {
			return Amounts.ZERO;
		}

		@Override
		public Decimal getCheckInCurrency() {
			return Amounts.copyOf(checkInCurrency);
		}

		@Override
		public Decimal getMoneyTransferInCurrency() {
			return Amounts.copyOf(moneyTransferInCurrency);
		}

		public Decimal getZeroAmountG() {
			return Amounts.ZERO;
		}

		public Decimal getZeroAmountH() {
			return Amounts.ZERO;
		}

		@Override
		public Decimal getCoupon() {
			return Amounts.copyOf(coupon);
		}

		@Override
		public String getCardCode() {
			return new String(cardCode);
		}

		@Override
		public Decimal getTotal() {
			return Amounts.copyOf(total);
		}

		@Override
		public String getCurrencyCode() {
			return new String(currencyCode);
		}

		@Override
		public Decimal getCash() {
			return Amounts.copyOf(cash);
		}

		@Override
		public Decimal getCurrencyRate() {
			return Amounts.copyOf(currencyRate);
		}

		@Override
		public Decimal getCheck() {
			return Amounts.copyOf(check);
		}

		@Override
		public Decimal getChangeInCurrency() {
			return Amounts.copyOf(changeInCurrency);
		}

		@Override
		public Decimal getChange() {
			return Amounts.copyOf(change);
		}

		@Override
		public Decimal getCredit() {
			return Amounts.copyOf(credit);
		}

		@Override
		public Decimal getTotalInCurrency() {
			return Amounts.copyOf(totalInCurrency);
		}

		@Override
		public Decimal getMoneyTransfer() {
			return Amounts.copyOf(moneyTransfer);
		}

		@Override
		public Decimal getCard() {
			return Amounts.copyOf(card);
		}

		@Override
		public Decimal getCashInCurrency() {
			return Amounts.copyOf(cashInCurrency);
		}

		@Override
		public FiscalPrinter.NamedAmount[] getExtraAmounts() {
			// Always the empty array from the field initializer, because no code in this file
			// assigns extraAmounts.
			return this.extraAmounts;
		}

		@Override
		public String getCreditCardCode() {
			return new String(creditCardCode);
		}

		public Decimal getZeroAmountQ() {
			return Amounts.ZERO;
		}

		@Override
		public FiscalPrinter.NamedAmount[] getCoupons() {
			// Entries from ExtCouponDescTab, or an empty array when the Struct had no such field.
			return extCouponDescs;
		}

		@Override
		public Decimal getCardInCurrency() {
			return Amounts.copyOf(cardInCurrency);
		}

		public Decimal getZeroAmountT() {
			return Amounts.ZERO;
		}

		@Override
		public Decimal getResidual() {
			return Amounts.copyOf(residual);
		}

		@Override
		public Decimal getCouponInCurrency() {
			return Amounts.copyOf(couponInCurrency);
		}

		@Override
		public Decimal getResidualInCurrency() {
			return Amounts.copyOf(residualInCurrency);
		}

		@Override
		public FiscalPrinter.NamedAmount[] getCards() {
			return this.extCardDescs;
		}

		@Override
		public Decimal getCreditInCurrency() {
			return Amounts.copyOf(creditInCurrency);
		}

		public Decimal getZeroAmountZ() {
			return Amounts.ZERO;
		}


	}

	/**
	 * A name paired with two amounts. The only constructor overwrites all three defaults, and
	 * nothing here changes them afterwards.
	 */
	private class ExtDescription implements FiscalPrinter.NamedAmount {

		private String name = "";
		private Decimal amount = Amounts.ZERO;
		private Decimal valueInCurrency = Amounts.ZERO;

		/**
		 * getAmount returns the second argument and getValue returns the third; see the
		 * PaymentInfo constructor for the columns that reach them.
		 */
		ExtDescription(String name, BigDecimal amount, BigDecimal valueInCurrency) {
			super();
			this.name = new String(name);
			this.valueInCurrency = Amounts.fromDecimal(valueInCurrency);
			this.amount = Amounts.fromDecimal(amount);
		}

		@Override
		public Decimal getAmount() {
			return this.amount;
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public Decimal getValue() {
			return this.valueInCurrency;
		}
	}
}
