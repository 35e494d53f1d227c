/*
 * Supplies the values a print template needs for an invoice, an invoice correction or a
 * return-to-receipt document, by implementing TemplateContext. The constructor gathers everything
 * once: the related source document, the shop and customer text lines, the items split into
 * ordinary positions and packages, the payments, the comment and verbal-total lines, the VAT
 * groups and the cashier. The template engine then calls measureHeight to learn how many rows each
 * group prints, formatValue for each row's column values indexed by dataLine, and resolveValue for
 * single variables. For corrections, each item is matched to its source item so that both the
 * original amount and the amount after correction can be printed.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import app.catalog.EntityList;
import app.catalog.Customer;
import app.catalog.Operator;
import app.catalog.VatRate;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.PosDatabase.DocumentType;
import app.print.template.TemplateContext;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptPayment;
import app.receipt.ReceiptVat;
import app.ui.AppContext;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class InvoiceReportData implements TemplateContext {

	/**
	 * Details of the document this one refers to, filled only by loadSourceDocument. The strings
	 * start empty, so the uf_From* variables print nothing when there is no source or the lookup
	 * fails.
	 */
	private Receipt sourceDocument = null;
	private String sourceDocumentName = new String();
	private String sourceDocumentNumber = new String();
	private String sourceDocumentDate = new String();
	private String sourceCashier = new String();

	private enum PositionAmountType{QUANTITY, BRUTTO, NETTO};
	private enum VatAmountType{VAT, BRUTTO, NETTO};

	/**
	 * The document being printed; every other field is derived from it.
	 */
	private Receipt document = null;
	private Operator cashier = null;
	private FiscalSettings shop = null;
	private String[] shopLines = null;
	private String[] customerLines = null;
	private String[] commentLines = null;
	private String[] totalVerbal = null;

	/**
	 * Non-storno items split by product type: packages go to one list and everything else to the
	 * other. The positions and packages tables index these lists with dataLine.
	 */
	private List<ReceiptItem> positions = new ArrayList<ReceiptItem>();
	private List<ReceiptItem> packages = new ArrayList<ReceiptItem>();
	private List<ReceiptVat> vatLines = null;
	private List<ReceiptPayment> payments = null;

	/**
	 * Width used to wrap the shop name, the customer name and the comment text into lines.
	 */
	private int lineWidth;
	/**
	 * Register number passed to getRelatedDocs to find the source document.
	 */
	private int registerNumber;

	/**
	 * Initialised before the constructor body runs, so every load step below can use it.
	 */
	private PosDatabase documentService = TAppAndroPos.getInstance().getDatabase2();

	/**
	 * All the loading happens here, so later template calls only read fields. Only
	 * DatabaseException is caught in loadCustomerLines, so any other failure there leaves the
	 * constructor with an exception.
	 */
	public InvoiceReportData(Receipt documentDetail, int lineWidth, int registerNumber) {
		this.document = documentDetail;
		this.lineWidth = lineWidth;
		this.registerNumber = registerNumber;
		loadSourceDocument();
		loadShop();
		loadCustomerLines();
		splitPositions();
		loadPayments();
		loadHeader();
	}

	/**
	 * Builds the customer block: the name wrapped to lineWidth, then the address, then internal id
	 * and city, then a tax-id line when getNip is non-empty. If the header lookup throws, the
	 * lines added so far are kept, and a null customer gives an empty array, which hides the
	 * customer header and table.
	 */
	private void loadCustomerLines() {
		List<String> result = new ArrayList<String>();
		try {
			Customer customer = documentService.loadDocumentHeader(document.getCustomerId(), false);
			if (customer != null) {
				result.addAll(Arrays.asList(StringUtils.wrapText(customer.getName(), lineWidth)));
				result.add(customer.getAddress());
				result.add(customer.getInternalId() + " " + customer.getCityName());
				if (customer.getNip() != null && customer.getNip().length() > 0) {
					result.add(AppContext.getContext().getString(R.string.tprintData_taxId) + " " + customer.getNip());
				}
			}
		} catch (DatabaseException e) {
		}

		// Konwertuj listê na tablicê
		customerLines = result.toArray(new String[result.size()]);
	}

	/**
	 * Picks one of an item's three amounts; shared by the position and package getters so both
	 * tables compute corrections the same way.
	 */
	private Decimal getAmount(PositionAmountType type, ReceiptItem item) {
		switch(type) {
			case QUANTITY:
				return item.getQuantity();
			case BRUTTO:
				return item.getTotalBrutto();
			case NETTO:
				return item.getTotalNetto();
		}

		return Amounts.ZERO;
	}

	/**
	 * Comment lines come from the customer name and document text, trimmed; when both are blank
	 * the array is empty, so both comment groups print zero rows. The verbal total is split with
	 * 38 rather than lineWidth.
	 */
	private void loadHeader() {
		String documentText = (document.getCustomerName() + " " + document.getDocumentText()).trim();
		if (documentText.length() > 0) {
			commentLines = StringUtils.wrapText(documentText, lineWidth);
		} else {
			commentLines = new String[0];
		}

		totalVerbal = StringUtils.splitText(
				Amounts.toPolishWords(document.getNormalSum()), 38);

		// The VAT summary rows that the uf_Vat* columns and the uf_VatTotal* variables read.
		vatLines = document.groupItemsByOwner(false, false);

		// When the lookup fails, cashier stays null, and uf_Cashier then prints an empty name.
		try {
			cashier = documentService.findOperatorById(document.getOperatorId());
		} catch (Exception e) {
		}
	}

	/**
	 * For a correction whose item matches a source item, corrected=false gives the source amount
	 * and corrected=true gives the source amount minus this item's amount. For example, a source
	 * quantity of 5 and a correction quantity of 2 print 5 and 3. An unmatched item, or any other
	 * document type, gives the item's own amount for both flags.
	 */
	private Decimal getPackageAmount(PositionAmountType type, int index, boolean corrected) {
		if (document.getDocumentType() == DocumentType.dtInvoiceCorrection) {
			ReceiptItem srcPosition = findSourcePosition(packages.get(index));
			if (srcPosition == null) {
				return getAmount(type, packages.get(index));
			} else {
				Decimal srcAmount = getAmount(type, srcPosition);
				if (corrected) {
					return srcAmount.subtract(getAmount(type, packages.get(index)));
				} else {
					return srcAmount;
				}
			}
		} else {
			return getAmount(type, packages.get(index));
		}
	}

	/**
	 * Payment rows for the payment-form table; its size sets both payment groups.
	 */
	private void loadPayments() {
		payments = document.getPayments();
	}

	/**
	 * Works like getPackageAmount but over the positions list. A source quantity of 4 with a
	 * correction quantity of 1 prints 4 before and 3 after correction.
	 */
	private Decimal getPositionAmount(PositionAmountType type, int index, boolean corrected) {
		if (document.getDocumentType() == DocumentType.dtInvoiceCorrection) {
			ReceiptItem srcPosition = findSourcePosition(positions.get(index));
			if (srcPosition == null) {
				return getAmount(type, positions.get(index));
			} else {
				Decimal srcAmount = getAmount(type, srcPosition);
				if (corrected) {
					return srcAmount.subtract(getAmount(type, positions.get(index)));
				} else {
					return srcAmount;
				}
			}
		} else {
			return getAmount(type, positions.get(index));
		}
	}

	private void splitPositions() {
		// The local list shadows the field, so the field has to be written as this.positions.
		List<ReceiptItem> positions = document.getAllItems();
		for (ReceiptItem p : positions) {
			// Storno items are left out of both tables, so the row counts and all per-row amounts
			// skip them.
			if (!p.isStorno()) {
				if (p.getProductInfo().getProductType().isPackage()) {
					packages.add(p);
				} else {
					this.positions.add(p);
				}
			}
		}
	}

	/**
	 * Only returns to receipt and invoice corrections have a source document; for other types the
	 * source fields stay empty and findSourcePosition always returns null. When several documents
	 * are related, the first one is used.
	 */
	private void loadSourceDocument() {
		DocumentType type = document.getDocumentType();
		if (type != DocumentType.dtReturnToReceipt && type != DocumentType.dtInvoiceCorrection) {
			return;
		}

		try {
			PosDatabase.DocumentRelationType relationType = type.getRelation();
			if (relationType == null) return;

			EntityList<Receipt> documents = TAppAndroPos.getInstance().getDatabase2()
					.getRelatedDocs(registerNumber, document.getNumber(), relationType);
			if (documents.size() <= 0)
				return;

			sourceDocument = documents.get(0);
			sourceDocumentName = sourceDocument.getLabel();
			// Builds the source number from getPrintCopies, zero-padded to six digits after an F;
			// a value of 42 gives F000042.
			sourceDocumentNumber = "F" + StringUtils.padLeft(String.valueOf(sourceDocument.getPrintCopies()), 6, '0');
			sourceDocumentDate = sourceDocument.getStartTime().format("yyyy-MM-dd HH:mm");

			// Kept in its own try so that failing to find the source cashier still leaves the
			// source name, number and date set.
			try {
				sourceCashier = documentService.getOperators(false, true, false).findById(sourceDocument.getOperatorId()).getFullName();
			} catch (Exception e3) {
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Linear search of the source document's items for the one whose item id equals this item's
	 * external item id. The first match wins, and the result is null when there is no source
	 * document or no match.
	 */
	private ReceiptItem findSourcePosition(ReceiptItem position) {
		if (sourceDocument != null) {
			List<ReceiptItem> positions = sourceDocument.getAllItems();
			for (ReceiptItem sourcePos : positions) {
				if (position.getExtReceiptItemId() == sourcePos.getItemId()) {
					return sourcePos;
				}
			}
		}
		return null;
	}

	/**
	 * Builds the shop block in a fixed order: the wrapped name, the getTimezone value, trailer and
	 * header joined by a space, the website under the tax-id label if non-empty, then the
	 * bank-account label and the country value as two lines if the country is non-empty. On any
	 * exception the lines added so far are kept, and ds_ShopTableLine prints one row per entry.
	 */
	private void loadShop() {
		List<String> result = new ArrayList<String>();
		try {
			shop = documentService.readShopInfo();
			if (shop != null) {
				result.addAll(Arrays.asList(StringUtils.wrapText(shop.getName(), lineWidth)));
				result.add(shop.getTimezone());
				result.add(shop.getTrailer() + " " + shop.getHeader());
				if (shop.getWebsite() != null && shop.getWebsite().length() > 0) {
					result.add(AppContext.getContext().getString(R.string.tprintData_taxId) + " "
							+ shop.getWebsite());
				}
				if (shop.getCountry() != null && shop.getCountry().length() > 0) {
					result.add(AppContext.getContext().getString(R.string.tprintData_bankAccount));
					result.add(shop.getCountry());
				}
			}
		} catch (Exception ex) {
		}

		// Konwertuj listê na tablicê
		shopLines = result.toArray(new String[result.size()]);
	}

	/**
	 * Sums the gross package amounts. For a correction it adds the after-correction values, so
	 * packages 10.00 to 6.00 and 3.00 to 3.00 give 4.00; otherwise it adds each package's own
	 * gross amount.
	 */
	private String getPackageTotal() {
		Decimal value = Amounts.ZERO;
		for (int i = 0; i < packages.size(); i++) {
			if (document.getDocumentType() == DocumentType.dtInvoiceCorrection) {
				value = value.add2(getPackageAmount(PositionAmountType.BRUTTO, i, true));
			} else {
				value = value.add2(getPackageAmount(PositionAmountType.BRUTTO, i, false));
			}
		}

		return value.format("0.00");
	}

	/**
	 * Flips the sign of each VAT group value, so a group stored with gross -12.30 prints as 12.30.
	 * The totals below use the same flipped values.
	 */
	private Decimal getVatAmount(VatAmountType type, ReceiptVat vat) {
		switch(type) {
			case VAT:
				return vat.getVat().negate();
			case BRUTTO:
				return vat.getBrutto().negate();
			case NETTO:
				return vat.getNetto().negate();
			default:
				return Amounts.ZERO;
		}
	}

	/**
	 * Adds up the sign-flipped amount of the requested kind over all VAT groups; with no groups it
	 * returns zero.
	 */
	private Decimal getVatTotal(VatAmountType type) {
		Decimal value = Amounts.ZERO;
		for (ReceiptVat item : vatLines) {
			value = value.add2(getVatAmount(type, item));
		}

		return value;
	}

	/**
	 * Claims every name, so the engine asks this object for all variables; unrecognised ones come
	 * back as visible markers from formatValue and resolveValue.
	 */
	@Override
	public boolean isKnown(String name) {
		return true;
	}

	@Override
	public String formatValue(String format, int dataLine, int dataColumn, String columnName) {
		if (columnName.equals("uf_lp")) {
			// Row numbers are printed one-based, so row 0 shows as 1.
			return Integer.toString(dataLine + 1);
		} else if (columnName.equals("uf_ShopLines")) {
			return shopLines[dataLine];
		} else if (columnName.equals("uf_CustomerLines")) {
			return customerLines[dataLine];
		} else if (columnName.equals("uf_CommentLines")) {
			return commentLines[dataLine];
		} else if (columnName.equals("uf_ProductName")) {
			return positions.get(dataLine).getProductInfo().getProductName();
		} else if (columnName.equals("uf_ProductPrice")) {
			return positions.get(dataLine).getPrice().format("0.00");
		} else if (columnName.equals("uf_ProductPKWIU")) {
			return positions.get(dataLine).getProductInfo().getPkwiu();
		} else if (columnName.equals("uf_ProductUniteName")) {
			// If the unit lookup fails for any reason, the column is left empty instead of
			// stopping the print.
			try {
				return documentService.getUnitNames(false, true, false)
						.findById(positions.get(dataLine).getProductInfo().getUnitId()).getName4();
			} catch (Exception e) {
				return "";
			}
		} else if (columnName.equals("uf_ProductVatRate")) {
			return positions.get(dataLine).getVatRate().getValue().formatWithDigits(2) + "%";
		} else if (columnName.equals("uf_ProductQuantity")) {
			return getPositionAmount(PositionAmountType.QUANTITY, dataLine, false).format("0.00");
		} else if (columnName.equals("uf_ProductQuantityAfterCorr")) {
			return getPositionAmount(PositionAmountType.QUANTITY, dataLine, true).format("0.00");
		} else if (columnName.equals("uf_ProductBrutto")) {
			return getPositionAmount(PositionAmountType.BRUTTO, dataLine, false).format("0.00");
		} else if (columnName.equals("uf_ProductBruttoAfterCorr")) {
			return getPositionAmount(PositionAmountType.BRUTTO, dataLine, true).format("0.00");
		} else if (columnName.equals("uf_ProductNetto")) {
			return getPositionAmount(PositionAmountType.NETTO, dataLine, false).format("0.00");
		} else if (columnName.equals("uf_ProductNettoAfterCorr")) {
			return getPositionAmount(PositionAmountType.NETTO, dataLine, true).format("0.00");
		} else if (columnName.equals("uf_ProductVat")) {
			// Item VAT is not stored; it is derived as gross minus net, so 123.00 gross and 100.00
			// net print 23.00. The AfterCorr variant uses the corrected gross and net.
			return getPositionAmount(PositionAmountType.BRUTTO, dataLine, false)
					.subtract(getPositionAmount(PositionAmountType.NETTO, dataLine, false)).format("0.00");
		} else if (columnName.equals("uf_ProductVatAfterCorr")) {
			return getPositionAmount(PositionAmountType.BRUTTO, dataLine, true)
					.subtract(getPositionAmount(PositionAmountType.NETTO, dataLine, true)).format("0.00");
		} else if (columnName.equals("uf_VatRate")) {
			VatRate vatRate = vatLines.get(dataLine).getVatRate();
			// Exempt rates print as 0.00 instead of the rate's own text.
			return !vatRate.isExempt() ? vatRate.toString() : "0.00";
		} else if (columnName.equals("uf_VatBrutto")) {
			return getVatAmount(VatAmountType.BRUTTO, vatLines.get(dataLine)).format("0.00");
		} else if (columnName.equals("uf_VatNetto")) {
			return getVatAmount(VatAmountType.NETTO, vatLines.get(dataLine)).format("0.00");
		} else if (columnName.equals("uf_Vat")) {
			return getVatAmount(VatAmountType.VAT, vatLines.get(dataLine)).format("0.00");
		} else if (columnName.equals("uf_PackageName")) {
			return packages.get(dataLine).getProductInfo().getProductName();
		} else if (columnName.equals("uf_PackagePrice")) {
			return packages.get(dataLine).getPrice().format("0.00");
		} else if (columnName.equals("uf_PackageQuantity")) {
			return getPackageAmount(PositionAmountType.QUANTITY, dataLine, false).format("0.00");
		} else if (columnName.equals("uf_PackageQuantityAfterCorr")) {
			return getPackageAmount(PositionAmountType.QUANTITY, dataLine, true).format("0.00");
		} else if (columnName.equals("uf_PackageBrutto")) {
			return getPackageAmount(PositionAmountType.BRUTTO, dataLine, false).format("0.00");
		} else if (columnName.equals("uf_PackageBruttoAfterCorr")) {
			return getPackageAmount(PositionAmountType.BRUTTO, dataLine, true).format("0.00");
		} else if (columnName.equals("uf_PaymentForm")) {
			return payments.get(dataLine).getPaymentForm().getName();
		} else if (columnName.equals("uf_PaymentValue")) {
			// Printed as an absolute value, so negative payments print without a sign.
			return payments.get(dataLine).getValueInCurrency().abs().format("0.00");
		} else if (columnName.equals("uf_Comment")) {
			return commentLines[dataLine];
		} else if (columnName.equals("uf_TotalVerbal")) {
			return totalVerbal[dataLine];
		}

		// Unknown columns print as a percent sign followed by the column name, which makes them
		// visible on the printout.
		return "%" + columnName;
	}

	@Override
	public int measureWidth(String columnName) {
		return 1;
	}

	/**
	 * Returns how many times each template group is repeated; 0 hides the group. Each table has a
	 * plain version and a correction version, and only one of each pair is non-zero for a given
	 * document type, so items never print twice. ds_TotalSum always returns 0, and unknown groups
	 * print once.
	 */
	@Override
	public int measureHeight(String groupName) {
		if (groupName.equals("ds_GeneralWithCorrection")) {
			return document.getDocumentType() != DocumentType.dtInvoiceCorrection ? 0 : 1;
		} else if (groupName.equals("ds_InvoiceCorrection")) {
			return document.getDocumentType() != DocumentType.dtInvoiceCorrection ? 0 : 1;
		} else if (groupName.equals("ds_ReturnToReceipt")) {
			return document.getDocumentType() != DocumentType.dtReturnToReceipt ? 0 : 1;
		} else if (groupName.equals("ds_TotalReturn")) {
			// Shown for both corrections and returns to receipt, the two types that have a source
			// document.
			return document.getDocumentType() != DocumentType.dtInvoiceCorrection
					&& document.getDocumentType() != DocumentType.dtReturnToReceipt ? 0 : 1;
		} else if (groupName.equals("ds_TotalSum")) {
			return 0;
		} else if (groupName.equals("ds_ShopTableLine")) {
			return shopLines.length;
		} else if (groupName.equals("ds_CustomerTableHeader")) {
			return customerLines.length <= 0 ? 0 : 1;
		} else if (groupName.equals("ds_CustomerTableLine")) {
			return customerLines.length;
		} else if (groupName.equals("ds_CommentTableHeader")) {
			return commentLines.length <= 0 ? 0 : 1;
		} else if (groupName.equals("ds_CommentTableLine")) {
			return commentLines.length;
		} else if (groupName.equals("ds_PositionsTableLine")) {
			// Non-corrections print the plain positions rows, while corrections print positions
			// through the correction group below.
			return document.getDocumentType() != DocumentType.dtInvoiceCorrection ? positions.size() : 0;
		} else if (groupName.equals("ds_PositionsWithCorrectionTableLine")) {
			return document.getDocumentType() == DocumentType.dtInvoiceCorrection ? positions.size() : 0;
		} else if (groupName.equals("ds_VatTableLine")) {
			return vatLines.size();
		} else if (groupName.equals("ds_PackagesTableHeader")) {
			return packages.size() <= 0 ? 0 : 1;
		} else if (groupName.equals("ds_PackagesTableLine")) {
			return document.getDocumentType() != DocumentType.dtInvoiceCorrection ? packages.size() : 0;
		} else if (groupName.equals("ds_PackagesWithCorrectionTableLine")) {
			return document.getDocumentType() == DocumentType.dtInvoiceCorrection ? packages.size() : 0;
		} else if (groupName.equals("ds_PackageTableFooter")) {
			return packages.size() <= 0 ? 0 : 1;
		} else if (groupName.equals("ds_TotalVerbal")) {
			return totalVerbal.length;
		} else if (groupName.equals("ds_PaymentForm")) {
			return payments.size() <= 0 ? 0 : 1;
		} else if (groupName.equals("ds_PaymentFormTableLine")) {
			return payments.size();
		} else {
			return 1;
		}
	}

	@Override
	public String resolveValue(String format, String varName) {
		// Answers every uf_Shop* variable with an empty string when shop info could not be read,
		// so the shop branches below never run with a null shop.
		if (varName.startsWith("uf_Shop") && shop == null) {
			return "";
		} else if (varName.equals("uf_ShopName")) {
			return shop.getName();
		} else if (varName.equals("uf_ShopAddress")) {
			// Returns the same getter values that loadShop puts into the shop lines, so the single
			// variables and the uf_ShopLines rows agree.
			return shop.getTimezone();
		} else if (varName.equals("uf_ShopPostalCode")) {
			return shop.getTrailer();
		} else if (varName.equals("uf_ShopCity")) {
			return shop.getHeader();
		} else if (varName.equals("uf_ShopPostalCodeCity")) {
			return shop.getTrailer() + " " + shop.getHeader();
		} else if (varName.equals("uf_ShopNip")) {
			return shop.getWebsite();
		} else if (varName.equals("uf_ShopBankAccount")) {
			return shop.getCountry();
		} else if (varName.equals("uf_ShopPhone")) {
			return shop.getLanguage();
		} else if (varName.equals("uf_DocName")) {
			if (document.getDocumentType() == DocumentType.dtInvoiceCorrection) {
				return AppContext.getContext().getString(R.string.tprintData_document_invoiceCorrection);
			} else if (document.getDocumentType() == DocumentType.dtReturnToReceipt) {
				return AppContext.getContext().getString(R.string.tprintData_document_returnToReceipt);
			} else {
				return "";
			}
		} else if (varName.equals("uf_DocNo") || varName.equals("uf_DocNumber")) {
			// Both variable names give the document label.
			return document.getLabel();
		} else if (varName.equals("uf_DocDate")) {
			return document.getStartTime().format("yyyy-MM-dd HH:mm");
		} else if (varName.equals("uf_DocPosName")) {
			// Prints the document's number, which is the same number used to look up the source
			// document.
			return Integer.toString(document.getNumber());
		} else if (varName.equals("uf_FromDocument")) {
			return sourceDocumentName;
		} else if (varName.equals("uf_FromDocument2")) {
			return sourceDocumentNumber;
		} else if (varName.equals("uf_FromDate")) {
			return sourceDocumentDate;
		} else if (varName.equals("uf_FromCashier")) {
			return sourceCashier;
		} else if (varName.equals("uf_FromDocumentType")) {
			if (document.getDocumentType() == DocumentType.dtInvoiceCorrection) {
				return AppContext.getContext().getString(R.string.tprintData_document_toInvoice);
			} else if (document.getDocumentType() == DocumentType.dtReturnToReceipt) {
				return AppContext.getContext().getString(R.string.tprintData_document_toReceipt);
			} else {
				return "";
			}
		} else if (varName.equals("uf_VatTotalNetto")) {
			return getVatTotal(VatAmountType.NETTO).format("0.00");
		} else if (varName.equals("uf_VatTotal")) {
			return getVatTotal(VatAmountType.VAT).format("0.00");
		} else if (varName.equals("uf_VatTotalBrutto")) {
			return getVatTotal(VatAmountType.BRUTTO).format("0.00");
		} else if (varName.equals("uf_PackageTotal")) {
			return getPackageTotal();
		} else if (varName.equals("uf_Total")) {
			return document.getNormalSum().format("0.00");
		} else if (varName.equals("uf_Cashier")) {
			return cashier != null ? cashier.getFullName() : "";
		} else if (varName.equals("uf_TotalVerbal")) {
			return Amounts.toPolishWords(document.getNormalSum());
		} else if (varName.equals("uf_CommentHeader")) {
			// The document type's getFlags value is used as a string resource id, and a colon is
			// appended to the text.
			return AppContext.getContext().getString(
					document.getDocumentType().getFlags()) + ":";
		}

		return "@" + varName + "?";
	}
}
