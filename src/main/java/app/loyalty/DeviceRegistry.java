/*
 * Declares a registry that lists device terminals, opens and closes device sessions, and exposes
 * the shared loyalty configuration.
 */
package app.loyalty;

import loyalty2.PcLoyaltyHandler;

public interface DeviceRegistry {
    public DeviceSession[] getTerminals();

    public LoyaltySession getSession() throws RuleException;

    public DeviceSession connect(String name, boolean create);

    public void disconnect(DeviceSession session);

    public void dispose();

    public PcLoyaltyHandler getConfig();
}
