/*
 * Holds a VAT rate as a percentage Decimal plus two special kinds, encoded as the values -1
 * (zeroRate, "zw") and -3 (exempt, "zt"). Every constructor passes its value through setValue,
 * which turns those values into flags with value zero; getValueCents and getAmount encode them
 * back. Stored values are integer hundredths: a row Value of 2300 reads as 23.00, and toParams
 * writes 23.00 back as 2300, while -1 and -3 pass both ways unscaled. VatRateView gives a row view
 * that reads this rate's live fields, and compareTo orders by getAmount.
 */
package app.catalog;

import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Identifier;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import decimal.Amounts;
import decimal.Decimal;
import rows.RowView;
import fiscal.printer2.FiscalPrinter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * VAT rate
 *
 */
public class VatRate implements Comparable<VatRate>, Cloneable {

    /**
     * Percentage units, e.g. 23 for 23%; setValue makes it zero when either flag is set.
     */
    private Decimal value;
    private boolean zeroRate; // "zw", encoded as value -1
    private boolean exempt; // "zt", encoded as value -3
    /**
     * -1 for a rate not yet stored.
     */
    private int vatRateId;
    private String externalId;
    private boolean active;

    public String getExternalId() {
        return externalId;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Boxes the int field, so it never returns null; it holds the same value as getRateId.
     */
    public Integer getVatRateId() {
        return vatRateId;
    }

    public int getRateId() {
        return vatRateId;
    }

    /**
     * Inner view bound to its VatRate, so each getter reads the rate's current fields rather than
     * a snapshot.
     */
    private class VatRateView implements RowView {
        private boolean loaded = false;
        private int position = -2;
        private Identifier pending = null;
        private String label = null;

        VatRateView() {
            pending = RecordUtils.newIdentifier();
            loaded = false;
        }

        @Override
        public boolean isZeroRate() {
            return VatRate.this.zeroRate;
        }

        @Override
        public String getExternalId() {
            return VatRate.this.externalId;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public Decimal getValue() {
            return VatRate.this.getValue();
        }

        @Override
        public boolean isReadOnly() {
            return false;
        }

        @Override
        public Decimal getGrossValue() {
            // Moves the decimal point two places, e.g. 23 becomes 0.23; zero is returned without
            // moving it.
            Decimal v = VatRate.this.value;
            return Amounts.copyOf(v.isZero() ? v : v.movePoint(-2));
        }

        @Override
        public boolean isExempt() {
            return VatRate.this.exempt;
        }

        /**
         * An exempt rate is named "0" here, while toString names it "zt"; other rates are
         * formatted with two digits.
         */
        @Override
        public String getName() {
            if (VatRate.this.zeroRate) {
                return "zw";
            } else if (VatRate.this.exempt) {
                return "0";
            } else {
                return VatRate.this.value.formatWithDigits(2);
            }
        }
    }

    /**
     * setValue decodes -1 or -3 into the zeroRate or exempt flag.
     */
    public VatRate(Decimal value) {
        this.setValue(value);
        this.vatRateId = -1;
        this.externalId = "";
        this.active = true;
    }

    /**
     * The printer's exempt flag becomes zeroRate here, and exempt is cleared. Unlike setZeroRate,
     * this does not reset the value.
     */
    public VatRate(FiscalPrinter.VatRate vat) {
        this.setValue(vat.getValue());
        this.zeroRate = vat.isExempt();
        this.exempt = false;
        this.vatRateId = -1;
        this.externalId = "";
        this.active = true;
    }

    /**
     * Positive stored values are hundredths, so 2300 becomes 23.00 and 850 becomes 8.50. Values of
     * zero or below are not divided, so -1 and -3 reach setValue as markers. A missing Value gives
     * 0%, a missing IsActive gives active, a missing id gives -1 and a missing ExternalId gives an
     * empty string.
     */
    public VatRate(Struct vat) {
        Decimal value;
        if (vat.hasField("Value")) {
            value = Amounts.fromDecimal(vat.getBigDecimal("Value"));
            if (value.isPositive())
                value = value.divideHalfUp(Amounts.HUNDRED, 2);
        } else {
            value = Amounts.ZERO;
        }
        this.setValue(value);
        this.vatRateId = vat.hasField("VatRateId") ? vat.getInteger("VatRateId") : -1;
        this.active = vat.hasField("IsActive") ? vat.getBoolean("IsActive") : true;
        this.externalId = vat.hasField("ExternalId") ? vat.getString("ExternalId") : "";
    }

    /**
     * Same decoding as the Struct constructor, except that Value is read as an integer; the
     * boolean only selects this overload.
     */
    public VatRate(Struct vat, boolean dummy) {
        Decimal value;
        if (vat.hasField("Value")) {
            value = Amounts.fromInt(vat.getInteger("Value"));
            if (value.isPositive()) {
                value = value.divideHalfUp(Amounts.HUNDRED, 2);
            }
        } else value = Amounts.ZERO;
        this.setValue(value);
        this.vatRateId = vat.hasField("VatRateId") ? vat.getInteger("VatRateId") : -1;
        this.active = vat.hasField("IsActive") ? vat.getBoolean("IsActive") : true;
        this.externalId = vat.hasField("ExternalId") ? vat.getString("ExternalId") : "";
    }

    /**
     * Letter is listed even though VatRate itself reads no Letter column.
     */
    public static HashMap<String, Struct.FieldType> buildFieldTypes() {
        HashMap<String, Struct.FieldType> ftypes = new HashMap<>();
        ftypes.put("VatRateId", Struct.FieldType.INTEGER);
        ftypes.put("IsActive", Struct.FieldType.BOOLEAN);
        ftypes.put("Value", Struct.FieldType.BIGDECIMAL);
        ftypes.put("ExternalId", Struct.FieldType.STRING);
        ftypes.put("Letter", Struct.FieldType.STRING);
        return ftypes;
    }

    /**
     * Encodes the rate for storage: 23 gives 2300, 8.5 gives 850, zw gives -1 and zt gives -3.
     */
    public int getValueCents() {
        Decimal p;
        if (this.zeroRate) {
            p = Amounts.fromInt(-1).roundHalfUp(0);
        } else if (!this.exempt) {
            p = this.value.multiply(Amounts.HUNDRED);
        } else {
            p = Amounts.fromInt(-3).roundHalfUp(0);
        }
        return p.intValue();
    }

    /**
     * Same encoding in percentage units: 23 stays 23, zw gives -1 and zt gives -3.
     */
    public Decimal getAmount() {
        if (this.zeroRate) {
            return Amounts.fromInt(-1).roundHalfUp(0);
        } else if (!this.exempt) {
            return this.value;
        } else {
            return Amounts.fromInt(-3).roundHalfUp(0);
        }
    }

    /**
     * Rounds the fraction to two places, so 23 gives 0.23, but 8.5 gives 0.085, which rounds half
     * up to 0.09.
     */
    public Decimal getRateFactor() {
        return this.value.divideHalfUp(Amounts.HUNDRED, 2);
    }

    /**
     * Computes net times (1 + rate/100) and rounds to two places: 10.00 at 23 gives 12.30. For zw
     * or zt the value is zero, so the factor is 1.
     */
    public Decimal grossFromNet(Decimal net) {
        return Amounts.copyOf(net.multiply(this.value.movePoint(-2).add2(Amounts.fromInt(1)))).roundHalfUp(2);
    }

    /**
     * Divides by (1 + rate/100) to ten places: 12.30 at 23 gives 10.0000000000. A zero gross is
     * copied without dividing.
     */
    public Decimal netFromGross(Decimal gross) {
        Decimal factor = Amounts.copyOf(this.value.movePoint(-2).add2(Amounts.fromInt(1)));
        return gross.isZero() ? Amounts.copyOf(gross) : Amounts.copyOf(gross.divideHalfUp(factor, 10));
    }

    public Decimal getValue() {
        return this.value;
    }

    public boolean isZeroRate() {
        return this.zeroRate;
    }

    public boolean isExempt() {
        return this.exempt;
    }

    /**
     * A plain rate is formatted with the "0.00" pattern, e.g. 23 becomes "23.00".
     */
    @Override
    public String toString() {
        if (this.zeroRate) {
            return "zw";
        } else if (this.exempt)
            return "zt";
        return value.format("0.00");
    }

    public RowView createView() {
        return new VatRateView();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setVatRateId(int vatRateId) {
        this.vatRateId = vatRateId;
    }

    /**
     * Setting true clears exempt and zeroes the value. Setting false only clears the flag, so the
     * rate becomes a plain 0%.
     */
    public void setZeroRate(boolean zeroRate) {
        this.zeroRate = zeroRate;
        if (zeroRate) {
            this.exempt = false;
            this.value = Amounts.ZERO;
        }
    }

    /**
     * Mirrors setZeroRate: setting true clears zeroRate and zeroes the value, and setting false
     * leaves a plain 0% rate.
     */
    public void setExempt(boolean exempt) {
        this.exempt = exempt;
        if (exempt) {
            this.zeroRate = false;
            this.value = Amounts.ZERO;
        }
    }

    /**
     * Rounds to a whole number only to detect the markers. Anything that rounds to -3 or -1, such
     * as -1.4, becomes a flag; any other value, such as 23, 8.5 or -2, is stored unrounded with
     * both flags cleared.
     */
    public void setValue(Decimal value) {
        int v = value.roundHalfUp(0).intValue();
        switch (v) {
            case -3:
                this.value = Amounts.ZERO;
                this.zeroRate = false;
                this.exempt = true;
                break;
            case -1:
                this.value = Amounts.ZERO;
                this.zeroRate = true;
                this.exempt = false;
                break;
            default:
                this.value = value;
                this.zeroRate = false;
                this.exempt = false;
        }
    }

    /**
     * With saveId set, the id column and :VatRateId are added; Creation and LastUpdate take the
     * database's GETDATE().
     */
    public String buildInsertSql(boolean saveId) {
        return "INSERT INTO VatRate"
                + " (" + (saveId ? "VatRateId, " : "") + "IsActive, Value, ExternalId, Creation, LastUpdate)"
                + " VALUES"
                + " (" + (saveId ? ":VatRateId, " : "") + ":IsActive, :Value, :ExternalId, GETDATE(), GETDATE())";
    }

    /**
     * Value is written through getValueCents, e.g. 2300, which the Struct constructor divides back
     * to 23.00.
     */
    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> params = new ArrayList<>();
        params.add(ValueFactory.createIntValue("VatRateId", vatRateId));
        params.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));
        params.add(ValueFactory.createIntValue("Value", getValueCents()));
        params.add(ValueFactory.createString("ExternalId", externalId));
        return params;
    }

    /**
     * Keyed by VatRateId, with Value in the same hundredths form as the insert.
     */
    public String getUpdateSql() {
        return "UPDATE VatRate SET "
                + "IsActive = :IsActive, "
                + "Value = :Value, "
                + "ExternalId = :ExternalId, LastUpdate = GETDATE()"
                + " WHERE VatRateId = :VatRateId";
    }

    /**
     * Value is exported in the stored hundredths form, e.g. 2300, as a BigDecimal.
     */
    public Struct toExportStruct(PosDatabase db) {
        MapStruct struct = new MapStruct();
        struct.putInteger("VatRateId", vatRateId);
        struct.putString("ExternalId", externalId);
        struct.putDecimal("Value", Amounts.fromInt(getValueCents()).toBigDecimal());
        return struct;
    }

    /**
     * Creates a shallow copy
     */
    @Override
    public VatRate clone() {
        // The copy shares the value Decimal with this rate; only the catch path returns null.
        VatRate c = null;
        try {
            c = (VatRate) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Orders zt (-3) before zw (-1), then 0%, then positive rates by size.
     */
    @Override
    public int compareTo(VatRate other) {
        return getAmount().compareTo2(other.getAmount());
    }
}
