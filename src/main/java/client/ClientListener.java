package client;

import java.util.EventListener;

/**
 * Each fired event reaches only the method that matches its kind.
 */
public interface ClientListener
  extends EventListener
{

  /** Invoked for an event carrying a text. */
  void onText(ClientEvent text);


  /** Invoked for an event carrying a numeric code. */
  void onCode( ClientEvent code);
}
