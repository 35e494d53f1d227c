/*
 * Loads every row of a cursor into an in-memory list of PaymentForm entries and offers linear
 * lookups over it. The constructor advances the cursor to its end. Each lookup returns the first
 * match in load order, or null when nothing matches.
 */
package app.catalog;

import app.db.PosDatabase;
import app.db.result.Cursor2;
import app.db.result.UdrException;

public class CustomerCardList extends EntityList<PaymentForm> {
    /**
     * Both flags are kept exactly as passed to the constructor; the lookups below do not consult
     * them.
     */
    public final boolean withActive;
    public final boolean withDefault;

    public CustomerCardList(Cursor2 cursor, boolean withActive, boolean withDefault) throws UdrException {

        this.withActive = withActive;
        this.withDefault = withDefault;
        while (cursor.next()){
            PaymentForm paymentForm = new PaymentForm( cursor.current() );
            add( paymentForm );
        }
    }

    /**
     * Matches on the entry's external id, not its numeric id. Code must be non-null because equals
     * is called on it; entries whose external id is null are simply skipped.
     */
    public PaymentForm findByCode(String code){
        for(PaymentForm entity: getItems())
            if(code.equals(entity.getExternalId()))
                return entity;
        return null;
    }

    public PaymentForm findById(int id){
        for(PaymentForm entity: getItems())
            if(entity.getId() == id)
                return entity;
        return null;
    }

    /**
     * Returns the first active entry of cash type in load order, so with two active cash entries
     * the one loaded earlier wins; null when none qualify.
     */
    public PaymentForm findDefaultCashPayment(){
        for(PaymentForm pf: getItems() )
            if((pf.getType() == PosDatabase.PaymentType.pt00_Cash) && pf.isActive()) {
                return pf;
            }
        return null;
    }

}
