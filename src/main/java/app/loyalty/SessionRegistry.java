/*
 * Keeps loyalty device sessions in insertion order, keyed by each session's status string.
 * getSession returns the first session whose getResponse succeeds, connect returns the first
 * session flagged with a name, and disconnect stores a session under its status, replacing any
 * session with the same key.
 */
package app.loyalty;

import app.loyalty2.LoyaltyService;
import loyalty2.PcLoyaltyHandler;
import java.util.Collection;
import java.util.LinkedHashMap;

public class SessionRegistry implements DeviceRegistry {
  private LinkedHashMap<String, DeviceSession> services = new LinkedHashMap<>();
  
  @Override
  public DeviceSession[] getTerminals() {
    Collection<DeviceSession> list = this.services.values();
    // Returns an array of the sessions in insertion order.
    return list.<DeviceSession>toArray(new DeviceSession[list.size()]);
  }
  
  @Override
  public LoyaltySession getSession() throws RuleException {
    for (DeviceSession service : this.services.values()) {
      try {
        return service.getResponse();
      } catch (RuleException ruleException) {}
    } 
    // Reached when the map is empty or every session threw RuleException.
    throw new RuleException("Żaden z serwisów lojalnościowych nie obsługuje domyślnej sesji klienta");
  }
  
  @Override
  public DeviceSession connect(String serviceName, boolean onlyLocal) {
    for (DeviceSession service : this.services.values()) {
      // When onlyLocal is true, services whose receipt info is enabled are skipped.
      if ((!onlyLocal || !service.getReceiptInfo().isEnabled()) && 
        service.hasFlag(serviceName))
        return service; 
    } 
    return null;
  }
  
  @Override
  public void disconnect(DeviceSession service) {
    // Storing under the status means a later session with an equal status replaces the earlier
    // one.
    this.services.put(service.getStatus(), service);
  }
  
  @Override
  public void dispose() {
    for (DeviceSession service : this.services.values())
      service.dispose(); 
  }
  
  @Override
  public PcLoyaltyHandler getConfig() {
    // Looks up the PcLoyalty key first, then falls back to the main channel of the LoyaltyService
    // entry; null when neither exists.
    DeviceSession session = findSession("PcLoyalty");
    if (session != null)
      return (PcLoyaltyHandler)session; 
    session = findSession(LoyaltyService.NAME);
    if (session != null)
      return ((LoyaltyService)session).getMainChannel(); 
    return null;
  }
  
  public DeviceSession findSession(String serviceName) {
    return this.services.get(serviceName);
  }
}
