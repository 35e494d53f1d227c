/*
 * Builds a list of code definitions either from a cursor or from the DefinicjaKodu table nested in
 * a struct, then searches it. findNamedValue asks each definition, in list order, to decode a
 * barcode and returns the first non-null BarcodeValue, which pairs a decimal value with a name.
 */
package app.catalog;

public class CodeDefinitionList extends EntityList<CodeDefinition>
{
   public CodeDefinitionList(app.db.result.Cursor2 cursor) throws app.db.result.UdrException
   {
      super();
      while(cursor.next()) 
      {
         
         add(new CodeDefinition(cursor.current()));
      }
   }

 
   public CodeDefinitionList(app.db.result.Struct s) throws java.lang.Exception
   {
      super();
      // Without this field the list stays empty rather than failing.
      if(s.hasField("DefinicjaKodu") )
	  { 
		app.db.result.Table t = s.getTable("DefinicjaKodu");
		for(int i=0;i<t.getCount();i++)
		{ 
		  app.db.result.Struct s1 = (app.db.result.Struct)  t.getRow(i);
		  CodeDefinition hd = new CodeDefinition();
		  hd.loadFields(s1);
		  add(hd);
		}
      }     
   }

   public BarcodeValue findNamedValue(java.lang.String barcode_){
		for(CodeDefinition d: this.getItems()){
			BarcodeValue nv = d.decodeBarcode(barcode_);
			if(null != nv){
				return nv;
			}
		}
		return null;
	}
   
   /**
    * Compares against getExternalId with externalId_.equals, so a null argument throws; the first
    * match in list order wins and null means none.
    */
   public CodeDefinition findByName(java.lang.String externalId_){
		for(CodeDefinition d: this.getItems()){
			if(externalId_.equals(d.getExternalId())){
				return d;
			}
		}
		return null;
	}
   
   public static class BarcodeValue{
		
		private decimal.Decimal value;
		private java.lang.String name;
		
		BarcodeValue(decimal.Decimal val_, java.lang.String name_){
			this.value = val_;
			this.name = name_;
		}

		public decimal.Decimal getValue() {
			return value;
		}

		public java.lang.String getName() {
			return name;
		}
	}
}
