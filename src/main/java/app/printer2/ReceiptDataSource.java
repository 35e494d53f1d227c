/*
 * Collects the contents of one fiscal receipt and serves it to a print template as named sections
 * (ds_ names) and values (uf_ names). Callers add and remove sale lines and packages, then call
 * load with the total, payments and extra fields. load builds the VAT summary from the sale lines
 * present at that moment and fills the payment, currency and extra-field maps. The template asks
 * measureHeight how many rows each section has, then formatValue or resolveValue for each value,
 * where row indexes the list behind the section. Every line amount goes through
 * calcDiscountedValue with the fixed discountMode, so line values, discount totals, VAT groups and
 * the package total all round the same way.
 */
package app.printer2;

import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.FiscalPrinter.AdditionalInfo;
import fiscal.printer2.FiscalPrinter.AdditionalInfo.PrintLineType;
import fiscal.printer2.FiscalPrinter.Discount;
import fiscal.printer2.FiscalPrinter.DiscountType;
import fiscal.printer2.FiscalPrinter.SaleItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.catalog.VatRate;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import app.resources.ResourceIds2;
import fiscal.settings.FiscalSettings;
import app.print.template.TemplateContext;
import fiscal.text.StringUtils;
import app.ui.AppContext;

/**
 * Acts both as the template's data context and as the printer's receipt, so all state lives in the
 * mutable lists and maps below until the receipt is printed.
 */
public class ReceiptDataSource implements TemplateContext, FiscalPrinter.Receipt {

	/** Wybrana opcja naliczania rabatu na paragonie.*/
	static final FiscalPrinter.DiscountMode discountMode = FiscalPrinter.DiscountMode.DISCOUNT_IN_PRICE;

	/**
	 * Stays null until load runs, so uf_Total can only be resolved after load.
	 */
	private Decimal total = null;
	protected final FiscalSettings shop;
	protected final FiscalPrinter.Cashier cashier;
	protected final String posName;
	protected final String docNumber;
	/**
	 * Shop name wrapped to lines of at most 32 characters; its length gives the height of
	 * ds_ShopName and each entry is one row of uf_ShopName.
	 */
	protected final String[] shopNameLines;
	protected final String[] footerLines;

	/**
	 * Sale lines in insertion order; a row index in the line sections refers to this list.
	 */
	protected final ArrayList<SaleLine> lines = new ArrayList<>();
	/**
	 * Packages added with a positive quantity.
	 */
	protected final ArrayList<PackageLine> soldPackages = new ArrayList<>();
	/**
	 * Packages added with zero or negative quantity, so their values lower totalWithPackages.
	 */
	protected final ArrayList<PackageLine> returnedPackages = new ArrayList<>();
	/**
	 * Filled only by buildVatLines: one entry per distinct rate, sorted with exempt last.
	 */
	protected final ArrayList<VatLine> vatLines = new ArrayList<>();
	/**
	 * Holds at most one line per payment type, because a later put for the same type replaces the
	 * earlier one.
	 */
	protected final HashMap<PaymentType, PaymentLine> payments = new HashMap<>();
	protected final ArrayList<CurrencyLine> currencies = new ArrayList<>();
	/**
	 * Extra receipt fields by type; only non-empty values are stored, so a present key means its
	 * ds_Add section has one row.
	 */
	protected final HashMap<PrintLineType, String> additionalData =
			new HashMap<>();

	/** <code>true</code> gdy na paragonie będą rabaty.*/
	private boolean hasLineDiscounts = false;
	/**
	 * Chooses the layout: when true, discounted lines use the ds_LineWithDiscount section; when
	 * false, one ds_TotalDiscount row shows the summed discounts instead.
	 */
	protected boolean discountOnTotal;
	/**
	 * When false, uf_ProdVatRate prints an empty string for every line.
	 */
	protected boolean showVat;

	public ReceiptDataSource(
			final FiscalSettings shop, final FiscalPrinter.Cashier cashier, final String posName,
			final String docNumber, final boolean printLineNo,
			final FiscalPrinter.Flight headerFooter, final String[] footerLines,
			final boolean discountOnTotal, final boolean showVat
	) {
		this.shop = shop;
		this.cashier = cashier;
		this.posName = posName;
		this.docNumber = docNumber;
		// Reads the shop name once here, so later changes in the settings do not reach this
		// receipt.
		this.shopNameLines = StringUtils.splitToLines(shop.getName(), 32);
		this.footerLines = footerLines;
		this.discountOnTotal = discountOnTotal;
		this.showVat = showVat;
	}

