package app.catalog;

public class CodeElementList extends BaseList <CodeDefinitionElement>
{
   public CodeElementList()
   {
   }

 
   /**
    * Builds one element per cursor row, each belonging to val. A bad Type code throws and stops
    * the load.
    */
   public CodeElementList(app.db.result.Cursor2 cursor, CandidateGrouping val) throws java.lang.Exception
   {
      super();
      while(cursor.next()) 
      {
       
         add3(new CodeDefinitionElement(cursor.current(), val));
      }
   }

}
