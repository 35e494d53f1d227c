/*
 * Event object that carries either a numeric code or a text, together with an additional message,
 * from a source to client listeners. The constructor used fixes the kind: hasText is true only for
 * the text form, whose code is 0, while the code form leaves text null.
 */
package client;

import java.util.EventObject;

/** Immutable
  */
public class ClientEvent
  extends EventObject
{
  private final int code;
  private final String message;
  private final boolean hasText;
  private final String text;


  public ClientEvent( Object source
                            , int code
                            , String additionalInformation
                            )
  {
    super( source );
    this.code = code;
    this.message  = additionalInformation;
    hasText = false;
    text = null;
  }


  public ClientEvent( Object source
                            , String text
                            , String additionalInformation
                            )
  {
    super( source );
    this.code = 0;
    this.message  = additionalInformation;
    hasText = true;
    this.text = text;
  }


  public int getCode()
  {
    return code;
  }


  public String getMessage()
  {
    return message;
  }


  public boolean hasText()
  {
    return hasText;
  }


  public String getText()
  {
    return text;
  }


}
