package client;

import java.io.Serializable;
import java.util.EventListener;

/** Fires ClientEvents to the registered listeners.
  */
public class ClientNotifier implements Serializable {

  /** The registered listeners */
  private final org.apache.commons.net.util.ListenerList listeners = new org.apache.commons.net.util.ListenerList();

  /** The source of fired events */
  private final Object source;

  /** Creates a ClientNotifier which will use <code>source</code>
    * as the source of any events fired.
    */
  public ClientNotifier(Object source) {
    this.source = source;
  }


  /**
   * One event instance is shared by all listeners. Every registered listener must implement
   * ClientListener, or the cast throws.
   */
  public void fireText(String command, String message) {
    final ClientEvent event = new ClientEvent(
        source
      , command
      , message);

    // A listener that throws stops delivery to the listeners after it.
    for (final EventListener listener : listeners) {
      ((ClientListener) listener).onText(event);
    }
  }


  public void fireCode( final int reply
                             , final String message
                             )
  {
    final ClientEvent event = new ClientEvent(
        source
      , reply
      , message);

    for (final EventListener i : listeners) {
      ((ClientListener) i).onCode(event);
    }
  }


  public int listenerCount() {
    return listeners.getListenerCount();
  }

}
