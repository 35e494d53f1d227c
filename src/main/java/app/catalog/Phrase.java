/*
 * Holds a reusable text phrase of a given type and price level, read from and written to the
 * Phrase table. The Struct constructor accepts partial rows, substituting defaults and clamping
 * the price level. toParams() binds the names used by buildUpdateSql() and buildInsertSql(); both
 * statements let the database set LastUpdate, and Creation on insert, with GETDATE().
 * toExportStruct() produces a smaller outgoing structure. PhraseType links each numeric type code
 * to title and hint resource ids.
 */
package app.catalog;

import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.resources.ResourceIds2;
import java.util.ArrayList;
import java.util.HashMap;

public class Phrase implements Cloneable, SqlRecord {
    /**
     * IsActive is declared BOOLEAN, matching getBoolean in the constructor, even though toParams
     * writes it as 1/0.
     */
    public static HashMap<String, Struct.FieldType> fieldTypes() {
        HashMap<String, Struct.FieldType> result = new HashMap<>();
        
        result.put("PhraseId", Struct.FieldType.INTEGER);
        result.put("IsActive", Struct.FieldType.BOOLEAN);
        result.put("Type", Struct.FieldType.INTEGER);
        result.put("Text", Struct.FieldType.STRING);
        result.put("PriceLevel", Struct.FieldType.INTEGER);
        result.put("ExternalId", Struct.FieldType.STRING);
        return result;
    }

    public enum PhraseType {
        pCommon(0, ResourceIds2.phraseCommonTitle, ResourceIds2.phraseCommonHint),
        pGastroComment(1, ResourceIds2.phraseGastroCommentTitle, ResourceIds2.phraseGastroCommentHint),
        pTrains(2, ResourceIds2.phraseTrainsTitle, ResourceIds2.phraseTrainsHint),
        pWZPhrase(3, ResourceIds2.phraseWzTitle, ResourceIds2.phraseWzHint)

        ;

        private final int code;
        private final int titleResId;
        private final int hintResId;

        PhraseType(int code, int titleResId, int hintResId) {
            this.code = code;
            this.titleResId = titleResId;
            this.hintResId = hintResId;
        }

        /**
         * Unknown codes map to pCommon; for example, fromCode(9) returns pCommon.
         */
        public static PhraseType fromCode(int code) {
            for (PhraseType t : values()) {
                if (t.code == code) return t;
            }

            return PhraseType.pCommon;
        }

        public int getTitleResId() {
            return titleResId;
        }

        public int getHintResId() {
            return hintResId;
        }

        public int getCode() {
            return code;
        }
    }

    private int phraseId;
    private boolean active;
    private PhraseType type;
    private String text;
    private int priceLevel;
    private String externalId;

    /**
     * New phrases start active at price level 1, the lowest value that the setter and the row
     * reader accept.
     */
    public Phrase() {
        phraseId = 0;
        active = true;
        type = PhraseType.pCommon;
        text = "";
        priceLevel = 1;
        externalId = "";
    }
    public Phrase(Struct s) {
        // A missing PhraseId gives -1, unlike the 0 set by the no-arg constructor.
        this.phraseId= s.hasField("PhraseId")? s.getInteger("PhraseId"): -1;

        if(s.hasField("IsActive"))
            this.active = s.getBoolean("IsActive");
        else
            this.active = true;
        Integer code;
        // The type falls back to pCommon both when the column is absent and when it holds null;
        // the assignment inside the condition avoids reading the value twice.
        this.type= s.hasField("Type") && (code = s.getInteger("Type")) != null ? PhraseType.fromCode(code) : PhraseType.pCommon;
        // Without a Text column, text keeps the field default null, not the empty string the
        // no-arg constructor uses.
        if(s.hasField("Text"))
            this.text = s.getString("Text");
        // Without a PriceLevel column, priceLevel stays at the int default 0. With one, values
        // outside 1..4 are reset to 1, so 5 or 0 becomes 1 while 3 is kept.
        if(s.hasField("PriceLevel")){
            this.priceLevel = s.getInteger("PriceLevel");
            if((this.priceLevel < 1) || (this.priceLevel > 4)) this.priceLevel = 1;
        }
        this.externalId = s.hasField("ExternalId") ? s.getString( "ExternalId" ): "";
    }

    /**
     * Shallow copy via Object.clone; if the exception were thrown, the stack trace is printed and
     * null is returned.
     */
    @Override public Phrase clone() {
        Phrase clo = null;
        try {
             clo = (Phrase) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clo;
    }

    public String getExternalId() {
        return externalId;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public String getText() {
        return text;
    }

    public PhraseType getType() {
        return type;
    }

    @Override

    public int getId() {
        return phraseId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @Override

    public void setId(int id) {
        phraseId = id;
    }

    /**
     * Every column except PhraseId and Creation is rewritten. PhraseId is the WHERE key, so setId
     * must hold the intended row's id.
     */
    @Override
    public String buildUpdateSql() {
        final String updateTemplate="UPDATE Phrase SET IsActive = :IsActive, Type = :Type, Text = :Text, PriceLevel = :PriceLevel, ExternalId = :ExternalId, LastUpdate = GETDATE() WHERE PhraseId = :PhraseId";
        return updateTemplate;
    }

    /**
     * Out-of-range values are ignored without notice: setPriceLevel(7) leaves the previous level
     * in place.
     */
    public void setPriceLevel(int priceLevel) {
        if((priceLevel >= 1) && (priceLevel <= 4))
                this.priceLevel = priceLevel;
    }

    /**
     * The flag goes out as 1/0 and the type as its code; type must be non-null because getCode is
     * called on it.
     */
    @Override
    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> r=new ArrayList<>();
        r.add(ValueFactory.createIntValue("PhraseId", phraseId));
        r.add(ValueFactory.createIntValue("IsActive", active? 1: 0));
        r.add(ValueFactory.createIntValue("Type", type.getCode()));
        r.add(ValueFactory.createString("Text", text));
        r.add(ValueFactory.createIntValue("PriceLevel", priceLevel));
        r.add(ValueFactory.createString("ExternalId", externalId));
        return r;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(PhraseType type) {
        this.type = type;
    }
    /**
     * With idInsert true, the caller-supplied PhraseId is inserted as well, and the column list
     * starts "PhraseId, IsActive, ..."; with false, the id is left out of both lists.
     */
    @Override
    public String buildInsertSql(boolean idInsert) {

            return "INSERT INTO Phrase (" + (idInsert ? "PhraseId, " : "") +
                    "IsActive, Type, Text, PriceLevel, ExternalId, Creation, LastUpdate) VALUES (" + (idInsert ? ":PhraseId, " : "") +
                    ":IsActive, :Type, :Text, :PriceLevel, :ExternalId, GETDATE(), GETDATE())";
    }

    /**
     * Exports the id, the active flag as 1/0, the price level, the text and the type code;
     * ExternalId is not included.
     */
    public Struct toExportStruct(PosDatabase database) {
        MapStruct Packet = new MapStruct();
        Packet.putInteger("PhraseId", phraseId);
        Packet.putInteger("IsActive", active? 1: 0);
        Packet.putInteger("PriceLevel", priceLevel);
        Packet.putString("Text", text);
        Packet.putInteger("Type", type.getCode());

        return Packet;
    }
}
