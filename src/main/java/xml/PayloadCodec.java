package xml;

/**
 * Makes the XML handlers that parse and write the app's XML payloads.
 */
public interface PayloadCodec {

    /** A new handler for each parse or write, so no state is shared. */
    LicenseXmlHandler createHandler();

    default LicenseXmlHandler createWriter() {
        return createHandler();
    }

    default LicenseXmlHandler getXmlHandler() {
        return createHandler();
    }
}