	/**
	 * Wylicza kwotę na podstawie ceny i ilości z uwzględnieniem opcji naliczania rabatu.
	 * @param quantity Ilość.
	 * @param price Cena.
	 * @param discount Rabat.
	 * @param discountType Opcja naliczania rabatu na paragonie.
	 * @return Kwota.
	 */
	private Decimal calcDiscountedValue(
			final Decimal quantity, final Decimal price, final Discount discount,
			final FiscalPrinter.DiscountMode discountType
	) {
		// Ustawienia początkowe zerowe.
		Decimal value = Amounts.fromInt(0);
		Decimal discountValue = Amounts.fromInt(0);
		Decimal discountRate = Amounts.fromInt(0);
		// With quantity 3, price 1.25 and a 10% rate discount the three modes give different
		// amounts: DISCOUNT_IN_PRICE rounds the unit price 1.125 to 1.13 and gives 3.39;
		// DISCOUNT_IN_VALUE_1 rounds 3.75 × 0.9 = 3.375 to 3.38; DISCOUNT_IN_VALUE_2 rounds the
		// discount 0.375 to 0.38 and gives 3.37.
		switch(discountType) {
			// Kwota pozycji po odjęciu rabatu zaokrąglona do grosza.
			case DISCOUNT_IN_PRICE:
				switch(discount.getType()) {
					case NONE:
						{
							value = quantity.multiply(price).roundHalfUp(2);
						}
						break;
					// The discounted unit price is rounded to 2 digits before multiplying by the
					// quantity, so the rounding error is repeated for every unit.
					case RATE:
						{
							discountValue = discount.getValue();
							// The percentage becomes a fraction kept to 4 digits, so 12.345%
							// becomes 0.1235 before it is applied.
							discountRate = discountValue.divideHalfUp(
									Amounts.fromInt(100), 4);
							Decimal v = Amounts.fromInt(1).subtract(discountRate);
							value = price.multiply(v);
							value = value.roundHalfUp(2);
							value = quantity.multiply(value);
							value = value.roundHalfUp(2);
						}
						break;
					// A fixed amount comes off the rounded line value; a negative discount value
					// therefore raises the line value, which is how a surcharge works.
					case VALUE:
						{
							value = quantity.multiply(price).roundHalfUp(2).subtract(
																		discount.getValue());
						}
						break;
					// Any discount type other than NONE, RATE or VALUE gives a line value of zero.
					default:
						{
							value = Amounts.fromInt(0);
						}
						break;
				}
				break;
			// Kwota pozycji po odjęciu rabatu zaokrąglona do grosza
			case DISCOUNT_IN_VALUE_1:
				// The discount is applied to the whole rounded line value rather than to the unit
				// price.
				value = quantity.multiply(price).roundHalfUp(2);
				value =  value.roundHalfUp(2);
				switch(discount.getType()) {
					case NONE:
						{
						// Nic nie rób - ceny pozostają na jednej linii.
						}
						break;
					case RATE:
						{
							discountValue = discount.getValue();
							discountRate = discountValue.divideHalfUp(
									Amounts.fromInt(100), 4);
							Decimal v = Amounts.fromInt(1).subtract(discountRate);
							value = value.multiply(v);
							value = value.roundHalfUp(2);
						}
						break;
					case VALUE:
						{
							value =  value.subtract(discount.getValue());
						}
						break;
					default:
						{
							value = Amounts.fromInt(0);
						}
						break;
				}
				break;
			/* Kwota pozycji pomniejszona o rabat procentowy liczony od wartości
			   pozycji i zaokrąglony do grosza.
			 */
			case DISCOUNT_IN_VALUE_2:
				value = quantity.multiply(price).roundHalfUp(2);
				value =  value.roundHalfUp(2);
				switch(discount.getType()) {
					case NONE:
						{
							// Nic nie rób - ceny pozostają na jednej linii.
						}
						break;
					// Only the discount amount is rounded here (value × rate / 100 to 2 digits),
					// and that rounded amount is subtracted from the line value.
					case RATE:
						{
							discountValue = discount.getValue();
							value = value.subtract(
									value.multiply(discountValue).divideHalfUp(Amounts.fromInt(100), 2));
						}
						break;
					case VALUE:
						value =  value.subtract(discount.getValue());
						break;
					default:
						 value = Amounts.fromInt(0);
						break;
				}
				break;
			// A mode not handled above gives zero for every line.
			default:
				value = Amounts.fromInt(0);
				break;
		}
		return value;
	}
	/**
	 * Wylicza kwotę rabatu po liczbie sztuk i cenie jednostkowej.
	 * @param quantity Liczba sztuk.
	 * @param price Cena jednostkowa.
	 * @param discount Rabat.
	 * @return Kwota rabatu.
	 */
	private Decimal calcLineGross(
			final Decimal quantity, final Decimal price, final Discount discount
	) {
		// Returns the discount amount of a line: the undiscounted value minus the discounted
		// value. Example: 3 × 1.25 = 3.75 minus 3.39 gives 0.36; a surcharge gives a negative
		// amount.
		return calcLineNet(quantity, price)
				.subtract(calcLineWithDiscount(quantity, price, discount))
				.roundHalfUp(2);

	}

	/**
	 * Applies the class-wide discountMode so that every caller rounds the discounted value the
	 * same way.
	 */
	private Decimal calcLineWithDiscount(
			final Decimal quantity, final Decimal price, final Discount discount) {
		return calcDiscountedValue(quantity, price, discount, discountMode);
	}

