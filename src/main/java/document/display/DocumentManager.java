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

import obtaria.Receipt;

import rows.RowView;

import app.model.NamedEntity;

import app.pricing.DiscountSetting;

import app.session2.SaleDocument;

/**
 * Read and update access to one sale document and its positions. Methods that take an int index
 * refer to a position in this document.
 */
public abstract interface DocumentManager
{
  public abstract int getCount();
  
  public abstract UUID getUuidAt(int paramInt);
  
  public abstract String getTextAt(int paramInt);
  
  public abstract String getCommentAt(int paramInt);
  
  public abstract boolean isEmpty();
  
  public abstract Decimal getTotal();
  
  public abstract void setCashier(String paramString);
  
  public abstract boolean isDiscounted(int paramInt);
  
  public abstract Decimal getTotalDiscount();
  
  /**
   * Applies the grouped positions to this document. It throws RuleException when a rule cannot be
   * applied.
   */
  public abstract void applyGroups(PositionGroups paramObjectArrayList)
    throws RuleException;
  
  public abstract Decimal getTotalTax();
  
  public abstract void setOperator(String paramString);
  
  /**
   * Returns the total of the position at the index. It may throw RuleException because this total
   * depends on the rules.
   */
  public abstract Decimal getLineTotal(int paramInt)
    throws RuleException;
  
  public abstract boolean isRounded(int paramInt);
  
  public abstract ProductType getProductType(int paramInt);
  
  public abstract Identifier getIdentifierOf(int paramInt);
  
  public abstract Decimal getValueAt(int paramInt);
  
  public abstract boolean isLocked(int paramInt);
  
  public abstract boolean isManual(int paramInt);
  
  public abstract Decimal getSubtotal();
  
  public abstract Option getOption(int paramInt);
  
  public abstract Decimal getBalance();
  
  public abstract boolean isSplit(int paramInt);
  
  public abstract void clearAll();
  
  public abstract String getReceiptNumber();
  
  public abstract String getTitle();
  
  public abstract String getFooter();
  
  public abstract Decimal getChangeAt(int paramInt);
  
  public abstract int size();
  
  public abstract List<Receipt.PaymentEntry> getPaymentEntries();
  
  public abstract Identifier getIdentifier();
  
  public abstract Identifier getOwner();
  
  public abstract boolean isOpen();
  
  public abstract String getFooterText();
  
  public abstract boolean isPrinted();
  
  public abstract UUID getUuid();
  
  public abstract CalendarDate getDate();
  
  public abstract Integer getPosNo();
  
  public abstract String getTypeName();
  
  public abstract void setTags(String[] paramArrayOfString);
  
  public abstract Identifier getCustomer();
  
  public abstract int getItemCount();
  
  public abstract ArrayList<LoyaltyTicket.DiscountRequest> getDiscountRequests(int paramInt);
  
  /**
   * Groups the given positions using the two amounts passed in.
   */
  public abstract PositionGroups groupPositions(ArrayList<PositionData> paramObjectArrayList, Decimal paramDecimal1, Decimal paramDecimal2);
  
  public abstract ArrayList<SaleDocument> getDocuments();
  
  public abstract Decimal getLineTax(int paramInt);
  
  public abstract Decimal getLineNet(int paramInt);
  
  public abstract Decimal getLineGross(int paramInt);
  
  public abstract Decimal getSum();
  
  public abstract NamedEntity getEntity(int paramInt)
    throws RuleException;
  
  public abstract String getCode();
  
  public abstract void setFiscal(boolean paramBoolean);
  
  public abstract ArrayList<LoyaltyTicket.PromotionLine> getPromotions(int paramInt);
  
  public abstract Decimal getChange();
  
  public abstract boolean isClosed();
  
  public abstract DiscountSetting getDiscountSetting(int paramInt);
  
  public abstract boolean isReturn();
  
  public abstract String getLineName(int paramInt);
  
  public abstract Decimal getRemaining();
  
  public abstract Decimal getPaidAt(int paramInt);
  
  public abstract List<ReceiptVat> getVats(boolean paramBoolean1, boolean paramBoolean2);
  
  public abstract ArrayList<LoyaltyTicket.OptionEntry> getOptions();
  
  public abstract String getCurrency();
  
  public abstract Decimal getChangeTotal();
  
  public abstract RowView getRow(int paramInt);
  
  public abstract boolean isSelected(int paramInt);
  
  public abstract void applyAmounts(Amounts paramAmounts);
  
  /**
   * Builds the groups for a single position and amount.
   */
  public abstract PositionGroups buildGroups(PositionData data, Decimal paramDecimal);
  
  public abstract Decimal getAmountAt(int paramInt);
  
  public abstract boolean isFlagged(int paramInt);
  
  public abstract String getItemTypeName(FiscalPrinter.ItemType paramItemType)
    throws RuleException;
  
  public abstract String getCashierName();
  
  public abstract String getOperatorName();
  
  public abstract Integer getNumber();
  
  public abstract boolean isStornoAt(int paramInt);
  
  public abstract Decimal getPriceAt(int paramInt);
  
  public abstract Identifier getIdentifierAt(int paramInt);
  
  public abstract void reset();
  
  public abstract String getNameAt(int paramInt);
  
  public abstract boolean isMarkedAt(int paramInt);
  
  public abstract String getLabelAt(int paramInt);
  
  public abstract Decimal getDiscountAt(int paramInt);
  
  public abstract CalendarDate getTotals();
  
  public abstract String getReceiptType();
  
  public abstract RuleValue getPayments();
  
  /**
   * Marker type with no members.
   */
  public static abstract interface ItemState {}
  
  /**
   * One line of a receipt, with its quantity and discount settings.
   */
  public static abstract interface ReceiptItem
  {
    public abstract DiscountSetting getDiscountSetting();
    
    public abstract Integer getQuantity();
    
    public abstract String getName();
    
    public abstract DiscountSetting.DiscountType getDiscountType();
    
    public abstract void setQuantity(int paramInt);
    
    public abstract void setDiscountType(DiscountSetting.DiscountType paramDiscountType);
    
    public abstract int getIndex();
  }
  
  /**
   * Holder for the lines of a receipt.
   */
  public static abstract interface ReceiptItems
  {
    public abstract ReceiptItem[] getItems();
  }
}
