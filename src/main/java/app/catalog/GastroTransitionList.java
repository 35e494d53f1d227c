/*
 * Loads stored transitions from a cursor and then fills gaps, so that each VAT rate has at least
 * one transition of each type. Rates with no stored transition of a type get a placeholder with
 * product 0 and an empty name. Rows whose VAT rate is unknown are logged and skipped.
 * getGastroTransitions and getCateringTransitions build a cached, sorted view of real (non-zero
 * product) entries on first call. Entries added later are not reflected in these cached views.
 */
package app.catalog;

import app.db.result.Cursor2;
import app.db.result.UdrException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class GastroTransitionList extends EntityList<GastroTransition>
{
   private List<GastroTransition> gastroList = null;
   private List<GastroTransition> cateringList = null;

   public GastroTransitionList(Cursor2 cursor, VatRateList vatRateList) throws UdrException
   {
       ArrayList<VatRate> gastroVatRates = new ArrayList<>();
       ArrayList<VatRate> cateringVatRates = new ArrayList<>();

       // Both working lists start with every rate; rates are removed as stored transitions of that
       // type are seen, leaving the ones that need placeholders.
       for(VatRate v: vatRateList.items)
       {
           gastroVatRates.add(v);
           cateringVatRates.add(v);
       }

       while (cursor.next()) 
      {
            try
            {
                GastroTransition gastroTransition = new GastroTransition(cursor.current(), vatRateList);
                add(gastroTransition);

                switch (gastroTransition.getType()) {
                    // Removes one element equal to the row's rate, so a second stored row with the
                    // same type and rate removes nothing more.
                    case gtGastro: gastroVatRates.remove(gastroTransition.getVatRate()); break;
                    case gtCathering: cateringVatRates.remove(gastroTransition.getVatRate()); break;
                }
            }
            catch(NoSuchElementException e)
            {
                // A skipped row leaves its rate in both working lists, so that rate receives
                // placeholders below.
                app.ui.AppContext.getLogger().log(java.util.logging.Level.WARNING, "Nie ma stawki VAT zdefiniowanej w tablicy GastroTransition");
            }
      }

       // VAT rates without a stored transition get an empty one (product 0) of each type
       for(VatRate v: gastroVatRates)
       {
           add(new GastroTransition(GastroTransition.TransitionType.gtGastro, v, 0, ""));
       }

       for(VatRate v: cateringVatRates)
       {
           add(new GastroTransition(GastroTransition.TransitionType.gtCathering, v, 0, ""));
       }
   }
        
   public List<GastroTransition> getCateringTransitions()
   {
        // Built once on first call from the sorted getByType result; product-0 placeholders are
        // excluded.
        if(cateringList == null)
        {
           cateringList = new ArrayList<>();
           List<GastroTransition> gastroTransitionList = getByType(GastroTransition.TransitionType.gtCathering);
           for(GastroTransition g: gastroTransitionList)
           {
               if(g.getProductId() != 0)
               {
                   cateringList.add(g);
               }
           }
        }
       return cateringList;
   }
   
   public List<GastroTransition> getGastroTransitions()
   {
        // Same caching and filtering as the catering view, for gtGastro.
        if(gastroList == null)
        {
           gastroList = new ArrayList<>();
           List<GastroTransition> gastroTransitionList = getByType(GastroTransition.TransitionType.gtGastro);
           for(GastroTransition g: gastroTransitionList)
           {
               if(g.getProductId() != 0)
               {
                   gastroList.add(g);
               }
           }
        }
       return gastroList;
   }

   public GastroTransition findByTypeAndVatRate(GastroTransition.TransitionType type, VatRate vatRate)
   {
       for(GastroTransition g: getItems())
       {
           // Rates are matched with VatRate.compareTo == 0; the first hit in list order is
           // returned, null if none.
           if(g.getType() == type && g.getVatRate().compareTo(vatRate) == 0)
           {
               return g;
           }
       }
       return null;
   }
   
   public List<GastroTransition> getForProduct(int id)
   {
       return getByProductId(id);
   }

   /**
    * Exact product id match in list order; asking for id 0 returns the placeholders.
    */
   public List<GastroTransition> getByProductId(int id)
   {
       ArrayList<GastroTransition> o_=new ArrayList<GastroTransition>();
       for(int i = 0; i < size(); ++i)
       {
           GastroTransition gastroTransition = this.get(i);
           if(gastroTransition.getProductId() == id)
           {
               o_.add(gastroTransition);
           }
       }
       return o_;
   }
   
   public List<GastroTransition> getByType(GastroTransition.TransitionType type)
   {
      List<GastroTransition> o_ = new ArrayList<GastroTransition>();
      
      for(GastroTransition g: getItems())
      {
          if(g.getType() == type)
          {
              o_.add(g);
          }
      }

       // Reverse of GastroTransition.compareTo, i.e. ordered by VAT rate amount in the opposite
       // direction to compareTo2.
       Collections.sort(o_, Collections.reverseOrder());

      return o_;
   }
}