	/**
	 * Passes an EmptyDiscount of type NONE, which gives quantity × price rounded to 2 digits.
	 */
	private Decimal calcLineNet(final Decimal quantity, final Decimal price) {
		return calcDiscountedValue(quantity,
				price, new EmptyDiscount(Amounts.ZERO, DiscountType.NONE, ""),
				discountMode);
	}

	/**
	 * Sumuje rabaty
	 * @return Sumaryczna wartość rabatów.
	 */
	private Decimal sumLineDiscounts() {
		// Covers sale lines only; package discounts are not included in this sum.
		Decimal value = Amounts.ZERO;
		for(final SaleLine line : lines) {
			value = value.add2(calcLineGross(line.quantity, line.price, line.discount));
		}
		return  value;
	}

	/**
	 * Sumuje wartości sprzedaży i opakowań z uwzględnieniem wariantu wyliczania rabatu.
	 * @return Suma sprzedaży i opakowań.
	 */
	private Decimal totalWithPackages() {
		// Returned packages have non-positive quantities, so adding their values here subtracts
		// them from the total.
		Decimal value = Amounts.ZERO;
		// Sprzedaż
		for(final SaleLine line : lines) {
			value = value.add2(
					calcDiscountedValue(line.quantity, line.price, line.discount,
							discountMode));
		}
		// Wyprowadzone
		for (final PackageLine line : soldPackages) {
			PackageLine pl = line;
			// Package discounts go through the same rounding as sale lines.
			value = value.add2(
					calcDiscountedValue(pl.quantity, pl.price, pl.discount,
							discountMode));
		}
		// Wprowadzone
		for (final PackageLine line : returnedPackages) {
			PackageLine pl = line;
			value = value.add2(
					calcDiscountedValue(pl.quantity, pl.price, pl.discount,
							discountMode));
		}
		return  value;
	}

	/**
	 * Called from load; it uses only the sale lines present at that time, so lines added
	 * afterwards are missing from the VAT summary until load runs again.
	 */
	private void buildVatLines() {
		// Clearing first lets repeated calls rebuild the groups instead of adding to old totals.
		vatLines.clear();
		for(final SaleLine line : lines) {
			VatLine vatLine = null;
			for(final VatLine vl : vatLines) {
				// All exempt lines share one group; other lines group by numeric rate equality via
				// compareTo2, so rates that differ only in scale fall into one group.
				if(
						(line.vatRate.isExempt() && vl.rate.isExempt()) // Zwolniony
						||
						(
								!line.vatRate.isExempt() && !vl.rate.isExempt()
										&&
										line.vatRate.getValue()
												.compareTo2(vl.rate.getValue()) == 0
						)
				) {
					vatLine = vl;
					break;
				}
			}
			if(vatLine == null) {
				// A new group starts at zero and takes its rate from the first line that needs it.
				vatLine = new VatLine(line.vatRate,
						Amounts.ZERO,
						Amounts.ZERO,
						Amounts.ZERO
				);
				vatLines.add(vatLine);
			}
			// Adds the discounted line value as gross to the group; the net and VAT of the group
			// are then recalculated from the running gross.
			final Decimal value = calcDiscountedValue(
					line.quantity, line.price, line.discount, discountMode);
			vatLine.addValue(value);
		}
		// Sortowanie
		final VatLine[] vls = vatLines.toArray(new VatLine[vatLines.size()]);
		// Sorts by VatLine.compareTo: highest rate first, exempt groups last.
		Arrays.sort(vls);
		vatLines.clear();
		for(VatLine vl : vls) {
			vatLines.add(vl);
		}
	}

	/**
	 * Sums the VAT of the groups built by the last buildVatLines call.
	 */
	private Decimal totalVat() {
		Decimal total = Amounts.ZERO;
		for(final VatLine line : vatLines) {
			total = total.add2(line.vat);
		}
		return total;
	}

	/**
	 * Exempt rates print as "zw"; other rates as the value with 2 digits and a percent sign, for
	 * example "23.00%".
	 */
	private String formatVatRate(final FiscalPrinter.VatRate rate) {
		if(rate.isExempt()) {
			return "zw";
		} else {
			return rate.getValue().formatWithDigits(2) + "%";
		}
	}

	/**
	 * Only "ds_PackageLineSold" selects sold packages; every other section name, including
	 * ds_PackageLineReturned, selects returned packages.
	 */
	private ArrayList<PackageLine> packagesFor(final String measureName) {
		if(measureName.equals("ds_PackageLineSold")) {
			return soldPackages;
		} else {
			return returnedPackages;
		}
	}

	/**
	 * Claims every name; unknown names are made visible by the fallback returns in formatValue and
	 * resolveValue instead.
	 */
	@Override
	public boolean isKnown(final String valueName) {
		return true;
	}

