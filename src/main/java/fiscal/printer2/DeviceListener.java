/*
 * A callback contract that receives each device message together with a MessageCallback for
 * sending a reply string.
 */
package fiscal.printer2;

public interface DeviceListener {
    interface MessageCallback {
        public void reply(String message);
    }

    public void onMessage(final String message, final MessageCallback callback);
}
