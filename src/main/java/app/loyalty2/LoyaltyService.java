package app.loyalty2;

import app.loyalty.DeviceSession;
import loyalty2.PcLoyaltyHandler;

/**
 * A loyalty service registered in the SessionRegistry under NAME that groups the PC-Loyalty
 * channels; its main channel is the PC-Loyalty provider that the payment and points dialogs use.
 */
public interface LoyaltyService extends DeviceSession {
  String NAME = "LoyaltyService";

  PcLoyaltyHandler getMainChannel();
}