	/**
	 * row must be smaller than the height measureHeight reported for the section, since it indexes
	 * the list or array behind that section directly.
	 */
	@Override
	public String formatValue(final String measureName, final int row, final int col,
			final String valueName) {

		// Formatowanie zwraca jedną kolumnę, col nie jest używany.
		if(valueName.equals("uf_ShopName")) {
			// Each row of the ds_ShopName section prints one wrapped line of the shop name.
			return shopNameLines[row];
		} else if(valueName.equals("uf_ProdName")) {
			return lines.get(row).name;
		} else if(valueName.equals("uf_ProdQuantity")) {
			return lines.get(row).quantity.formatWithDigits(3);
		} else if(valueName.equals("uf_ProdUnitName")) {
			return lines.get(row).unit;
		} else if(valueName.equals("uf_ProdPrice")) {
			return lines.get(row).price.format("0.00");
		} else if(valueName.equals("uf_ProdValue")) {
			// The product value is printed before the discount, which is shown separately in
			// uf_ProdDiscountValue.
			return calcLineNet(lines.get(row).quantity, lines.get(row).price).format(
					"0.00");
		} else if(valueName.equals("uf_ProdVatRate")) {
			// The rate is hidden per line when showVat is false, but the VAT summary section still
			// uses vatLines.
			if(showVat) {
				return formatVatRate(lines.get(row).vatRate);
			} else {
				return "";
			}
		} else if(valueName.equals("uf_ProdDiscountRate")) {
			final Discount discount = lines.get(row).discount;
			// A discount type not listed here leaves the switch and reaches the final "%" +
			// valueName return.
			switch(discount.getType()) {
				case NONE: return "--";
				case RATE: return discount.getValue().format("0.00") + "%";
				case VALUE: return "";
			}
		} else if(valueName.equals("uf_ProdDiscountValue")) {
			final Discount discount = lines.get(row).discount;
			switch(discount.getType()) {
				case NONE: return "";
				case RATE:
					// For a rate discount the printed amount is calculated, e.g. 0.36 for 3 × 1.25
					// at 10%, formatted with the "-0.00" pattern.
					return calcLineGross(
							lines.get(row).quantity, lines.get(row).price, discount).format(
							"-0.00");
				case VALUE:
					// A positive fixed discount uses the "-0.00" pattern; a zero or negative one
					// is negated and formatted with "0.00".
					if(discount.getValue().isPositive()) {
						return discount.getValue().format("-0.00");
					} else {
						return discount.getValue().negate().format("0.00");
					}
			}
		} else if(valueName.equals("uf_ProdDiscountDescription")) {
			final Discount discount = lines.get(row).discount;
			switch(discount.getType()) {
				case RATE:
					// A positive value counts as a discount; zero or negative counts as a
					// surcharge, for rate and fixed discounts alike.
					if(discount.getValue().signum() > 0) {
						return AppContext.getInstance().getResources().getString(ResourceIds2.discount);
					} else {
						return AppContext.getInstance().getResources().getString(ResourceIds2.surcharge);
					}
				case VALUE:
					if(discount.getValue().signum() > 0) {
						return AppContext.getInstance().getResources().getString(ResourceIds2.discount);
					} else {
						return AppContext.getInstance().getResources().getString(ResourceIds2.surcharge);
					}
				default: return "---";
			}
		} else if(valueName.equals("uf_PackQuantity")) {
			return packagesFor(measureName).get(row).quantity.formatWithDigits(3);
		} else if(valueName.equals("uf_PackPrice")) {
			return packagesFor(measureName).get(row).price.format("0.00");
		} else if(valueName.equals("uf_PackValue")) {
			// This local list shadows the sale-lines field; it is the package list chosen by the
			// section name.
			final ArrayList<PackageLine> lines = packagesFor(measureName);
			final boolean discounted =
					lines.get(row).discount.getType() != DiscountType.NONE;
			final Decimal price = calcLineWithDiscount(
								lines.get(row).quantity, lines.get(row).price,
								lines.get(row).discount);
			// A "!" after the value marks a package that has a discount of any type other than
			// NONE.
			return price.format("0.00") + (discounted ? "!" : "");
		} else if(valueName.equals("uf_VatRate")) {
			return formatVatRate(vatLines.get(row).rate);
		} else if(valueName.equals("uf_VatBrt")) {
			return vatLines.get(row).gross.format("0.00");
		} else if(valueName.equals("uf_VatNet")) {
			return vatLines.get(row).net.format("0.00");
		} else if(valueName.equals("uf_VatVat")) {
			return vatLines.get(row).vat.format("0.00");
		} else if(valueName.equals("uf_CurrAmount")) {
			return currencies.get(row).amount.format("0.00");
		} else if(valueName.equals("uf_CurrRate")) {
			return currencies.get(row).rate.format("0.0000");
		} else if(valueName.equals("uf_CurrValue")) {
			return currencies.get(row).value.format("0.00");
		} else if(valueName.equals("uf_CurrName")) {
			return currencies.get(row).currencyName;
		} else if(valueName.equals("uf_Footer")) {
			return footerLines[row];
		}
		// Unrecognised value names print as "%" followed by the name, so template mistakes show on
		// the receipt.
		return "%" + valueName;
	}

