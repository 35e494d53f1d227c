package document.display;

import fiscal.printer2.FiscalPrinter;

import app.receipt.ReceiptVat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.PositionGroups;
import app.loyalty.RuleException;
import app.loyalty.RuleValue;

import loyalty2.Amounts;

import app.db.result.Identifier;

import datetime.CalendarDate;

import decimal.Decimal;

import app.catalog.ProductType;

import app.options.Option;
import app.catalog.VatRate;

import obtaria.Receipt;

import rows.RowView;

import app.model.NamedEntity;

import app.pricing.DiscountSetting;

import app.session2.SaleDocument;

/**
 * Describes a sale document as seen by loyalty, pricing and printing code. It offers
 * document-level values such as totals, dates, numbers, cashier and payments, and per-line values
 * looked up by an int argument. Besides getters, it has a few mutators (note, cashier name, coupon
 * codes, fiscal flag, Amounts callback) and operations that split positions into PositionGroups
 * and apply such groups back. Several line lookups and applyPositionGroups declare RuleException,
 * so callers of those must handle it. Nested types describe receipt items whose quantity and
 * discount status can be changed.
 */
public abstract interface DocumentManager
{
  /**
   * getLineCount, getItemCount and getLineNumber are three separate methods, so a loop over lines
   * should use the one its index is based on.
   */
  public abstract int getLineCount();
  
  /**
   * A line's UUID is available both as an object here and as text through getLineUuidText.
   */
  public abstract UUID getLineUuid(int paramInt);
  
  public abstract String getLineUuidText(int paramInt);
  
  public abstract String getLineProductLabel(int paramInt);
  
  public abstract boolean isNotInvoice();
  
  public abstract Decimal getTotal();
  
  public abstract void setCashierName(String paramString);
  
  public abstract boolean isLineDiscounted(int paramInt);
  
  public abstract Decimal getDiscountBase();
  
  /**
   * Takes the same PositionGroups type that splitLines and splitSingle return, so a split result
   * can be passed straight back; callers must handle the declared RuleException.
   */
  public abstract void applyPositionGroups(PositionGroups paramObjectArrayList)
    throws RuleException;
  
  public abstract Decimal getZeroAmount();
  
  public abstract void setNote(String paramString);
  
  public abstract Decimal getLineBasePrice(int paramInt)
    throws RuleException;
  
  public abstract boolean isLineGastro(int paramInt);
  
  public abstract ProductType getLineProductType(int paramInt);
  
  public abstract Identifier getLineIdentifier(int paramInt);
  
  public abstract Decimal getLineValue(int paramInt);
  
  public abstract boolean isLineLocked(int paramInt);
  
  public abstract boolean isLineOpen(int paramInt);
  
  public abstract Decimal getDefaultAmount();
  
  public abstract Option getLineOption(int paramInt);
  
  public abstract Decimal getZeroTotal();
  
  public abstract boolean hasLineDiscounts(int paramInt);
  
  /**
   * clearCouponCodes pairs with setCouponCodes, which takes the codes as a String array.
   */
  public abstract void clearCouponCodes();
  
  public abstract String getSaleNumber();
  
  public abstract String getDataFolderPath();
  
  public abstract String getStatusCodeText();
  
  public abstract Decimal getLineZeroValue(int paramInt);
  
  public abstract int getLineNumber();
  
  public abstract List<Receipt.Payment> getPaymentEntries();
  
  public abstract Identifier getReceiptIdentifier();
  
  public abstract Identifier getCashierId();
  
  public abstract boolean isDiscountEnabled();
  
  public abstract String getAddress();
  
  public abstract boolean isGiftIssue();
  
  public abstract UUID getReceiptUuid();
  
  public abstract CalendarDate getDocumentDate();
  
  public abstract Integer getTerminalNumber();
  
  public abstract String getDocumentCode();
  
  public abstract void setCouponCodes(String[] paramArrayOfString);
  
  public abstract Identifier getCustomerId();
  
  public abstract int getItemCount();
  
  public abstract ArrayList<LoyaltyTicket.DiscountRequest> getLineDiscounts(int paramInt);
  
  /**
   * Takes a list of position data and two Decimal values and returns a PositionGroups that
   * applyPositionGroups accepts; splitSingle is the variant for one position with a single
   * Decimal.
   */
  public abstract PositionGroups splitLines(ArrayList<PositionData> paramObjectArrayList, Decimal paramDecimal1, Decimal paramDecimal2);
  
