/*
 * Customer card whose discount, validity, expiry and displayed code come from a CardDataSource
 * opened through CustomerService for the current card code. When no source could be opened, it
 * falls back to fields stored locally. The code and record constructors and setCardCode each open
 * that source and keep null on any exception, so every getter that delegates checks for null
 * first. The record constructor copies stored columns, while the other two generate a fresh
 * identifier.
 */
package app.customer;

import app.db.DatabaseException;
import app.db.result.Identifier;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.loyalty.NumberNormalizer;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

public class CustomerCardImpl
  implements CustomerCard
{
  private Identifier customerCardId = null;

  
  /**
   * Source opened for cardCode and then given withFlag(true). It is null when opening failed or
   * when the service-only constructor built the card; isRecognized and isValid then return false.
   */
  private CardDataSource discountLevel = null;

  
  private boolean deleted = false;

  
  private String cardCode = "";

  
  private boolean locked = false;

  
  private CalendarDate validFrom = null;


  private CalendarDate expiryDate = null;

  
  private CalendarDate invalidatedDate = null;
  
  private final int codeLength = 4;

  
  private int cardType = 0;

  
  private Identifier accountId = null;
  private Identifier secondaryAccountId = null;
  
  private int accountType = 0;
  private String displayCode = "";

  
  /**
   * Passed to the source together with the code when the discount is computed; it stays "1" until
   * setDiscountMode changes it.
   */
  private String discountMode = "1";
  
  private CustomerService service;


  CustomerCardImpl(String cardCode, CustomerService service) {
    this.service = service;
    this.customerCardId = RecordUtils.newIdentifier();
    this.deleted = false;
    this.cardCode = cardCode;
    try {
      this.discountLevel = this.service.openCard(cardCode).withFlag(true);
    } catch (Exception exc) {
      this.discountLevel = null;
    } 
  }






  
  /**
   * CustomerCardId, CardCode, Lock and IsDeleted are read without a presence check; the other
   * fields are read only when present and, for dates and accountId, non-null. A UdrException stops
   * copying at the failing field and prints its trace. Every later field, including the data
   * source, keeps its default, but the object is still built.
   */
  CustomerCardImpl(Struct data, CustomerService service) {
    try {
      this.service = service;
      this.customerCardId = data.getIdentifier("CustomerCardId").copy();
      this.cardCode = new String(data.getString("CardCode"));
      this.locked = new Boolean(data.getBoolean("Lock").booleanValue());
      if (data.hasField("Date") && data.getDate("Date") != null) {
        this.expiryDate = DateUtils.fromDate(data.getDate("Date"));
      }
      if (data.hasField("invalidated") && data.getDate("invalidated") != null) {
        this.invalidatedDate = DateUtils.fromDate(data.getDate("invalidated"));
      }
      if (data.hasField("accountId") && data.getIdentifier("accountId") != null) {
        this.accountId = data.getIdentifier("accountId");
      }
      if (data.hasField("AccountType")) {
        this.accountType = data.getInteger("AccountType");
      }
      this.deleted = data.getBoolean("IsDeleted");

      try {
        this.discountLevel = this.service.openCard(this.cardCode).withFlag(true);
      } catch (Exception exc) {
        this.discountLevel = null;
      } 

      if (data.hasField("CardType")) {
        this.cardType = data.getInteger("CardType").intValue();
      }
      if (data.hasField("ValidFrom") && data.getDate("ValidFrom") != null) {
        this.validFrom = DateUtils.fromDate(data.getDate("ValidFrom"));
      }
    } catch (UdrException exc) {
      
      exc.printStackTrace();
    } 
  }


  /**
   * Builds an empty card with no code and no data source, expiring on month 12, day 31 of the year
   * four after the current one; if that date cannot be built, the current date is used instead.
   */
  CustomerCardImpl(CustomerService service) {
    this.service = service;
    this.customerCardId = RecordUtils.newIdentifier();
    this.deleted = false;
    this.cardCode = "";
    
    try {
      this.expiryDate = DateUtils.ofDate(DateUtils.now().getYear() + 4, 12, 31);
    } catch (DateException exc) {
      this.expiryDate = DateUtils.now();
    } 
  }

  @Override
  public int getDiscountValue() {
    // Returns -1 when there is no source or the source reports itself unavailable; otherwise the
    // source computes the value from the code and discountMode.
    if (this.discountLevel != null && this.discountLevel.isAvailable()) {
      return this.discountLevel.getDiscount(this.cardCode, this.discountMode);
    }
    return -1;
  }

  @Override
  public String getCardCode() {
    return new String(this.cardCode);
  }


  
  public void setAccountType(int accountType) {
    this.accountType = accountType;
  }


  @Override
  public Identifier getAccountId() {
    return this.accountId;
  }

  @Override
  public Identifier getSecondaryAccountId() {
    return this.secondaryAccountId;
  }


  @Override
  public int getCardType() {
    return this.cardType;
  }



  @Override
  public boolean isValid() {
    if (this.discountLevel == null) {
      return false;
    }
    return this.discountLevel.isAvailable();
  }


  @Override
  public void setInvalidatedDate(CalendarDate date) {
    this.invalidatedDate = date;
  }

  @Override
  public String getDisplayCode() {
    // Only a cached source decodes the stored code; otherwise the raw code is returned. Both paths
    // hand back a new String.
    if (this.discountLevel != null && this.discountLevel.isCached()) {
      return new String(this.discountLevel.decodeCode(this.cardCode));
    }
    return new String(this.cardCode);
  }



  @Override
  public boolean isRecognized() {
    return (this.discountLevel != null);
  }


  @Override
  public void setDiscountMode(String discountMode) {
    this.discountMode = discountMode;
  }


  @Override
  public void setAccountId(Identifier accountId) {
    this.accountId = accountId;
  }


  @Override
  public CalendarDate getInvalidatedDate() {
    return this.invalidatedDate;
  }


  @Override
  public boolean isInvalidated() {
    // True only when an invalidation date is set and compares as equal to or before
    // DateUtils.now(); a future date leaves the card not invalidated.
    return (this.invalidatedDate != null && this.invalidatedDate.compareTo(DateUtils.now()) <= 0);
  }


  @Override
  public void setCardCode(String code) {
    // The code is stored before the source is reopened, so a failed open still keeps the new code
    // but drops any previous source.
    this.cardCode = code;
    try {
      this.discountLevel = this.service.openCard(code).withFlag(true);
    } catch (Exception exc) {
      this.discountLevel = null;
    } 
  }


  @Override
  public void setCardType(int cardType) {
    this.cardType = cardType;
  }


  @Override
  public void setLocked(boolean locked) {
    this.locked = locked;
  }


  @Override
  public CalendarDate getExpiryDate() {
    // An enabled source supplies the expiry for the current code; otherwise the stored expiryDate,
    // which may be null, is returned.
    if (this.discountLevel != null && this.discountLevel.isEnabled()) {
      return this.discountLevel.getExpiry(this.cardCode);
    }
    return this.expiryDate;
  }


  @Override
  public boolean isActive() {
    // Without a source, a card counts as active when it has a stored expiry date; the service-only
    // constructor sets one on both of its paths.
    if (this.discountLevel == null) {
      return this.expiryDate != null;
    }
    return this.discountLevel.isEnabled();
  }


  @Override
  public void setSecondaryAccountId(Identifier secondaryAccountId) {
    this.secondaryAccountId = secondaryAccountId;
  }


  @Override
  public boolean isLocked() {
    return this.locked;
  }


  @Override
  public String getEncodedCode() {
    // Normalizes the display code, so the result depends on whether the source decodes it.
    return NumberNormalizer.normalizeNumber(getDisplayCode());
  }
}