	/**
	 * Every section is one column wide, which is why formatValue ignores col.
	 */
	@Override
	public int measureWidth(final String measureName) {
		return 1;
	}

	/**
	 * Returns the number of rows the template prints for a section; 0 hides it and unknown
	 * sections default to 1 row.
	 */
	@Override
	public int measureHeight(final String measureName) {
		if(measureName.equals("ds_ShopName")) {
			return shopNameLines.length;
		} else if(measureName.equals("ds_LineWithoutDiscount")) {
			// Exactly one of the two line sections gets all lines: the discounted layout is chosen
			// only when some line has a discount and discountOnTotal is true.
			return !hasLineDiscounts || !discountOnTotal ? lines.size() : 0;
		} else if(measureName.equals("ds_LineWithDiscount")) {
			// Complement of ds_LineWithoutDiscount, so the lines are never printed twice.
			return hasLineDiscounts && discountOnTotal ? lines.size() : 0;
		} else if(measureName.equals("ds_VatLine")) {
			return vatLines.size();
		}  else if(measureName.equals("ds_Summa")) {
			// The package summary row appears only when there is at least one sold or returned
			// package.
			return  soldPackages.size() + returnedPackages.size() == 0 ? 0 : 1;
		} else if(measureName.equals("ds_PackageLineSold")) {
			return soldPackages.size();
		} else if(measureName.equals("ds_PackageLineReturned")) {
			return returnedPackages.size();
		} else if(measureName.equals("ds_PmtCash")) {
			// Payment sections show one row only when load stored that type, which happens only
			// for a non-zero amount.
			return payments.get(PaymentType.Cash) != null ? 1 : 0;
		} else if(measureName.equals("ds_PmtCard")) {
			return payments.get(PaymentType.Card) != null ? 1 : 0;
		} else if(measureName.equals("ds_PmtCredit")) {
			return payments.get(PaymentType.Credit) != null ? 1 : 0;
		} else if(measureName.equals("ds_PmtCheck")) {
			return payments.get(PaymentType.Check) != null ? 1 : 0;
		} else if(measureName.equals("ds_PmtMoneyTransfer")) {
			return payments.get(PaymentType.MoneyTransfer) != null ? 1 : 0;
		} else if(measureName.equals("ds_PmtResidual")) {
			return payments.get(PaymentType.Residual) != null ? 1 : 0;
		} else if(measureName.equals("ds_PmtCoupon")) {
			return payments.get(PaymentType.Coupon) != null ? 1 : 0;
		} else if(measureName.equals("ds_PmtChange")) {
			return payments.get(PaymentType.Change) != null ? 1 : 0;
		} else if(measureName.equals("ds_Currency")) {
			return currencies.size();
		} else if(measureName.equals("ds_TotalDiscount")) {
			// Recomputes all line discounts on every call; the row shows only in the layout
			// without per-line discounts and when the sum is not zero.
			return !discountOnTotal && !sumLineDiscounts().isZero() ? 1 : 0;
		} else if(measureName.equals("ds_AddTransactionNo")) {
			return additionalData.get(PrintLineType.TRANSACTION_NUMBER) != null ? 1 : 0;
		} else if(measureName.equals("ds_AddPoints")) {
			return additionalData.get(PrintLineType.LS_POINTS) != null ? 1 : 0;
		} else if(measureName.equals("ds_AddPointsTotal")) {
			return additionalData.get(PrintLineType.LS_POINTS_TOTAL) != null ? 1 : 0;
		} else if(measureName.equals("ds_AddCustomerCard")) {
			return additionalData.get(PrintLineType.CUSTOMER_CARD) != null ? 1 : 0;
		} else if(measureName.equals("ds_AddCarLicensePlate")) {
			return additionalData.get(PrintLineType.CAR_LICENSE_PLATE) != null ? 1 : 0;
		} else if(measureName.equals("ds_AddCarDriverName")) {
			return additionalData.get(PrintLineType.CAR_DRIVER_NAME) != null ? 1 : 0;
		} else if(measureName.equals("ds_AddCarMileage")) {
			return additionalData.get(PrintLineType.CAR_MILEAGE) != null ? 1 : 0;
		} else if(measureName.equals("ds_AddNip")) {
			return additionalData.get(PrintLineType.NIP_NUMBER) != null ? 1 : 0;
		} else if(measureName.equals("ds_Footer")) {
			return footerLines.length;
		} else {
			// Section names not handled above default to one row.
			return 1;
		}
	}

