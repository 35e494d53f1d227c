/*
 * Each createHandler call returns a new XmlTreeHandler, so separate handlers share no parse state.
 */
package app.xml;

import xml.LicenseXmlHandler;
import xml.PayloadCodec;

public class XmlHandlerFactory implements PayloadCodec
{
    @Override
    public LicenseXmlHandler createHandler()
    {
        return new XmlTreeHandler();
    }
}
