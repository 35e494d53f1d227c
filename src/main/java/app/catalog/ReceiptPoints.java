/*
 * Represents one row of the ReceiptPoints table: points recorded under a rule for a receipt, keyed
 * by ReceiptId, PosId, RuleId and Ordinal. Type, Str1, Int_1, Int_2, Points and Number_1 to
 * Number_3 form the payload. Setters fill the fields, and toParams produces the twelve named
 * values used by both buildInsertSql and buildUpdateSql. Setter names drop the underscore (setInt1
 * writes int_1, sent as Int_1).
 */
package app.catalog;

public class ReceiptPoints implements Cloneable, SqlRecord 
{
   /**
    * Decimal and Integer fields have no initial value and start null; int fields start at 0 and
    * str1 at null.
    */
   private decimal.Decimal number_3;
   private int type = 0 ;
   private int ordinal = 0 ;
   private java.lang.String str1 = null ;
   private int receiptId = 0 ;
   private int ruleId = 0 ;
   private decimal.Decimal number_2;
   private int posId = 0 ;
   private decimal.Decimal points;
   private java.lang.Integer int_2;
   private java.lang.Integer int_1;
   private decimal.Decimal number_1;

 
   /**
    * Keys equal the twelve parameter names toParams emits; a new map is built on each call.
    */
   public static java.util.HashMap <java.lang.String, app.db.result.Struct.FieldType> columnTypes() 
   {
      java.util.HashMap <java.lang.String, app.db.result.Struct.FieldType> o_ = new java.util.HashMap <java.lang.String, app.db.result.Struct.FieldType>();
      o_.put("ReceiptId",   app.db.result.Struct.FieldType.INTEGER);
      o_.put("PosId",       app.db.result.Struct.FieldType.INTEGER);
      o_.put("RuleId",      app.db.result.Struct.FieldType.INTEGER);
      o_.put("Ordinal",     app.db.result.Struct.FieldType.INTEGER);
      o_.put("Type",        app.db.result.Struct.FieldType.INTEGER);
      o_.put("Str1",        app.db.result.Struct.FieldType.STRING);
      o_.put("Int_1",       app.db.result.Struct.FieldType.INTEGER);
      o_.put("Int_2",       app.db.result.Struct.FieldType.INTEGER);
      o_.put("Points",      app.db.result.Struct.FieldType.BIGDECIMAL);
      o_.put("Number_1",    app.db.result.Struct.FieldType.BIGDECIMAL);
      o_.put("Number_2",    app.db.result.Struct.FieldType.BIGDECIMAL);
      o_.put("Number_3",    app.db.result.Struct.FieldType.BIGDECIMAL);
      return o_;
   }

 
   /**
    * Shallow copy: Decimal, Integer and String references are shared with the original. Since the
    * class implements Cloneable, super.clone does not throw here.
    */
   @Override
   public ReceiptPoints clone() 
   {
      ReceiptPoints o_; 
          
      try {
           o_ = (ReceiptPoints)super.clone();
          }
      catch(CloneNotSupportedException e) {
                                           o_ = null;
                                           e.printStackTrace();
                                          }
      return o_;
          
   }

 
   public int getReceiptId()
   {
      return receiptId;
   }

 
   public int getRuleId()
   {
      return ruleId;
   }

 
   /**
    * Stored in int_1 and bound as Int_1; null is allowed because the field is boxed.
    */
   public void  setInt1(java.lang.Integer val)
   {
      int_1 = val;
   }

 
   public void  setInt2(java.lang.Integer val)
   {
      int_2 = val;
   }

 
   /**
    * No single id column exists, so getId returns -1 and setId ignores its argument; rows are
    * found by the four-column key.
    */
   @Override
   public int getId() 
   {
      return -1;
   }

 
   public void setNumber1(decimal.Decimal val)
   {
      number_1 = val;
   }

 
   public void setNumber2(decimal.Decimal val)
   {
      number_2 = val;
   }

 
   public void setNumber3(decimal.Decimal val)
   {
      number_3 = val;
   }

 
   @Override
   public void  setId(int x) {
                             }

 
   /**
    * Unlike ReceiptItemRule, Type is updated here rather than used as a key; only ReceiptId,
    * PosId, RuleId and Ordinal select the row.
    */
   @Override
   public java.lang.String buildUpdateSql() 
   {
      return  "UPDATE ReceiptPoints SET"
              + " Type = :Type,"
              + " Str1 = :Str1,"
              + " Int_1 = :Int_1,"
              + " Int_2 = :Int_2,"
              + " Points = :Points,"
              + " Number_1 = :Number_1,"
              + " Number_2 = :Number_2,"
              + " Number_3 = :Number_3"
              + " WHERE ReceiptId =:ReceiptId"
              + " AND PosId =:PosId"
              + " AND RuleId = :RuleId"
              + " AND Ordinal = :Ordinal "
              ;
   }

 
   /**
    * Part of the key, so several points rows for the same rule on one receipt are told apart by
    * ordinal, e.g. 0 and 1.
    */
   public void  setOrdinal(int x) 
   {
      ordinal = x;
   }

 
   /**
    * All twelve values are built for both statements; any Decimal or Integer field never set is
    * passed on as null.
    */
   @Override
   public java.util.ArrayList<app.db.param.NamedValue> toParams()
   {
      java.util.ArrayList<app.db.param.NamedValue> v = new java.util.ArrayList<app.db.param.NamedValue>();
      v.add(app.db.param.ValueFactory.createIntValue("ReceiptId",   receiptId));
      v.add(app.db.param.ValueFactory.createIntValue("PosId",       posId));
      v.add(app.db.param.ValueFactory.createIntValue("RuleId",      ruleId));
      v.add(app.db.param.ValueFactory.createIntValue("Ordinal",     ordinal));
      v.add(app.db.param.ValueFactory.createIntValue("Type",        type));
      v.add(app.db.param.ValueFactory.createString("Str1",          str1));
      v.add(app.db.param.ValueFactory.createIntegerValue("Int_1",       int_1));
      v.add(app.db.param.ValueFactory.createIntegerValue("Int_2",       int_2));
      v.add(app.db.param.ValueFactory.createNumber("Points",        points));
      v.add(app.db.param.ValueFactory.createNumber("Number_1",      number_1));
      v.add(app.db.param.ValueFactory.createNumber("Number_2",      number_2));
      v.add(app.db.param.ValueFactory.createNumber("Number_3",      number_3));
      return v;
   }

 
   /**
    * Written to the Points column, which columnTypes types as BIGDECIMAL.
    */
   public void setPoints(decimal.Decimal val)
   {
      points = val;
   }

 
   public void setPosId(int x) {
                                  posId = x;
                               }

 
   /**
    * extIds does not change the statement.
    */
   @Override
   public java.lang.String buildInsertSql(boolean extIds) 
   {
      return  "INSERT INTO ReceiptPoints "
              + "(ReceiptId, PosId, RuleId, Ordinal, Type, Str1, Int_1, Int_2, Points, Number_1, Number_2, Number_3)"
              + "VALUES"
              + " (:ReceiptId, :PosId, :RuleId, :Ordinal, :Type, :Str1, :Int_1, :Int_2, :Points, :Number_1, :Number_2, :Number_3 )"
              ;
   }

 
   public void  setReceiptId(int x) {
                                       receiptId = x;
                                    }

 
   /**
    * Part of the update key, together with receiptId, posId and ordinal.
    */
   public void  setRuleId(int val) 
   {
      ruleId = val;
   }

 
   public void setStr1(java.lang.String val) 
   {
      str1 = val;
   }

 
   public void  setType(int x) {
                                  type = x;
                               }

   
}