	/**
	 * Payment values read their map entry directly, so they rely on load having stored that
	 * payment type, in which case the matching ds_Pmt section has height 1; uf_Total likewise
	 * needs load to have set total.
	 */
	@Override
	public String resolveValue(final String measureName,
			final String valueName) {
		// The clock is read on each call, so uf_DocDate and uf_DocTime come from separate calls to
		// DateUtils.now.
		final CalendarDate now = DateUtils.now();

		if(valueName.equals("uf_ShopAddress")) {return shop.getTimezone();
		} else if(valueName.equals("uf_ShopPostalCode")) {return shop.getTrailer();
		} else if(valueName.equals("uf_ShopCity")) {return shop.getHeader();
		} else if(valueName.equals("uf_ShopNip")) {return shop.getWebsite();
		} else if(valueName.equals("uf_DocDate")) {return now.format2("yyyy-MM-dd");
		} else if(valueName.equals("uf_DocTime")) {return now.format2("HH:mm:ss");
		} else if(valueName.equals("uf_DocNumber")) {return docNumber;
		} else if(valueName.equals("uf_DocPosName")) {return posName;
		} else if(valueName.equals("uf_DocCashierName")) {return cashier.getFirstName() + " " +
			                                                         cashier.getFamilyName();
		} else if(valueName.equals("uf_Barcode")) {
			// Builds a fixed-width number from a 4-digit 1, the POS number in 2 digits, a 2-digit
			// 1 and the document number in 7 digits: posName "3" and docNumber "125" give
			// "000103010000125"; both are converted by StringUtils.toInt with 0 as its second
			// argument.
			return String.format("%04d%02d%02d%07d",
					1,
					// Stanowisko
					StringUtils.toInt(posName, 0),
					1,
					StringUtils.toInt(docNumber, 0)
			);
		} else if(valueName.equals("uf_VatTotal")) {return totalVat().format("0.00");
		} else if(valueName.equals("uf_Total")) {return total.format("0.00");
		} else if(valueName.equals("uf_TotalWithPackages")) {return
				totalWithPackages().format("0.00");
		} else if(valueName.equals("uf_PmtCash")) {return payments.get(PaymentType.Cash).amount.format("0.00");
		} else if(valueName.equals("uf_PmtCard")) {return payments.get(PaymentType.Card).amount.format("0.00");
		} else if(valueName.equals("uf_PmtCredit")) {return payments.get(PaymentType.Credit).amount.format("0.00");
		} else if(valueName.equals("uf_PmtCheck")) {return payments.get(PaymentType.Check).amount.format("0.00");
		} else if(valueName.equals("uf_PmtCoupon")) {return payments.get(PaymentType.Coupon).amount.format("0.00");
		} else if(valueName.equals("uf_PmtMoneyTransfer")) {return payments.get(PaymentType.MoneyTransfer).amount.format("0.00");
		} else if(valueName.equals("uf_PmtResidual")) {return payments.get(PaymentType.Residual).amount.format("0.00");
		} else if(valueName.equals("uf_PmtChange")) {return payments.get(PaymentType.Change).amount.format("0.00");
		} else if(valueName.equals("uf_TotalDiscount")) {return sumLineDiscounts().format("0.00");
		} else if(valueName.equals("uf_AddTransactionNo")) {return additionalData.get(PrintLineType.TRANSACTION_NUMBER);
		} else if(valueName.equals("uf_AddPoints")) {return additionalData.get(PrintLineType.LS_POINTS);
		} else if(valueName.equals("uf_AddPointsTotal")) {return additionalData.get(PrintLineType.LS_POINTS_TOTAL);
		} else if(valueName.equals("uf_AddCustomerCard")) {return additionalData.get(PrintLineType.CUSTOMER_CARD);
		} else if(valueName.equals("uf_AddCarLicensePlate")) {return additionalData.get(PrintLineType.CAR_LICENSE_PLATE);
		} else if(valueName.equals("uf_AddCarDriverName")) {return additionalData.get(PrintLineType.CAR_DRIVER_NAME);
		} else if(valueName.equals("uf_AddCarMileage")) {return additionalData.get(PrintLineType.CAR_MILEAGE);
		} else if(valueName.equals("uf_AddNip")) {return additionalData.get(PrintLineType.NIP_NUMBER);
		}else {return "@" + valueName + "?";}
	}

