/*
 * Declares the lookups the loyalty code relies on: rules by card, code, type or all, discount
 * levels, customer accounts, transactions, item contexts and handles. It also declares reading and
 * storing decimal values by key. Only loadByCode and fetchRule declare checked exceptions, for
 * database and customer errors.
 */
package app.loyalty;

import app.catalog.DiscountLevel;
import app.customer.CustomerAccount;
import app.customer.CustomerCard;
import app.customer.CustomerException;
import app.db.DatabaseException;
import app.db.result.Identifier;
import data.BinaryData;
import decimal.Decimal;
import java.util.ArrayList;
import numeric.NumberFactory;

public interface RuleService
{	public static interface RuleHandle{
	
	}
	public void setLimits(boolean success, int line, int lineTo);
	
	public ArrayList<BinaryData> getTransactions(Integer settingsId,String tag);
	
	/**
	 * findValue and storeValue read and write decimal values under the same string key.
	 */
	public Decimal findValue(String key);
	
	public void storeValue(String key,Decimal value);
	
	public SplitContext[] findItems(String key,Integer keyType);

	public RuleHandle[] getHandles();
	
	/**
	 * Returns the sales-limit settings (a NumberFactory) of the given key and identifier.
	 */
	public NumberFactory buildSettings(String key,Identifier id);
	
	/**
	 * Returns the rules that apply to a customer card under the given match mode.
	 */
	public PromoRules[] findRules(CustomerCard customerCard, PromoRules.PromoMatchMode matchMode);
	
	public DiscountLevel loadByCode(int key) throws DatabaseException ;

	public PromoRules[] findRulesByCode(String key,Integer id);
	
	public PromoRules[] getAllRules();
	
	public CustomerAccount fetchRule( CustomerCard customerCardNumber) throws CustomerException, DatabaseException; 
	
	public SplitContext[] findItemsByCode(String key);
	
	public Rule[] listCoupons(boolean isDetail);
	
	public String getServerUrl(); 
	
	/**
	 * Returns the rules whose types appear in the given array.
	 */
	public PromoRules[] filterRules(PromoRules.PromoRuleType[] value);

}
