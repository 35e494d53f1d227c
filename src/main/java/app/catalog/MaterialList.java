/*
 * Holds fraction records loaded from a cursor, keeping each one only if its active flag matches
 * the chosen filters, and offers linear lookups by code, external ids, id and position. A static
 * helper maps a free-text short name to a fraction by keyword. It asks the database for a fixed
 * code first and falls back to a name search. combineGeometries turns the records with an empty
 * external id into a single table.
 */
package app.catalog;

import app.db.PosDatabase;
import app.db.result.Cursor2;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import java.util.ArrayList;
import java.util.List;

public class MaterialList extends EntityList<FractionRecord> {
    /**
     * These are the filters chosen at construction: an active record is kept only when keepFlagged
     * is true, and an inactive one only when keepUnflagged is true.
     */
    public final boolean keepFlagged;
    public final boolean keepUnflagged;

    public MaterialList(Cursor2 records, boolean useFlag, boolean unflag) throws Exception {
        this.keepFlagged = useFlag;
        this.keepUnflagged = unflag;
        // Walks the cursor once to its end. For example, with useFlag true and unflag false only
        // active records are added, and passing both false yields an empty list.
        while (records.next()) {
            FractionRecord material = new FractionRecord(records.current(), false);
            if (material.isActive() ? keepFlagged : keepUnflagged)
                add(material);
        }
    }

    // When no active candidate is found, the last candidate checked is returned.
    public static FractionRecord findMaterial(PosDatabase pos, String vshort) throws Exception {
        try {
            FractionRecord material = null;
            // The lowercased name is tested against the keyword groups in this order, so the first
            // match wins: a name containing both metal and plas takes the metal branch. A record
            // found by the fixed code is returned as is, active or not, and the name search runs
            // only when that code is absent. A name that hits no keyword returns null.
            if (vshort.toLowerCase().contains("metal") || vshort.toLowerCase().contains("alu")) {
                material = pos.findFractionByCode("met");
                if (material == null) {
                    ArrayList<FractionRecord> perhapsMetals = pos.findFractionsByName("metal").items;
                    for (FractionRecord al : perhapsMetals) {
                        material = al;
                        if (al.isActive())
                            return al;
                    }
                }
            } else if (vshort.toLowerCase().contains("plas") || vshort.toLowerCase().contains("pet")) {
                material = pos.findFractionByCode("pet");
                if (material == null) {
                    ArrayList<FractionRecord> probPlas = pos.findFractionsByName("plas").items;
                    for (FractionRecord al : probPlas) {
                        material = al;
                        if (al.isActive())
                            return al;
                    }
                }
            } else if (vshort.toLowerCase().contains("szkl") || vshort.toLowerCase().contains("szkł")) {
                material = pos.findFractionByCode("szk");
                if (material == null) {
                    // Here the loop stops at the first active record and leaves it in material.
                    // The second name search, with the other spelling, runs only when the first
                    // search returned no records at all.
                    ArrayList<FractionRecord> probSzk = pos.findFractionsByName("szkl").items;
                    for (FractionRecord szk : probSzk) {
                        material = szk;
                        if (szk.isActive()) {
                            break;
                        }
                    }
                    if (material == null) {
                        probSzk = pos.findFractionsByName("szkł").items;
                        for (FractionRecord szk : probSzk) {
                            material = szk;
                            if (szk.isActive())
                                return szk;
                        }
                    }
                }
            } else if (vshort.toLowerCase().contains("drew")) {
                material = pos.findFractionByCode("dre");
                if (material == null) {
                    ArrayList<FractionRecord> perhapsDrew = pos.findFractionsByName("drew").items;
                    for (FractionRecord dre : perhapsDrew) {
                        material = dre;
                        if (dre.isActive())
                            return dre;
                    }
                }
            } else if (vshort.toLowerCase().contains("gumo")) {
                material = pos.findFractionByCode("gum");
                if (material == null) {
                    ArrayList<FractionRecord> perhapsGumo = pos.findFractionsByName("gumo").items;
                    for (FractionRecord gumo : perhapsGumo) {
                        material = gumo;
                        if (gumo.isActive())
                            return gumo;
                    }
                }
            }
            return material;
        } catch (Throwable e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public FractionRecord findByCode(String code) {
        // Each lookup scans in list order and returns the first match or null; a null code never
        // matches, since equals(null) is false.
        for (FractionRecord material : getItems()) {
            if (material.getCode().equals(code))
                return material;
        }
        return null;
    }

    public FractionRecord findByAlias(String alias) {
        for (FractionRecord material : getItems()) {
            // extId is checked for null first, so records without one are skipped rather than
            // compared.
            if (material.getExtId() != null && material.getExtId().equals(alias))
                return material;
        }
        return null;
    }

    public FractionRecord findByKey(String key) {
        for (FractionRecord material : getItems()) {
            if (material.getExternalId().equals(key))
                return material;
        }
        return null;
    }

    public FractionRecord findById(Integer id) {
        for (FractionRecord material : getItems()) {
            if (material.getId() == id)
                return material;
        }
        return null;
    }

    /**
     * Returns the zero-based position of the first record with this id, or -1 when none has it.
     */
    public int indexOfId(int fid) {
        List<FractionRecord> items = getItems();
        for (int i = 0; i < items.size(); i++) {
            FractionRecord m = items.get(i);
            if (m.getId() == fid)
                return i;
        }
        return -1;
    }

    public Table combineGeometries() {
        ArrayList<Struct> asRecords = new ArrayList<>();
        for (FractionRecord material : getItems()) {
            // Only records whose external id is empty go into the table.
            if (material.getExternalId().isEmpty())
                asRecords.add(material.toRecord());
        }
        Table result = null;
        try {
            result = RecordUtils.tableFromCollection(asRecords);
        } catch (UdrException e) {
        }
        return result;
    }

    /**
     * Position of the fraction with this id in the list, -1 when it is not there.
     */
    public int positionOf(Integer fractionId) {
        // A null id maps to -1 without a scan, so indexOfId is never called with null.
        return fractionId == null ? -1 : indexOfId(fractionId);
    }
}
