/*
 * Represents one row of the ReceiptItemRule table: a rule applied to a receipt item, identified by
 * RuleId, PosId, ReceiptItemId, ReceiptId, Type and ReceiptPointsOrdinal together. It carries the
 * payload columns Str1, Number1 to Number4, Int1 and Int2. Setters fill the fields, and toParams
 * produces the thirteen named values used by both buildInsertSql and buildUpdateSql. Int1 and Int2
 * are boxed, so they can hold null.
 */
package app.catalog;

public class ReceiptItemRule implements Cloneable, SqlRecord 
{
   private decimal.Decimal number3;
   private decimal.Decimal number1;
   /**
    * Key fields default to 0 and str1 to null; the Decimal and Integer payload fields start null
    * until set.
    */
   private int receiptId = 0 ;
   private int receiptPointsOrdinal = 0 ;
   private int posId = 0 ;
   private int receiptItemId = 0 ;
   private decimal.Decimal number4;
   private int ruleId = 0 ;
   private decimal.Decimal number2;
   private java.lang.String str1 = null ;
   private int type = 0 ;
   private java.lang.Integer int2;
   private java.lang.Integer int1;

 
   /**
    * oracleDecimal only switches ReceiptItemId to BIGDECIMAL; every other column type is fixed.
    */
   public static java.util.HashMap <java.lang.String, app.db.result.Struct.FieldType> columnTypes(boolean oracleDecimal) 
   {
      java.util.HashMap <java.lang.String, app.db.result.Struct.FieldType> o_ = new java.util.HashMap <java.lang.String, app.db.result.Struct.FieldType>();
      o_.put("RuleId",                 app.db.result.Struct.FieldType.INTEGER);
      o_.put("PosId",                  app.db.result.Struct.FieldType.INTEGER);
      o_.put("ReceiptItemId",          oracleDecimal ? app.db.result.Struct.FieldType.BIGDECIMAL : app.db.result.Struct.FieldType.INTEGER);
      o_.put("ReceiptId",              app.db.result.Struct.FieldType.INTEGER);
      o_.put("Type",                   app.db.result.Struct.FieldType.INTEGER);
      o_.put("ReceiptPointsOrdinal",   app.db.result.Struct.FieldType.INTEGER);
      o_.put("Str1",                   app.db.result.Struct.FieldType.STRING);
      o_.put("Number1",                app.db.result.Struct.FieldType.BIGDECIMAL);
      o_.put("Number2",                app.db.result.Struct.FieldType.BIGDECIMAL);
      o_.put("Number3",                app.db.result.Struct.FieldType.BIGDECIMAL);
      o_.put("Number4",                app.db.result.Struct.FieldType.BIGDECIMAL);
      o_.put("Int1",                   app.db.result.Struct.FieldType.INTEGER);
      o_.put("Int2",                   app.db.result.Struct.FieldType.INTEGER);
      return o_;
   }

 
   /**
    * Shallow copy: Decimal, Integer and String references are shared with the original. Since the
    * class implements Cloneable, super.clone does not throw here.
    */
   @Override
   public ReceiptItemRule clone() 
   {
      ReceiptItemRule o_; 
          
      try {
           o_ = (ReceiptItemRule)super.clone();
          }
      catch(CloneNotSupportedException e) {
                                           o_ = null;
                                           e.printStackTrace();
                                          }
      return o_;
          
   }

 
   /**
    * Boxed so that null can be stored and passed through createIntegerValue.
    */
   public void  setInt1(java.lang.Integer val)
   {
      int1 = val;
   }

 
   public void  setInt2(java.lang.Integer val)
   {
      int2 = val;
   }

 
   public void setNumber1(decimal.Decimal val)
   {
      number1 = val;
   }

 
   public void setNumber2(decimal.Decimal val)
   {
      number2 = val;
   }

 
   public void setNumber3(decimal.Decimal val)
   {
      number3 = val;
   }

 
   public void setNumber4(decimal.Decimal val)
   {
      number4 = val;
   }

 
   public void  setPosId(int x) {
                                   posId = x;
                                }

 
   /**
    * The row has no single id column, so setId has no effect and getId returns -1; rows are
    * addressed by the composite key in buildUpdateSql.
    */
   @Override
   public void  setId(int x) {
                             }

 
   @Override
   public int getId() 
   {
      return -1;
   }

 
   /**
    * Only payload columns are changed; all six key columns sit in the WHERE clause. Changing any
    * key setter before an update therefore targets a different row, or none.
    */
   @Override
   public java.lang.String buildUpdateSql() 
   {
      return  "UPDATE ReceiptItemRule SET"
              + " Str1 = :Str1,"
              + " Number1 = :Number1,"
              + " Number2 = :Number2,"
              + " Number3 = :Number3,"
              + " Number4 = :Number4,"
              + " Int1 = :Int1,"
              + " Int2 = :Int2"
              + " WHERE RuleId =:RuleId"
              + " AND PosId =:PosId"
              + " AND ReceiptItemId = :ReceiptItemId"
              + " AND ReceiptId = :ReceiptId"
              + " AND Type = :Type"
              + " AND ReceiptPointsOrdinal =:ReceiptPointsOrdinal "
              ;
   }

 
   public void  setReceiptId(int x) {
                                       receiptId = x;
                                    }

 
   /**
    * All thirteen values are built for both statements, including the key values the UPDATE uses
    * only in its WHERE clause. receiptItemId is always sent as an int, whatever columnTypes
    * reports.
    */
   @Override
   public java.util.ArrayList<app.db.param.NamedValue> toParams() 
   {
      java.util.ArrayList<app.db.param.NamedValue> v = new java.util.ArrayList<app.db.param.NamedValue>();
      v.add(app.db.param.ValueFactory.createIntValue("RuleId",                ruleId));
      v.add(app.db.param.ValueFactory.createIntValue("PosId",                 posId));
      v.add(app.db.param.ValueFactory.createIntValue("ReceiptItemId",         receiptItemId));
      v.add(app.db.param.ValueFactory.createIntValue("ReceiptId",             receiptId));
      v.add(app.db.param.ValueFactory.createIntValue("Type",                  type));
      v.add(app.db.param.ValueFactory.createIntValue("ReceiptPointsOrdinal",  receiptPointsOrdinal));
      v.add(app.db.param.ValueFactory.createString("Str1",                    str1));
      v.add(app.db.param.ValueFactory.createNumber("Number1",                 number1));
      v.add(app.db.param.ValueFactory.createNumber("Number2",                 number2));
      v.add(app.db.param.ValueFactory.createNumber("Number3",                 number3));
      v.add(app.db.param.ValueFactory.createNumber("Number4",                 number4));
      v.add(app.db.param.ValueFactory.createIntegerValue("Int1",                  int1));
      v.add(app.db.param.ValueFactory.createIntegerValue("Int2",                  int2));
      return v;
   }

 
   public void  setReceiptItemId(int x) {
                                           receiptItemId = x;
                                        }

 
   public void  setReceiptPointsOrdinal(int x) {
                                                   receiptPointsOrdinal = x;
                                               }

 
   /**
    * extIds does not change the statement.
    */
   @Override
   public java.lang.String buildInsertSql(boolean extIds) 
   {
      return  "INSERT INTO ReceiptItemRule"
              + " (RuleId, PosId, ReceiptItemId, ReceiptId, Type, ReceiptPointsOrdinal, Str1"
              + ", Number1, Number2, Number3, Number4, Int1, Int2)"
              + " VALUES"
              + " (:RuleId, :PosId, :ReceiptItemId, :ReceiptId, :Type, :ReceiptPointsOrdinal, :Str1,"
              + " :Number1, :Number2, :Number3, :Number4, :Int1, :Int2 )"
              ;
   }

 
   public void  setRuleId(int x) {
                                    ruleId = x;
                                 }

 
   public void  setStr1(java.lang.String val) 
   {
      str1 = val;
   }

 
   /**
    * type is part of the update key here, not a payload column.
    */
   public void  setType(int x) {
                                  type = x;
                               }

   
}
