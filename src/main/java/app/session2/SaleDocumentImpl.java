package app.session2;

import java.util.ArrayList;
import java.util.List;

import app.db.result.Identifier;
import app.db.result.RecordUtils;
import app.loyalty.PromoRules;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;

/**
 * The Class SaleDocumentImpl.
 */
class SaleDocumentImpl implements SaleDocument {
	
	/** The document type. */
	private DocumentManager.ReceiptItem documentType = null;
	
	/** The priority. */
	private int priority = 0;
	
	/** The rates. */
	private List< Rate > rates = new ArrayList();
	
	/** The children. */
	private ArrayList< SaleDocument > children = null;
	
	/** The note. */
	private String note = "";
	
	/**
	 * Stays None until setPointsMovement is called.
	 */
	private PointsMovement pointsMovement = PointsMovement.None;
	
	/** The base amount. */
	private Decimal baseAmount = Amounts.ZERO;
	
	/** The total amount. */
	private Decimal totalAmount = null;
	
	/** The adjustment. */
	private Decimal adjustment = null;
	
	/** The adjusted amount. */
	private Decimal adjustedAmount = Amounts.ZERO;
	
	/** The kind. */
	private PromoRules.PromoRuleType kind = null;
	
	/**
	 * Held only by this class; no getter exposes it.
	 */
	private Identifier pendingCustomer = null;
	
	/** The read status. */
	private SaleDocument.ReadStatus readStatus = SaleDocument.ReadStatus.OK;
	
	/** The customer. */
	private Identifier customer = RecordUtils.newIdentifier();
	
	/** The code. */
	private String code;
	
	/** The tag. */
	private String tag;
	
	/** The sequence. */
	private int sequence;
	
	/** The items. */
	private List< ReceiptItem > items;

	/**
	 * The constructor.
	 *
	 * @param customer the customer
	 * @param code the code
	 * @param tag the tag
	 * @param kind the kind
	 * @param baseAmount the base amount
	 * @param totalAmount the total amount
	 * @param adjustment the adjustment
	 * @param rates the rates
	 * @param priority the priority
	 * @param sequence the sequence
	 * @param items the items
	 */
	SaleDocumentImpl( Identifier customer, String code, String tag,
                    PromoRules.PromoRuleType kind, Decimal baseAmount, Decimal totalAmount,
                    Decimal adjustment, List< Rate > rates, int priority, int sequence,
                    List< ReceiptItem > items ) {
		// The constructor leaves documentType null, the note empty, the adjusted amount zero and
		// the read status OK. The setters fill these in later.
		this.customer = customer;
		this.code = code;
		this.tag = tag;
		this.baseAmount = baseAmount;
		this.totalAmount = totalAmount;
		this.adjustment = adjustment;
		this.kind = kind;
		// The rates and items lists are stored by reference. Later changes made by the caller show
		// through the getters.
		this.rates = rates;
		this.priority = priority;
		this.sequence = sequence;
		this.items = items;
	}

    @Override
	public DocumentManager.ReceiptItem getDocumentType() {
		return documentType;
	}

    @Override
	public Decimal getTotalAmount() {
		return totalAmount;
	}
	
	@Override
	public Decimal getBaseAmount() {
		return baseAmount;
	}

    @Override
	public Identifier getCustomer() {
		return customer;
	}

    @Override
	public String getCode() {
		return code;
	}

    @Override
	public PromoRules.PromoRuleType getKind() {
		return kind;
	}

    @Override
	public List< ReceiptItem > getItems() {
		return items;
	}

    @Override
	public String getNote() {
		return note;
	}

    @Override
	public PointsMovement getRule() {
		return pointsMovement;
	}

   

    @Override
	public Decimal getAdjustedAmount() {
		return adjustedAmount;
	}

    @Override
	public int getReadFlag() {
		// NOTIFY_READ maps to 1 and every other status maps to 0. A status added to the enum later
		// would also read as 0.
		switch ( readStatus ) {
			case NOTIFY_READ:
				return 1;
		}

		return 0;
	}

    @Override
	public String getTag() {
		return tag;
	}

    @Override
	public void setChildren( ArrayList< SaleDocument > children ) {
		this.children = children;
	}

    @Override
	public List< Rate > getRates() {
		return rates;
	}
	
	public Decimal getAdjustment() {
		return adjustment;
	}

    @Override
	public int getPriority() {
		return priority;
	}

    @Override
	public void setNote( String note ) {
		this.note = note;
	}

    @Override
	public void setAdjustedAmount( Decimal adjustedAmount ) {
		this.adjustedAmount = adjustedAmount;
	}

    @Override
	public void setReadStatus( SaleDocument.ReadStatus readStatus ) {
		this.readStatus = readStatus;
	}

	/**
	 * Package callers may set this after construction. It does not change the customer.
	 */
	public void setPendingCustomer(Identifier pendingCustomer) {
		this.pendingCustomer = pendingCustomer;
	}

	void setDocumentType(DocumentManager.ReceiptItem documentType) {
		this.documentType = documentType;
	}



	void setPointsMovement( PointsMovement pointsMovement ) {
		this.pointsMovement = pointsMovement;
	}
}
