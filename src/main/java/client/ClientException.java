package client;

import java.io.IOException;

/**
 * Subclass of IOException, so existing IOException handlers also catch it.
 */
public class ClientException
  extends IOException
{

  /** Constructs a new ClientException */
  public ClientException(final String message)
  {
    super(message);
  }

}
