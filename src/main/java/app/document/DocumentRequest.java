/*
 * Packs a document that is to be sent to the server into one request struct. Callers fill the
 * public fields and lists and then call toStruct.
 */
package app.document;

import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;

import java.util.ArrayList;

public class DocumentRequest {

    /**
     * Each of these optional structs is added to the request only when it is non-null. A field
     * left null leaves its key out.
     */
    public Struct dok            = null;
    public Struct dokKontr       = null;
    public Struct complementStatusUpdate    = null;
    public Struct deliveryQuantityOverride  = null;
    public Struct additionalInfo            = null; // Dodatkowe informacje
    /**
     * Each list is copied in order into a STRUCT-typed table when toStruct runs.
     */
    public ArrayList<Struct>     positions = new ArrayList<>();
    public ArrayList<Struct>     documentTexts = new ArrayList<>();
    public ArrayList<Struct>     positionTexts = new ArrayList<>();

    public Struct toStruct() {

        MapStruct document = new MapStruct();

        if      (dokKontr   != null) { document.putStruct("DokKontr", dokKontr); }
        if      (dok        != null) { document.putStruct("Dok"     , dok); }
        if      (complementStatusUpdate != null) { document.putStruct("IsComplementStatusUpdate", complementStatusUpdate); }
        if      (deliveryQuantityOverride != null) { document.putStruct("CzyNadpisacIlosciRzeczywisteDostawy", deliveryQuantityOverride); }
        if      (additionalInfo != null) { document.putStruct("DodatkoweInfo", additionalInfo); }

        // The three tables are always built and always put in the request, even when their lists
        // are empty. So PozDok, TekstDok and TekstPoz are always present, possibly with no rows.
        ArrayTable positionTable = new ArrayTable( Struct.FieldType.STRUCT);
        ArrayTable documentTextsTable  = new ArrayTable( Struct.FieldType.STRUCT);
        ArrayTable positionTextsTable = new ArrayTable( Struct.FieldType.STRUCT);

        for (int i = 0; i < positions.size(); i++) {
            positionTable.add(positions.get(i));
        }

        for (int i = 0; i < documentTexts.size(); i++) {
            documentTextsTable.add(documentTexts.get(i));
        }

        for (int i = 0; i < positionTexts.size(); i++) {
            positionTextsTable.add(positionTexts.get(i));
        }

        // The tables hold the caller's Struct objects as given. Nothing here checks or changes
        // their content.
        document.putTable("PozDok", positionTable);
        document.putTable("TekstDok", documentTextsTable );
        document.putTable("TekstPoz", positionTextsTable );

        return document;
    }
}
