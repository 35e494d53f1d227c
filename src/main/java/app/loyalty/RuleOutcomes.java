/*
 * Defines the kinds of value a rule can give and the outcomes of applying one; implementers report
 * their outcome through getStatus.
 */
package app.loyalty;

public interface RuleOutcomes
{		
	
	public static enum ValueKind  {
		UNKOWN,
		OFFLINE_VALUE,
		OFFLINE_RATE,
		ONLINE_DISCOUNT,
		ONLINE_POINTS,

	}
	public static  enum Outcome  {
		UNKOWN,
		WRONG_CODE,
		RULE_NOT_FIND,
		TRANSACTIONVALUE_IS_TOO_LOW,
		TRANSACTIONVALUE_IS_TOO_HIGH,
		NO_ITEMS_TO_DISCOUNT,
		OK,
		OK_NOT_FULL_USED,
	}
	
	
	public Outcome getStatus();
	
	
	
}