  public abstract ArrayList<SaleDocument> getSaleDocuments();
  
  public abstract Decimal getLineBaseZero(int paramInt);
  
  public abstract Decimal getLineValueRounded(int paramInt);
  
  public abstract Decimal getLinePriceRounded(int paramInt);
  
  public abstract Decimal getZeroBase();
  
  /**
   * The line category lookup declares RuleException, unlike most line getters.
   */
  public abstract NamedEntity getLineCategory(int paramInt)
    throws RuleException;
  
  public abstract String getStoreCode();
  
  public abstract void setFiscal(boolean paramBoolean);
  
  public abstract ArrayList<LoyaltyTicket.PromotionLine> getLinePromotions(int paramInt);
  
  public abstract Decimal getRoundingDifference();
  
  public abstract boolean isRoundingDisabled();
  
  public abstract DiscountSetting getLineDiscountSetting(int paramInt);
  
  public abstract boolean isInvoice();
  
  public abstract String getLineName(int paramInt);
  
  public abstract Decimal getPaymentSum();
  
  public abstract Decimal getLineDiscountSum(int paramInt);
  
  public abstract List<ReceiptVat> getReceiptVats(boolean paramBoolean1, boolean paramBoolean2);
  
  public abstract ArrayList<LoyaltyTicket.OptionEntry> getOptionEntries();
  
  public abstract String getSessionIdentifier();
  
  public abstract Decimal getReceiptTotal();
  
  public abstract RowView createRowView(int paramInt);
  
  public abstract boolean isLinePrepaid(int paramInt);
  
  /**
   * A returned line (a return of goods on this document); points and discounts skip it.
   */
  public abstract boolean isLineReturned(int paramInt);
  
  /**
   * The VAT rate of the line (PC-Loyalty sends each sold item with its rate).
   */
  public abstract VatRate getLineTaxRate(int paramInt);
  
  /**
   * The parameter is loyalty2.Amounts, a different type from the decimal.Amounts used elsewhere in
   * the program.
   */
  public abstract void setCallback(Amounts paramAmounts);
  
  /**
   * One-position counterpart of splitLines; its result can also go to applyPositionGroups.
   */
  public abstract PositionGroups splitSingle(PositionData data, Decimal paramDecimal);
  
  public abstract Decimal getLineOriginalPrice(int paramInt);

  /** The line's value after its discounts (what the customer pays for the line). */
  public abstract Decimal getLineValueAfterDiscounts(int paramInt) throws RuleException;
  
  public abstract boolean isLineOpenWithCard(int paramInt);
  
  /**
   * Takes the fiscal printer's item type as its argument and declares RuleException.
   */
  public abstract String getCashierField(FiscalPrinter.ItemType paramItemType)
    throws RuleException;
  
  /**
   * getOperatorIdentifier and getOperatorId are separate methods that both return String; do not
   * assume they return the same text.
   */
  public abstract String getOperatorIdentifier();
  
  public abstract String getOperatorId();
  
  public abstract Integer getDocumentNumber();
  
  public abstract boolean isLineDiscountLocked(int paramInt);
  
  public abstract Decimal getLineDefaultPrice(int paramInt);
  
  public abstract Identifier getLineOperatorIdentifier(int paramInt);
  
  public abstract void clearSelection();
  
  public abstract String getLineCode(int paramInt);
  
  public abstract boolean isLineModified(int paramInt);
  
  public abstract String getLineLabel(int paramInt);
  
  public abstract Decimal getLineDiscountTotal(int paramInt);
  
  public abstract CalendarDate getReceiptDate();
  
  public abstract String getFiscalNumber();
  
  public abstract RuleValue getRuleValue();
  
  /**
   * Empty marker interface that declares no methods.
   */
  public static abstract interface ItemState {}
  
  /**
   * A receipt item whose quantity and discount status can both be read and set; toResult returns a
   * DiscountSetting for it.
   */
  public static abstract interface ReceiptItem
  {
    public abstract DiscountSetting toResult();
    
    public abstract int getQuantity();
    
    public abstract String getName();
    
    public abstract DiscountSetting.DiscountType getStatus();
    
    public abstract void setQuantity(int paramInt);
    
    public abstract void setStatus(DiscountSetting.DiscountType paramDiscountType);
    
    public abstract Integer getItemId();
  }
  
  /**
   * Exposes receipt items as an array.
   */
  public static abstract interface ReceiptItems
  {
    public abstract ReceiptItem[] getItems();
  }
}
