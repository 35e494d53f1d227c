/*
 * Collects code definition elements read row by row from a cursor, each attached to the given
 * owning definition.
 */
package app.catalog;

public class CodeElementList extends EntityList <CodeDefinitionElement>
{
   public CodeElementList()
   {
   }

 
   public CodeElementList(app.db.result.Cursor2 cursor, CodeDefinition val) throws java.lang.Exception
   {
      super();
      while(cursor.next()) 
      {
       
         add(new CodeDefinitionElement(cursor.current(), val));
      }
   }

}
