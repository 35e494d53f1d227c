/*
 * Holds an attribute's asId, name and meaning, read from a JSON node by fromResponse and written
 * by toPacket into a MapStruct under the same three keys, so a record serializes under the keys it
 * was read from.
 */
package app.loyalty.model;

import app.db.result.MapStruct;
import app.db.result.Struct;
import json.JsonNode;

public class AttributeRecord {
    private Integer asId;
    private String name;
    private Integer meaning;

    private AttributeRecord(Integer asId, String name, Integer meaning){
        this.asId = asId;
        this.name = name;
        this.meaning = meaning;
    }

    static AttributeRecord fromResponse(JsonNode jsonNode, Integer value){
        Integer asId = ResponseFields.readInteger(jsonNode, "asId");
        String name = ResponseFields.readString(jsonNode, "nazwa");
        Integer meaning = ResponseFields.readInteger(jsonNode, "znaczenie");
        return new AttributeRecord(asId, name, meaning);
    }

    /**
     * Each call builds a new MapStruct, so returned packets are never shared between callers.
     */
    Struct toPacket(){
        MapStruct packet = new MapStruct();
        packet.putInteger("znaczenie", meaning);
        packet.putString("nazwa", name);
        packet.putInteger("asId", asId);
        return packet;
    }
}
