/*
 * Ties a VAT rate and a transition type (gastro or catering) to a product id and name, built
 * directly or read from a row whose rate id is resolved through a VatRateList. Insert parameters
 * carry only the type code, rate id and product id. Ordering uses the VAT rate amount, which
 * GastroTransitionList relies on when sorting. A product id of 0 marks a transition with no
 * product, shown under a generic resource label.
 */
package app.catalog;

import java.util.NoSuchElementException;

public class GastroTransition implements Comparable <GastroTransition>
{
   private TransitionType type;
   private VatRate vatRate;
   private int productId;
   private java.lang.String name;

 
   public static java.util.HashMap<java.lang.String, app.db.result.Struct.FieldType>  columnTypes()
   {
       java.util.HashMap <java.lang.String, app.db.result.Struct.FieldType> o_ = new java.util.HashMap <java.lang.String, app.db.result.Struct.FieldType>(); 
       o_.put("VatRateId", app.db.result.Struct.FieldType.INTEGER);
       o_.put("ProductId", app.db.result.Struct.FieldType.INTEGER);
       o_.put("Type",      app.db.result.Struct.FieldType.INTEGER);
       o_.put("Name",      app.db.result.Struct.FieldType.STRING);
       return o_;
   }
   
 
   public GastroTransition(TransitionType type, VatRate vatRate, int productId, java.lang.String name)
   {
      this.type = type;
      this.vatRate = vatRate;
      this.productId = productId;
      this.name = name;
   }

 
   /**
    * An unknown VatRateId throws NoSuchElementException before any other field is set;
    * GastroTransitionList catches it and skips the row.
    */
   public GastroTransition(app.db.result.Struct s, VatRateList vatRateList)
   {
      vatRate = vatRateList.getByVatRateId(s.getInteger("VatRateId"));

      if(vatRate == null)
      {
          throw new NoSuchElementException();
      }

      productId = s.getInteger("ProductId");
      // Unknown type codes become gtCathering rather than failing.
      type = TransitionType.fromCode(s.getInteger("Type"));
      name =s.getString("Name");
   }

   
   public VatRate getVatRate()
   {
      return vatRate;
   }

 
   public void setProductAndName(int productId, java.lang.String name_)
   {
      this.productId = productId;
      name = name_;
   }

 
   /**
    * Name is not stored; the three placeholders match the values getParameters builds.
    */
   public java.lang.String insertSql() 
   {
       return "INSERT INTO GastroTransition (Type, VatRateId, ProductId) VALUES (:Type, :VatRateId, :ProductId)";
   }

 
   public java.util.ArrayList<app.db.param.NamedValue> getParameters() 
   {
      java.util.ArrayList<app.db.param.NamedValue> v = new java.util.ArrayList<app.db.param.NamedValue>();
      v.add(app.db.param.ValueFactory.createIntValue("Type",       type.getCode()));
      v.add(app.db.param.ValueFactory.createIntegerValue("VatRateId",  vatRate.getVatRateId()));
      v.add(app.db.param.ValueFactory.createIntValue("ProductId",  productId));
      return v;
   }

 
   /**
    * Only the rate amounts are compared, so two transitions of different types or products with
    * equal amounts compare as 0.
    */
   @Override
   public int compareTo(GastroTransition o) 
   {
      return vatRate.getAmount().compareTo2(o.vatRate.getAmount());
   }

 
   public int getProductId()
   {
      return productId;
   }

 
   /**
    * Product 0 shows the resource label, so the stored name is ignored for placeholders.
    */
   public java.lang.String getDisplayName() 
   {
      // a transition without a product shows a generic label
      if(productId == 0)
      {
          return app.ui.AppContext.getContext().getResources().getString(app.resources.ResourceIds2.noProductLabel);
      }
      else {
              return name;
           }
   }

 
   public TransitionType getType() 
   {
      return type;
   }

        
        public enum TransitionType
        {
              gtGastro(0)
            , gtCathering(1)
            ;

            TransitionType(int code)
            {
                this.code = code;
            }

            /**
             * Falls back to gtCathering for any code other than 0 or 1, e.g. 7 gives gtCathering.
             */
            public static TransitionType fromCode(int code)
            {
                for(TransitionType v: TransitionType.values())
                {
                    if(code == v.code) return v;
                }

                return gtCathering;
            }

            public int getCode() {
                return code;
            }

            private final int code;
        }
    
}
