/*
 * Holds the VAT rates read from a rates table, plus a two-way map between one-letter codes and
 * rates taken from a letters table. Rates in the map are in getValueCents form, e.g. 2300 for 23%
 * or -1 for zw, so the letter lookups go through getValueCents. Rates can be found by external id,
 * by id, by letter or by encoded value. withLetter builds a new letters table for a changed
 * assignment from a copy, leaving this list's own maps untouched.
 */
package app.catalog;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import decimal.Amounts;
import decimal.Decimal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class VatRateList extends EntityList<VatRate> {
    public final boolean strictMode;
    public final boolean sortable;
    /**
     * Letter char code to encoded rate; rateToLetter is the reverse map, and the constructor fills
     * both together.
     */
    private SparseArray<Integer> letterToRate = new SparseArray<>();
    private SparseArray<Integer> rateToLetter = new SparseArray<>();

    /**
     * Every rate row is added. A null letters table leaves both maps empty.
     */
    public VatRateList(Table rates, Table letters, boolean strictMode, boolean sortable) {
        super();
        this.strictMode = strictMode;
        this.sortable = sortable;
        for (int i = 0; i < rates.getCount(); i++) {
            Struct rate = (Struct) rates.getRow(i);
                add(new VatRate(rate));
        }
        if (letters != null) {
            for (int i = 0; i < letters.getCount(); i++) {
                Struct ltr = (Struct) letters.getRow(i);
                String letter = ltr.getString("Letter");
                // The letters table Value is read as an integer in getValueCents form, e.g. 2300.
                Decimal value = Amounts.fromDecimal(ltr.getBigDecimal("Value"));

                // An empty letter string is skipped, and only its first character is used. When
                // two rows map to the same letter or rate, the later row wins in that map.
                if (letter.length() > 0) {
                    char l = letter.charAt(0);
                    int rateCents = value.intValue();
                    letterToRate.put(l, rateCents);
                    rateToLetter.put(rateCents, (int) l);
                }
            }
        }
    }

    /**
     * Builds one row per map entry, with the key turned back into a one-character Letter and the
     * encoded rate as Value. It returns null if building the table fails.
     */
    private Table buildLetterRecords(SparseArray<Integer> rates) {
        List<Struct> letters = new ArrayList<Struct>();
        for (int i = 0; i < rates.size(); i++) {
            MapStruct data = new MapStruct();
            data.putString("Letter", String.valueOf((char) rates.keyAt(i)));
            data.putInteger("Value", rates.valueAt(i));
            letters.add(data);
        }
        try {
            return RecordUtils.tableFromCollection(letters);
        }catch (UdrException e){
            return null;
        }
    }

    /**
     * Returns the first match; a null id throws, since equals is called on it.
     */
    public VatRate getByExternalId(String id) {
        for (VatRate vat : this.getItems()) {
            if (id.equals(vat.getExternalId())) {
                return vat;
            }
        }
        return null;
    }

    /**
     * Returns the first match, so -1 can match any rate not yet stored.
     */
    public VatRate getByVatRateId(int id) {
        for (VatRate vat : this.getItems()) {
            if (vat.getVatRateId() == id) {
                return vat;
            }
        }
        return null;
    }

    /**
     * Maps the letter to its encoded rate, then finds the first rate with that encoding. It
     * returns null if either step finds nothing.
     */
    public VatRate getByLetter(char letter) {
        Integer rate = this.letterToRate.get(letter);
        return (rate != null) ? this.getByRate(rate) : null;
    }

    public VatRate getByRate(int rate) {
        for (VatRate rate2 : this.getItems()) {
            if (rate2.getValueCents() == rate) {
                return rate2;
            }
        }
        return null;
    }

    /**
     * Sorts the list from getItems in place, descending by compareTo: positive rates from the
     * largest down, then 0%, zw and zt.
     */
    public List<VatRate> getSortedDesc() {
        List<VatRate> sorted = this.getItems();
        Collections.sort(sorted, Collections.reverseOrder());
        return sorted;
    }

    /**
     * Returns null when no letter is mapped to the rate's encoded value.
     */
    public Character getLetter(VatRate rate) {
        Integer letter = this.rateToLetter.get(rate.getValueCents());
        return (letter != null) ? (char) ((int) letter) : null;
    }

    /**
     * The result covers every mapped letter; this list's own letterToRate and rateToLetter stay
     * unchanged.
     */
    public Table withLetter(Character letter, VatRate rate) {
        SparseArray<Integer> rates = this.letterToRate.clone();
        if (letter != null) {
            Integer oldLetter = this.rateToLetter.get(rate.getValueCents());
            // the letter previously mapped to this rate is set to -2
            if (oldLetter != null) {
                // For example, with A mapped to 2300, withLetter('B', 23%) gives A as -2 and B as
                // 2300; with a null letter, A just becomes -2.
                rates.put(oldLetter, -2);
            }
            // If the new letter was already mapped to another rate, that entry is overwritten.
            rates.put((int) letter, rate.getValueCents());
        } else {
            Integer oldLetter = this.rateToLetter.get(rate.getValueCents());
            if (oldLetter != null) {
                rates.put(oldLetter, -2);
            }
        }
        return buildLetterRecords(rates);
    }
}
