/*
 * Represents one bon payment on a receipt as a ReceiptPaymentBon row: payment form, currency,
 * order number, code, service name, transaction id, bon type, value and time. The owning receipt
 * is fixed at construction, and toParams takes PosId from receipt.getNumber() and ReceiptId from
 * receipt.getDecimals() at call time. Inserts and updates share the same parameter list, and rows
 * are keyed by PaymentFormId, CurrencyId, PosId, ReceiptId and OrderNumber.
 */
package app.catalog;

import app.receipt.ReceiptBase;

public class ReceiptPaymentBon implements Cloneable, SqlRecord 
{
   private ReceiptBase receipt = null ;
   private int paymentFormId = 0 ;
   private int currencyId = 0 ;
   private int orderNumber = 0 ;
   private java.lang.String bonCode = null ;
   private java.lang.String serviceName = null ;
   private java.lang.String transactionId = null ;
   private int bonType = 0 ;
   /**
    * Defaults to zero, so an unset value is written as zero rather than null; transactionTime
    * stays null until set.
    */
   private decimal.Decimal bonValue = decimal.Amounts.ZERO ;
   private datetime.CalendarDate transactionTime = null ;

 
   /**
    * toParams calls methods on receipt_, so it must be non-null by then or that call throws
    * NullPointerException.
    */
   public ReceiptPaymentBon(ReceiptBase receipt_) 
   {
      receipt = receipt_;
   }

 
   /**
    * Shallow copy: the clone shares the same receipt, so both produce the same PosId and
    * ReceiptId.
    */
   @Override
   public ReceiptPaymentBon clone() 
   {
      ReceiptPaymentBon o_; 
          
      try {
           o_ = (ReceiptPaymentBon)super.clone();
          }
      catch(CloneNotSupportedException e) {
                                           o_ = null;
                                           e.printStackTrace();
                                          }
      return o_;
          
   }

 
   public void setBonCode(java.lang.String val) 
   {
      bonCode = val;
   }

 
   public void setBonType(int x) {
                                    bonType = x;
                                 }

 
   public void setBonValue(decimal.Decimal val)
   {
      bonValue = val;
   }

 
   public void  setCurrencyId(int x) {
                                        currencyId = x;
                                     }

 
   /**
    * No single id column exists, so getId returns -1 and setId below ignores its argument.
    */
   @Override
   public int getId() 
   {
      return -1;
   }

 
   public void  setPaymentFormId(int x) {
                                           paymentFormId = x;
                                        }

 
   public void setServiceName(java.lang.String val) 
   {
      serviceName = val;
   }

 
   public void setTransactionId(java.lang.String val)
   {
      transactionId = val;
   }

 
   @Override
   public void  setId(int x) {
                             }

 
   /**
    * SET touches only payload columns; the five key columns in WHERE select the row, so key values
    * must match the stored ones for the update to hit.
    */
   @Override
   public java.lang.String buildUpdateSql() {
                                               return  "UPDATE ReceiptPaymentBon SET"
                                                       + " BonCode = :BonCode, ServiceName = :ServiceName,"
                                                       + " TransactionId = :TransactionId,"
                                                       + " BonType = :BonType,"
                                                       + " BonValue = :BonValue,"
                                                       + " TransactionTime = :TransactionTime"
                                                       + " WHERE PaymentFormId =:PaymentFormId"
                                                       + " AND CurrencyId =:CurrencyId"
                                                       + " AND PosId = :PosId"
                                                       + " AND ReceiptId = :ReceiptId"
                                                       + " AND OrderNumber =:OrderNumber "
                                                       ;
                                            }

 
   public void setTransactionTime(datetime.CalendarDate val)
   {
      transactionTime = val;
   }

 
   /**
    * PosId and ReceiptId are read from the receipt each time this runs, so they reflect its state
    * when the statement is built, not when the bon was created.
    */
   @Override
   public java.util.ArrayList<app.db.param.NamedValue>toParams() 
   {
      java.util.ArrayList<app.db.param.NamedValue> v = new java.util.ArrayList<app.db.param.NamedValue>();
      v.add(app.db.param.ValueFactory.createIntValue("PaymentFormId",    paymentFormId));
      v.add(app.db.param.ValueFactory.createIntValue("CurrencyId",       currencyId));
      v.add(app.db.param.ValueFactory.createIntValue("PosId",            receipt.getNumber()));
      v.add(app.db.param.ValueFactory.createIntValue("ReceiptId",        receipt.getDecimals()));
      v.add(app.db.param.ValueFactory.createIntValue("OrderNumber",      orderNumber));
      v.add(app.db.param.ValueFactory.createString("BonCode",             bonCode));
      v.add(app.db.param.ValueFactory.createString("ServiceName",         serviceName));
      v.add(app.db.param.ValueFactory.createString("TransactionId",       transactionId));
      v.add(app.db.param.ValueFactory.createIntValue("BonType",           bonType));
      v.add(app.db.param.ValueFactory.createNumber("BonValue",            bonValue));
      v.add(app.db.param.ValueFactory.createTimestamp("TransactionTime",  transactionTime));
      return v;
   }

 
   /**
    * extIds does not change the statement.
    */
   @Override
   public java.lang.String buildInsertSql(boolean extIds) 
   {
      return  "INSERT INTO ReceiptPaymentBon"
              + " (PaymentFormId, CurrencyId, PosId, ReceiptId, OrderNumber, BonCode, ServiceName,"
              + " TransactionId, BonType, BonValue, TransactionTime)"
              + "VALUES"
              + " (:PaymentFormId, :CurrencyId, :PosId, :ReceiptId, :OrderNumber, :BonCode, :ServiceName,"
              + " :TransactionId, :BonType, :BonValue, :TransactionTime) "
              ;
   }

 
   /**
    * Part of the update key: two bons with the same form and currency on one receipt need
    * different order numbers to be updated separately.
    */
   public void setOrderNumber(int x) 
   {
      orderNumber = x;
   }

   

}
