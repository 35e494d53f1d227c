/*
 * Parses the XML text of a DaneSzukaj result and keeps the REGON, entity type and silo id of its
 * dane entry, which GusLookup uses to pick the report.
 */
package regon;

import io.printer.connection.AppLogger;
import app.client.lookup.ClientLookupException;
import fiscal.text.StringUtils;
import json.JsonNode;
import xml.PayloadCodec;

import java.util.NoSuchElementException;

class SearchResult extends SoapResponse {

    public final String regon;
    public final String type;
    public final int silosId;

    SearchResult(final String xmlStr, final PayloadCodec f, final AppLogger printerSettings) throws ClientLookupException {
        super(xmlStr, f, printerSettings);
            // find dane
            final JsonNode[] m = root.getChildren();
            JsonNode danez = null;
            // If several dane elements exist, the last one wins.
            for (final JsonNode sde : m) {
                if (sde.getName().equals("dane")) {
                    danez = sde;
                }
            }

            // No match, or a "dane" without Regon (the register's not-found answer), counts as
            // "not found" (NoSuchElementException), so searchByNip returns null.
            if (danez == null) throw new NoSuchElementException();

            regon = danez.getChild("Regon").getValue();
            type = danez.getChild("Typ").getValue();
            // An unparsable SilosID gives -1, which matches no report in GusLookup.
            silosId = StringUtils.parseIntOr(danez.getChild("SilosID").getValue(), -1);
    }
}
