package app.session2;

import java.util.ArrayList;
import java.util.List;

import app.db.result.Identifier;
import app.loyalty.PromoRules;
import decimal.Decimal;
import document.display.DocumentManager;

/**
 * The Interface SaleDocument.
 */
public interface SaleDocument {

	/**
	 * The Enum ReadStatus.
	 */
	public enum ReadStatus {
		
		/** The ok. */
		OK, 
 /** The notify read. */
 NOTIFY_READ
	}
	
	/**
	 * How a document moves loyalty points. It is None unless it is set explicitly.
	 */
	public enum PointsMovement {None, Emission, Consuption }

	/**
	 * Gets the document type.
	 *
	 * @return the document type
	 */
	public DocumentManager.ReceiptItem getDocumentType();

	/**
	 * Gets the total amount.
	 *
	 * @return the total amount
	 */
	public Decimal getTotalAmount();
	
	/**
	 * Gets the base amount.
	 *
	 * @return the base amount
	 */
	public Decimal getBaseAmount();

	/**
	 * Gets the customer.
	 *
	 * @return the customer
	 */
	public Identifier getCustomer();

	/**
	 * Gets the code.
	 *
	 * @return the code
	 */
	public String getCode();

	/**
	 * Gets the kind.
	 *
	 * @return the kind
	 */
	public PromoRules.PromoRuleType getKind();

	/**
	 * Gets the items.
	 *
	 * @return the items
	 */
	public List< ReceiptItem > getItems();

	/**
	 * Gets the note.
	 *
	 * @return the note
	 */
	public String getNote();

	/**
	 * Gets the rule.
	 *
	 * @return the rule
	 */
	public PointsMovement getRule();

	

	/**
	 * Gets the adjusted amount.
	 *
	 * @return the adjusted amount
	 */
	public Decimal getAdjustedAmount();

	/**
	 * Gets the read flag.
	 *
	 * @return the read flag
	 */
	public int getReadFlag();

	/**
	 * Gets the tag.
	 *
	 * @return the tag
	 */
	public String getTag();

	/**
	 * Replaces the child document list by reference; no copy is made.
	 */
	public void setChildren(ArrayList< SaleDocument > children);
	
	/**
	 * Gets the rates.
	 *
	 * @return the rates
	 */
	public List< Rate > getRates();
	
	/**
	 * This is the raw adjustment given at construction. It is separate from the adjusted amount,
	 * which is set later through setAdjustedAmount.
	 */
	public Decimal getAdjustment(); 
	/**
	 * Gets the priority.
	 *
	 * @return the priority
	 */
	public int getPriority();
	
	/**
	 * Overwrites the note, which starts as an empty string.
	 */
	public void setNote( String note );
	
	public void setAdjustedAmount( Decimal adjustedAmount);
	
	/**
	 * getReadFlag reports NOTIFY_READ as 1 and every other status as 0.
	 */
	public void setReadStatus( SaleDocument.ReadStatus readStatus );
}
