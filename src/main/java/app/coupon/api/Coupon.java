/*
 * Contract for a coupon: usability and expiry checks, code, id and an import status taken from a
 * four-value enum.
 */
package app.coupon.api;

public interface Coupon {

  public static enum ImportStatus {
    Completed,
    InCompleted_WriteExternalId,
    InCompleted_NoWriteExternalId,
    NotImported;
  }

  public boolean isUsable();
  
  public String getCode();

  public boolean isExpired();

  public Integer getId();

  public ImportStatus getStatus();  

}
