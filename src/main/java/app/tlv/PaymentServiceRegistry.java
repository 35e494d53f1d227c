/*
 * Keeps the list of payment devices, answers lookups by name and hands out descriptors.
 * closeDevice is the call that adds a device: it enforces the single-device rule and unique names,
 * then re-sorts the list, so positions seen earlier don't survive a later add. openDevice finds a
 * device by name, and refreshDevices calls dispose on every device while keeping it listed.
 */
package app.tlv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class PaymentServiceRegistry implements DeviceManager {
  private boolean allowMultiple;
  private ArrayList<PaymentDevice> services = null;
  
  /**
   * Used for opening. Returns 0 for any name when single mode holds a device or when exactly one
   * device exists, so a non-matching name still opens that device. Otherwise it does a
   * case-insensitive name match or returns -1, which an empty list always gives.
   */
  private int indexOfServiceStrict(String sname) {
    if (!allowMultiple && services.size() > 0) {
      return 0;       //only one driver is available
    }
    
    if (services.size() == 1) {
      return 0;   //only one driver is available
    }
    
    for (int i=0;i<services.size();i++) {
      PaymentDevice s = services.get(i);
      if (s.getName().equalsIgnoreCase(sname)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Like indexOfServiceStrict but without the one-device shortcut, so in multiple mode a new
   * device is rejected only when its name matches an existing one, ignoring case.
   */
  private int indexOfService(String sname) {
    if (!allowMultiple && services.size() > 0) {
      return 0;       //only one driver is available
    }
    
    for (int i=0;i<services.size();i++) {
      PaymentDevice s = services.get(i);
      if (s.getName().equalsIgnoreCase(sname)) {
        return i;
      }
    }
    return -1;
  }
  
  private class ServiceInfo2 implements DeviceDescriptor {
    private String description = "";
    private String name = "";
    private boolean flagC = false;
    private boolean flagD = false;
    private boolean flagE = false;
    private boolean flagF = false;
    private boolean flagG = false;
    
    public ServiceInfo2(
        String name, String description,
        boolean flagC, boolean flagD, boolean flagE,
        boolean flagF, boolean flagG) {
      this.name = new String(name);
      this.description = new String(description);
      this.flagC = flagC;
      this.flagD = flagD;
      this.flagE = flagE;
      this.flagF = flagF;
      this.flagG = flagG;
    }

    @Override
    public String getDescription() {
      return description;
    }

    @Override
    public String getName() {
      return name;
    }
  }
  
  public PaymentServiceRegistry(boolean terminalRequired) {
    allowMultiple = terminalRequired;
    services = new ArrayList<>();
  }

  @Override
  public DeviceDescriptor[] getDevices() {
    // Builds fresh descriptors on each call, passing the device's getStatus text as the
    // descriptor's description.
    DeviceDescriptor[] res = new DeviceDescriptor[services.size()];
    for (int i=0;i<services.size();i++) {
      PaymentDevice s = services.get(i);
      res[i] = new ServiceInfo2(s.getName(), s.getStatus(), s.isInitialized(),
          s.isBusy(), s.isInError(), s.isEnabled(), s.isOpen());
    }
    return res;
  }

  @Override
  public void refreshDevices() {
    for (int i=0;i<services.size();i++) {
      PaymentDevice s = services.get(i);
      s.dispose();
    }
  }

  @Override
  public PaymentDevice openDevice(String name) throws CardPaymentException {
    int i = indexOfServiceStrict(name);
    if (i == -1) {
      throw new CardPaymentException("Serwis płatniczy nie został znaleziony: " + name);
    }
    
    return services.get(i);
  }

  @Override
  public void closeDevice(PaymentDevice paydevice) throws CardPaymentException {
    // In single mode a second add always fails, whatever its name.
    if (!allowMultiple && services.size() > 0) {
      throw new CardPaymentException("Dopuszczalny jest tylko jeden serwis płatniczy");
    }
    
    int i = indexOfService(paydevice.getName());
    if (i != -1) {
      throw new CardPaymentException("Serwis płatniczy o podanej nazwie już istnieje: " + paydevice.getName());
    }
    
    services.add(paydevice);
    // the "spoof" service always comes first, the rest by description
    Collections.sort(services,
        new Comparator<PaymentDevice>() {
          @Override
          public int compare(PaymentDevice t, PaymentDevice t1) {
            String name1 = t.getName();
            String name2 = t1.getName();
            String descr1 = t.getStatus();
            String descr2 = t1.getStatus();
            // Example: devices A with status "b", spoof, and C with status "a" end up ordered
            // spoof, C, A.
            if (name1.equalsIgnoreCase("spoof")) {
              return -1;
            }
            if (name2.equalsIgnoreCase("spoof")) {
              return 1;
            }
            return descr1.compareToIgnoreCase(descr2);
          }
        }
    );
  }
  
}