	/**
	 * Przekazuje dane z aktualnego paragonu.
	 *
	 * @param total    Kwota płatności.
	 * @param discount Rabat.
	 * @param payments Płatności na paragonie.
	 * @param customFields Dodatkowe pola na paragonie.
	 */
	void load(Decimal total,
			Discount discount,
			SaleItem[] payments,
			AdditionalInfo[] customFields
	) {
		// Sprzedaż
		this.total = total;
		// VAT groups must be built before printing; this uses the lines already added by addLine.
		buildVatLines();
		// Płatności
		for(SaleItem p : payments) {
			// Items in the default currency are split into one payment line per non-zero amount
			// type.
			if(p.isDefaultCurrency()) {
				// Zero amounts are skipped so the matching ds_Pmt section keeps height 0; a
				// repeated type in another item replaces the earlier amount.
				if(!p.getCash().isZero())
					this.payments.put(PaymentType.Cash,
							new PaymentLine(PaymentType.Cash, p.getCash()));
				if(!p.getCard().isZero())
					this.payments.put(PaymentType.Card,
							new PaymentLine(PaymentType.Card, p.getCard()));
				if(!p.getCredit().isZero())
					this.payments.put(PaymentType.Credit,
							new PaymentLine(PaymentType.Credit, p.getCredit()));
				if(!p.getChange().isZero())
					this.payments.put(PaymentType.Change,
							new PaymentLine(PaymentType.Change, p.getChange()));
				if(!p.getCheck().isZero())
					this.payments.put(PaymentType.Check,
							new PaymentLine(PaymentType.Check, p.getCheck()));
				if(!p.getMoneyTransfer().isZero())
					this.payments.put(PaymentType.MoneyTransfer,
							new PaymentLine(PaymentType.MoneyTransfer, p.getMoneyTransfer()));
				if(!p.getCoupon().isZero())
					this.payments.put(PaymentType.Coupon,
							new PaymentLine(PaymentType.Coupon, p.getCoupon()));
				if(!p.getResidual().isZero())
					this.payments.put(PaymentType.Residual,
							new PaymentLine(PaymentType.Residual, p.getResidual()));
			}
		}
		// Obce waluty
		for(final SaleItem p : payments) {
			// Foreign-currency items are handled in a second pass, so they never enter the
			// payments map.
			if(!p.isDefaultCurrency()) {
				// One currency row per foreign item with a non-zero amount in that currency,
				// paired with its rate and getCash as the value column.
				if(!p.getCashInCurrency().isZero()) {
					CurrencyLine currencyLine = new CurrencyLine(
							p.getCashInCurrency(), p.getCurrencyCode(), p.getCurrencyRate(), p.getCash());
					this.currencies.add(currencyLine);
				}
			}
		}
		for(AdditionalInfo field : customFields) {
			// Empty values are not stored, so their ds_Add sections stay hidden; a repeated field
			// type keeps the last value.
			if(field.getValue().length() != 0) {
				this.additionalData.put(field.getType(), field.getValue());
			}
		}
	}

	/** Dodaje wiersz.*/
	void addLine(String name, String unit, FiscalPrinter.VatRate vatRate, Decimal quantity, Decimal price,
			Discount discount
	) {
		// Lines are kept in the order added, which is the order they print in.
		lines.add(new SaleLine(name, unit, vatRate, quantity, price, discount));

		// Only ever sets the flag to true; removeLine recomputes it from the remaining lines.
		if (discount.getType() != DiscountType.NONE) {
			hasLineDiscounts = true;
		}
	}

	/** Dodaje linię opakowaniowa do listy - w zależności od tego czy sprzedane czy zwrócone. */
	void addPackage(String name, Decimal quantity, Decimal price, Discount discount) {
		// A positive quantity marks a sold package; zero or negative goes to the returned list,
		// which removePackage relies on to find it.
		if(quantity.isPositive()) {
			soldPackages.add(new PackageLine(name, quantity, price, discount));
		} else {
			returnedPackages.add(new PackageLine(name, quantity, price, discount));
		}
	}

	/**
	 * Removes only the first line whose name, quantity, price, VAT rate and discount all compare
	 * equal.
	 */
	void removeLine(String name, String unit, FiscalPrinter.VatRate vatRate, Decimal quantity, Decimal price,
			Discount discount
	) {
		// Discount name and unit are not compared, so lines that differ only in those count as a
		// match.
		for(SaleLine line : lines) {
			// FIXME Implementacja powinna działać dla obiektów o tych samych parametrach albo usuwać ten sam obiekt?
			if(line.quantity.compareTo2(quantity) == 0 &&
			   line.price.compareTo2(price) == 0 &&
			   line.name.equals(name) &&
			   line.vatRate.isExempt() == vatRate.isExempt() &&
			   line.vatRate.getValue().compareTo2(vatRate.getValue()) == 0 &&
			   line.discount.getType() == discount.getType() &&
			   line.discount.getValue().compareTo2(discount.getValue()) == 0
			) {
				lines.remove(line);
				// Leaving the loop right after remove avoids the ConcurrentModificationException
				// the next iteration step would throw.
				break;
			}
		}

		// The flag is recalculated from scratch because the removed line may have been the only
		// discounted one.
		hasLineDiscounts = false;
		for(SaleLine line : lines) {
			if(line.discount.getType() != DiscountType.NONE) {
				hasLineDiscounts = true;
				break;
			}
		}
	}

	/** Usuwa linie opakowań.*/
	void removePackage(final String name, final Decimal quantity, final Decimal price) {
		// Wybór listy wyprowadzonych albo wprowadzonych
		ArrayList<PackageLine> packages;
		// Uses the same sign rule as addPackage so the search runs in the list the package was
		// added to.
		if (quantity.isPositive()) {
			packages = soldPackages;
		} else {
			packages = returnedPackages;
		}
		// Szukanie linii do usunięcia
		for (final PackageLine l : packages) {
			// Matches on quantity, price and name only; the discount is not compared.
			if(l.quantity.compareTo2(quantity) == 0 && l.price.compareTo2(price) == 0 &&
			   l.name.equals(name)) {
				// The break right after remove stops iteration before the list's iterator can
				// detect the change.
				packages.remove(l);
				break;
			}
		}
	}

