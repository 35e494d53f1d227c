/*
 * Makes Gson leave out every field named sortOrder, pageSize or pageOffset, in whichever class it
 * appears, when this strategy is installed. Classes themselves are never skipped.
 */
package pl.com.galnolix.pcksef.shared.adapter;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class QueryInvoiceCriteriaExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        if(f.getName().equals("sortOrder")){
            return true;
        }
        if(f.getName().equals("pageSize")){
            return true;
        }
        if(f.getName().equals("pageOffset")){
            return true;
        }
        return false;
    }


}
