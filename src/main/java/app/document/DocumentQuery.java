/*
 * Builds the request struct for a document query. The constructor stores the filters, and toStruct
 * always writes the flags, the last document id and the cash id. It adds the time, type, warehouse
 * and web-order filters only when they hold a value.
 */
package app.document;

import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;

import datetime.CalendarDate;

public class DocumentQuery {

    private final boolean            onlyOneDoc;
    private final Integer            lastDocId;
    private final boolean            onlyActive;
    private final CalendarDate       fromTime;
    private final int[]              docTypes;
    private final boolean            fullDocs;
    private final int                cashId;
    private final int                magId;
    private final int                wwwOrderId;
    private final String             wwwOrderIdText;
    private final int[]              docIds;

    /**
     * docIds is always set to null here, so this constructor cannot request specific document ids.
     */
    public DocumentQuery(boolean onlyOneDoc,
                         int lastDocId,
                         CalendarDate fromTime,
                         boolean onlyActive,
                         int[] docTypes,
                         boolean fullDocs,
                         int cashId,
                         int magId,
                         int wwwOrderId,
                         String wwwOrderIdText
    ) {
        this.onlyOneDoc     = onlyOneDoc;
        // The int is boxed into the Integer field, so lastDocId is never null when built through
        // this constructor.
        this.lastDocId      = lastDocId;
        this.onlyActive     = onlyActive;
        this.fromTime       = fromTime;
        this.docTypes       = docTypes;
        this.fullDocs       = fullDocs;
        this.cashId         = cashId;
        this.magId          = magId;
        this.wwwOrderId     = wwwOrderId;
        this.wwwOrderIdText = wwwOrderIdText;
        this.docIds         = null;
    }

    public Struct toStruct() {
        MapStruct request = new MapStruct();
        ArrayTable docTypesTabel;

        request.putBoolean("TylkoJedenDok", onlyOneDoc);
        request.putInteger("OstDokId"     , lastDocId);
        request.putBoolean("TylkoAktywne" , onlyActive);
        request.putBoolean("PelneDokumenty" , fullDocs);
        request.putInteger("KasaId" , cashId);

        // The time is sent as a string from formatCompact, not as a date value, and is left out
        // when fromTime is null.
        if (fromTime != null) { request.putString("OdCzasu", fromTime.formatCompact()); }

        // A null array leaves out TypyDok entirely, while an empty array sends an empty TypyDok
        // table.
        if (docTypes != null) {
            docTypesTabel = new ArrayTable( Struct.FieldType.INTEGER);

            for (int i = 0; i < docTypes.length; i++) {
                docTypesTabel.add(docTypes[i]);
            }
            request.putTable("TypyDok", docTypesTabel);
        }

        // -1 means no warehouse filter, and MagId is then left out. Any other value, including 0,
        // is sent.
        if (magId != -1) {
            request.putInteger("MagId", magId);
        }

        // -1 means this filter is off and the key is left out. Any other value is sent.
        if (wwwOrderId != -1) {
            request.putInteger("CzyPosiadaIdZamowieniaWww", wwwOrderId);
        }

        if (wwwOrderIdText != null) {
            request.putString("IdZamowieniaWww", wwwOrderIdText);
        }

        // DokIds is sent only for a non-null, non-empty array, and the ids keep their array order.
        if (docIds != null && docIds.length > 0) {
            docTypesTabel = new ArrayTable( Struct.FieldType.INTEGER);

            for (int i = 0; i < docIds.length; i++) {
                docTypesTabel.add(docIds[i]);
            }
            request.putTable("DokIds", docTypesTabel);
        }

        return request;
    }

}