	/** Wzorzec dla linii paragonu dla opakowań. */
	protected class PackageLine {
		/**
		 * Fields are private but read directly by the enclosing class, which Java allows for inner
		 * classes.
		 */
		private final String name;
		private final Decimal quantity;
		private final Decimal price;
		private final Discount discount;

		public PackageLine(String name, Decimal quantity, Decimal price, Discount discount) {
			this.name = name;
			this.quantity = quantity;
			this.price = price;
			this.discount = discount;
		}
	}

	/** Wzorzec dla linii  dla sprzedaży.*/
	protected class SaleLine {
		/**
		 * Values as passed to addLine; all amounts are derived from quantity, price and discount
		 * when needed.
		 */
		private final String name;
		private final String unit;
		private final FiscalPrinter.VatRate vatRate;
		private final Decimal quantity;
		private final Decimal price;
		private final Discount discount;

		public SaleLine(String name, String unit, FiscalPrinter.VatRate vatRate, Decimal quantity,
				Decimal price, Discount discount
		) {
			this.name = name;
			this.unit = unit;
			this.vatRate = vatRate;
			this.quantity = quantity;
			this.price = price;
			this.discount = discount;
		}
	}

	/** Linie paragonu dla płatności.*/
	protected class PaymentLine {
		/**
		 * Only the amount is stored; the type is the key of the payments map.
		 */
		public PaymentLine(PaymentType paymentType, Decimal amount) {
			this.amount = amount;
		}

		/**
		 * Read through uf_Pmt values as the printed amount.
		 */
		private Decimal amount;
	}

	/** Linie paragonu dla walut. */
	protected class CurrencyLine {
		private final Decimal amount;
		private final String currencyName;
		private final Decimal rate;
		/**
		 * Taken from the item's getCash, while amount comes from getCashInCurrency.
		 */
		private final Decimal value;

		/**
		 * Built by load for each foreign-currency item with a non-zero amount in that currency.
		 */
		public CurrencyLine(Decimal amount, String currencyName, Decimal rate, Decimal value) {
			this.amount = amount;
			this.currencyName = currencyName;
			this.rate = rate;
			this.value = value;
		}
	}

	/** Linie paragonu dla VAT.*/
	protected class VatLine implements Comparable<VatLine> {

		/** Kalkulator narzędziowy do obliczania bazy i wartości podatku z
		 * wartości brutto.
		 */
		private VatRate vatCalculator = new VatRate(Amounts.ZERO);

		/**
		 * Rate shared by all lines in this group; exempt rates form one group.
		 */
		private FiscalPrinter.VatRate rate;
		/**
		 * Running sum of discounted line values; net and vat are always derived from it.
		 */
		private Decimal gross;
		private Decimal net;
		private Decimal vat;

		/**
		 * The group starts from the values passed here, which buildVatLines sets to zero.
		 */
		public VatLine(FiscalPrinter.VatRate rate, Decimal gross, Decimal net, Decimal vat) {
			this.rate = rate;
			this.gross = gross;
			this.net = net;
			this.vat = vat;
			// Configures the calculator with the rate and flags an exempt rate as zero rate before
			// any value is added.
			this.vatCalculator.setValue(rate.getValue());
			this.vatCalculator.setZeroRate(this.rate.isExempt());
		}

		/**
		 * Net is recalculated from the whole gross on each add, so rounding applies once to the
		 * group total, not to each line.
		 */
		private void addValue(Decimal value) {
			this.gross = this.gross.add2(value);
			// Net is rounded to 2 digits from the accumulated gross.
			this.net = this.vatCalculator.netFromGross(gross).roundHalfUp(2);
			// VAT is the remainder, so gross always equals net plus vat exactly.
			this.vat = gross.subtract(net);
		}

		/** Sortowanie VATU*/
		@Override
		public int compareTo(final VatLine other) {
			// Orders non-exempt rates from highest to lowest (23, then 8) with exempt groups after
			// them; two exempt groups count as equal.
			if(rate.isExempt() && other.rate.isExempt()) {
				return 0;
			} else if(rate.isExempt()) {
				return 1;
			} else if(other.rate.isExempt()) {
				return -1;
			} else return other.rate.getValue().compareTo2(rate.getValue());
		}
	}

	/**
	 * Keys of the payments map; each constant has its own ds_Pmt section and uf_Pmt value.
	 */
	public enum PaymentType {
		Cash, Card, Credit, Check, Coupon, MoneyTransfer, Residual, Change
	}

	/** Rabat o zadanych parametrach, używany m.in. do wyliczeń bez rabatu.*/
	protected class EmptyDiscount implements Discount {
		/**
		 * Value, type and name are fixed at construction and returned as given.
		 */
		private final Decimal value;

		private final DiscountType type;

		private final String name;


		/**
		 * calcLineNet builds one with zero value and type NONE to get a line value without any
		 * discount.
		 */
		private EmptyDiscount(final Decimal value, final DiscountType type,
				final String name) {
			this.value = value;
			this.type = type;
			this.name = name;
		}

		@Override
		public DiscountType getType() {
			return type;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Decimal getValue() {
			return value;
		}
	}
}
