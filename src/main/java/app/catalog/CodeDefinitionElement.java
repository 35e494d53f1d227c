/*
 * Holds one element of a code definition (its kind, length, position and fixed text) together with
 * the owning definition. It is filled from a database row struct and written back as named
 * parameters for an insert. Rows are read either by the package constructor, which expects the
 * column names listed in columnTypes, or by load, which reads kolejnosc, rodzaj, dlugosc and
 * tekst. ElementType converts between the stored integer and the enum. toParams reads the owning
 * definition's id, so a definition must be attached first.
 */
package app.catalog;

/**
 * One element of a code definition, stored in the CodeDefinitionElement table under its owning
 * CodeDefinition.
 */
public class CodeDefinitionElement implements Cloneable, SqlRecord 
{
   private ElementType type;
   private int codeLength;
   private int ordinal;
   private CodeDefinition codeDef;
   private java.lang.String textValue;

 
   /**
    * Keys are exactly the five parameter names toParams emits, so the map can type a row of the
    * same table; a new map is built on each call.
    */
   public static java.util.HashMap<java.lang.String, app.db.result.Struct.FieldType>  columnTypes()
   {
      java.util.HashMap <java.lang.String, app.db.result.Struct.FieldType> o_ = new java.util.HashMap <java.lang.String, app.db.result.Struct.FieldType>(); 
      o_.put("CodeDefId",   app.db.result.Struct.FieldType.INTEGER);
      o_.put("Ordinal",     app.db.result.Struct.FieldType.INTEGER);
      o_.put("Type",        app.db.result.Struct.FieldType.INTEGER);
      o_.put("CodeLength",  app.db.result.Struct.FieldType.INTEGER);
      o_.put("TextValue",   app.db.result.Struct.FieldType.STRING);
      return o_;
   }
   
 
   /**
    * No owning definition is set here, so setCodeDef must be called before toParams, or that call
    * throws NullPointerException.
    */
   CodeDefinitionElement()
   {
      // podstawowe wartosci pol skladowych
      codeDef = null;
      ordinal = 0;
      type = ElementType.ProductCode;
      codeLength = 0;
      textValue = "";
   }

 
   /**
    * The owner comes from the caller, so CodeDefId is not read from the row; a Type code outside 0
    * to 4 makes fromCode throw and construction fails.
    */
   CodeDefinitionElement(app.db.result.Struct s, CodeDefinition codeDef_) throws java.lang.Exception
   {
      codeDef = codeDef_;
      this.ordinal = s.getInteger("Ordinal");
      this.type = ElementType.fromCode(s.getInteger("Type"));
      this.codeLength = s.getInteger("CodeLength");
      this.textValue = s.getString("TextValue");
   }

  
    /**
     * Overwrites every field of this instance in place, the owner included.
     */
    public void load(app.db.result.Struct s, CodeDefinition codeDef_) throws java.lang.Exception
    {
      codeDef = codeDef_;
      this.ordinal = s.getInteger("kolejnosc");
      this.type = ElementType.fromCode(s.getInteger("rodzaj"));
      this.codeLength = s.getInteger("dlugosc");
      this.textValue = s.getString("tekst");
    }

 
   public int getCodeLength()
   {
      return codeLength;
   }

 
   public java.lang.String getTextValue()
   {
      return textValue;
   }

 
   public ElementType getType()
   {
      return type;
   }
  
   
   public void setCodeDef(CodeDefinition val)
   {
      codeDef = val;
   }

 
   @Override
   public void  setId(int x) 
   {
     
   }

 
   @Override
   public int getId() 
   {
      return 0;
   }

 
   @Override
   public java.lang.String buildUpdateSql() 
   {
      return null;
   }

 
   /**
    * Names match the placeholders in buildInsertSql; Type is written as its numeric code, e.g.
    * PriceGr as 3.
    */
   @Override
   public java.util.ArrayList<app.db.param.NamedValue> toParams()
   {
      java.util.ArrayList<app.db.param.NamedValue> v = new java.util.ArrayList<app.db.param.NamedValue>();
      v.add(app.db.param.ValueFactory.createIntValue("CodeDefId",   this.codeDef.getCodeDefId()));
      v.add(app.db.param.ValueFactory.createIntValue("Ordinal",     this.ordinal));
      v.add(app.db.param.ValueFactory.createIntValue("Type",        this.type.getCode()));
      v.add(app.db.param.ValueFactory.createIntValue("CodeLength",  this.codeLength));
      v.add(app.db.param.ValueFactory.createString("TextValue",     textValue));
      return v;
   }

 
   @Override
   public java.lang.String buildInsertSql(boolean extid) 
   {
       return "INSERT INTO CodeDefinitionElement (CodeDefId, Ordinal, Type, CodeLength, TextValue)VALUES (:CodeDefId, :Ordinal, :Type, :CodeLength, :TextValue)";
   }

   /**
    * Each constant's code is its declaration position (ProductCode 0 through PriceZl 4), so
    * reordering or inserting constants changes what stored codes mean.
    */
   public enum ElementType {
           ProductCode
           , CharsIgnored
           , CharsConstant
           , PriceGr
           , PriceZl
      ;

       private ElementType()
       {
           this.code = this.ordinal();
       }
       
       /**
        * Linear scan over all constants: code 4 returns PriceZl, while 5 or -1 throws an Exception
        * carrying the code.
        */
       static ElementType fromCode(int code) throws Exception
       {
           for(ElementType v: ElementType.values())
           {
               if(v.code == code) return v;
           }

           throw new Exception(String.format("ECodeDefinitionElementType(%s)", code));
       }

       public int getCode() {
           return code;
       }

       private int code;
   }
}
