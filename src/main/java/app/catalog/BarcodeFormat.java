/*
 * Describes one layout for 13-character scanned codes: an optional prefix, an item number whose
 * leading digits may form a group, an optional verifier digit, value digits and a final character.
 * Instances are built either from a database Struct through the package constructor or from the
 * default constructor plus setters. They are written back through toParams with buildInsertSql or
 * buildUpdateSql, or copied out through toBooleanRecord or toExportStruct. Each scanned-code
 * method first runs normalizeCode and isValid, then cuts the code at offsets taken from the prefix
 * length, number length, group width and verifier flag.
 */
package app.catalog;

import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.resources.ResourceIds2;
import app.ui.AppContext;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.HashMap;

public class BarcodeFormat implements Cloneable, SqlRecord
{
    /**
     * Stays 0 for a new format until setId assigns the stored key; toParams always sends it, and
     * the UPDATE statement's WHERE clause matches on it.
     */
    private int      formatId;
    private String   externalId;
    private boolean  active;
    private String   prefix;
    /**
     * The group's code (0, 1 or 2) doubles as its width in digits, which extractItemId uses
     * directly as an offset.
     */
    private PluGroup pluGroup;
    /**
     * The setters keep the group strictly narrower than this length; the Struct constructor does
     * not enforce that rule.
     */
    private NumberLength numberLength;
    private boolean  priceVerifier;
    private WeighedInterpretation weighedInterpretation;
    private WeighedPrecision weighedPrecision;
    private String   name;

    /**
     * Defaults to an active format with no prefix, a four-digit number, no group, no verifier
     * digit, and values read as quantities in thousandths.
     */
    public BarcodeFormat()
    {
        this.formatId = 0;
        this.externalId = "";
        this.active = true;
        this.prefix = "";
        this.pluGroup = PluGroup.NONE;
        this.numberLength = NumberLength.FOUR;
        this.priceVerifier = false;
        this.weighedInterpretation = WeighedInterpretation.QUANTITY;
        this.weighedPrecision = WeighedPrecision.THOUSANDTH;
        this.name = "";
    }

    /**
     * Column names match fieldTypes. NumberLength is read as an index (digits minus one) through
     * fromIndex; unknown codes fall back to each enum's fromValue default.
     */
    BarcodeFormat(final Struct record)
    {
        this.formatId = record.getInteger("BarcodeFormatId");
        this.active = record.getBoolean("IsActive");
        this.name = record.getString("Name");
        this.prefix = record.getString("Prefix");
        this.numberLength = NumberLength.fromIndex(record.getInteger("NumberLength"));
        this.pluGroup = PluGroup.fromValue(record.getInteger("PluGroupIdentifier"));
        this.priceVerifier = record.getBoolean("PriceVerifier");
        this.weighedInterpretation = WeighedInterpretation.fromValue(record.getInteger("WeighedInterpretation"));
        this.weighedPrecision = WeighedPrecision.fromValue(record.getInteger("WeighedPrecision"));
        this.externalId = record.getString("ExternalId");
    }

    // A code holding only prefix and number is padded with zeros to 13 characters
    private String normalizeCode(String code)
    {
        if(code.length() != prefix.length() + numberLength.getValue())
            return code;
        return code.length() < 13 ? code + "0000000000000".substring(code.length()) : code;
    }

    private int numberLengthDigits()
    {
        return numberLength.getValue();
    }

    /**
     * Maps each column read by the Struct constructor to its type; IsActive and PriceVerifier are
     * typed BOOLEAN.
     */
    public static HashMap<String, Struct.FieldType> fieldTypes()
    {
        HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();

        fieldTypes.put("BarcodeFormatId", Struct.FieldType.INTEGER);
        fieldTypes.put("IsActive", Struct.FieldType.BOOLEAN);
        fieldTypes.put("Name", Struct.FieldType.STRING);
        fieldTypes.put("Prefix", Struct.FieldType.STRING);
        fieldTypes.put("NumberLength", Struct.FieldType.INTEGER);
        fieldTypes.put("PluGroupIdentifier", Struct.FieldType.INTEGER);
        fieldTypes.put("PriceVerifier", Struct.FieldType.BOOLEAN);
        fieldTypes.put("WeighedInterpretation", Struct.FieldType.INTEGER);
        fieldTypes.put("WeighedPrecision", Struct.FieldType.INTEGER);
        fieldTypes.put("ExternalId", Struct.FieldType.STRING);

        return fieldTypes;
    }

    private int priceVerifierDigit()
    {
        return priceVerifier ? 1 : 0;
    }

    private int pluGroupValue()
    {
        return pluGroup.getCode();
    }

    private int prefixLength()
    {
        return prefix.length();
    }

    /**
     * Checks the length, the prefix and that the item-number segment holds only digits. The
     * positions after the item number are not inspected, so codes masked with '?' by maskCode
     * still pass.
     */
    public boolean isValid(String code)
    {
        code = normalizeCode(code);
        if(code.length() != 13 || !code.startsWith(prefix))
            return false;

        String number = code.substring(prefixLength(), prefixLength() + numberLengthDigits());

        for(int i = 0; i < number.length(); i++)
            if(!Character.isDigit(number.charAt(i)))
                return false;

        return true;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * Narrows the group so that it stays shorter than the new length: ONE drops any group, and TWO
     * turns a two-digit group into a one-digit group.
     */
    public void setNumberLength(NumberLength numberLength)
    {
        this.numberLength = numberLength;

        if(numberLength == NumberLength.ONE)
            this.pluGroup = PluGroup.NONE;
        else if(numberLength == NumberLength.TWO && pluGroup == PluGroup.TWO_DIGITS)
            this.pluGroup = PluGroup.ONE_DIGIT;
    }

    public void setExternalId(String externalId)
    {
        this.externalId = externalId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Silently ignores a group that would be as wide as or wider than the current number length;
     * callers must set the number length first when widening both.
     */
    public void setPluGroup(PluGroup pluGroup)
    {
        if(pluGroup == PluGroup.ONE_DIGIT && numberLength == NumberLength.ONE)
            return;
        if(pluGroup == PluGroup.TWO_DIGITS && (numberLength == NumberLength.ONE || numberLength == NumberLength.TWO))
            return;

        this.pluGroup = pluGroup;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public void setPriceVerifier(boolean priceVerifier)
    {
        this.priceVerifier = priceVerifier;
    }

    public void setWeighedInterpretation(WeighedInterpretation weighedInterpretation)
    {
        this.weighedInterpretation = weighedInterpretation;
    }

    public void setWeighedPrecision(WeighedPrecision weighedPrecision)
    {
        this.weighedPrecision = weighedPrecision;
    }

    /**
     * Unlike toBooleanRecord, this writes the flags as 1/0 integers and NumberLength as its digit
     * count rather than its index.
     */
    public Struct toExportStruct(PosDatabase db)
    {
        MapStruct record = new MapStruct();

        record.putInteger("BarcodeFormatId", formatId);
        record.putString("ExternalId", externalId);
        record.putInteger("IsActive", active ? 1 : 0);
        record.putString("Name", name);
        record.putString("Prefix", prefix);
        record.putInteger("WeighedInterpretation", weighedInterpretation.getCode());
        record.putInteger("WeighedPrecision", weighedPrecision.getCode());
        record.putInteger("PluGroupIdentifier", pluGroup.getCode());
        record.putInteger("PriceVerifier", priceVerifier ? 1 : 0);
        record.putInteger("NumberLength", numberLength.getValue());
        return record;
    }

    /**
     * Matches the Struct constructor's layout: booleans stay booleans and NumberLength is stored
     * as digits minus one.
     */
    public Struct toBooleanRecord()
    {
        MapStruct record = new MapStruct();

        record.putInteger("BarcodeFormatId", formatId);
        record.putBoolean("IsActive", active);
        record.putString("Name", name);
        record.putString("Prefix", prefix);
        record.putInteger("NumberLength", numberLength.getIndex());
        record.putInteger("PluGroupIdentifier", pluGroup.getCode());
        record.putBoolean("PriceVerifier", priceVerifier);
        record.putInteger("WeighedInterpretation", weighedInterpretation.getCode());
        record.putInteger("WeighedPrecision", weighedPrecision.getCode());
        record.putString("ExternalId", externalId);
        return record;
    }

    /**
     * Every field is a primitive, a String or an enum constant, so the shallow copy made by
     * Object.clone is enough for setters on the copy not to affect the original. Because the class
     * implements Cloneable, super.clone does not throw here.
     */
    @Override
    public BarcodeFormat clone()
    {
        BarcodeFormat b = null;

        try
        {
            b = (BarcodeFormat) super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            e.printStackTrace();
        }

        return b;
    }

    /**
     * Skips the prefix and the group digits and returns the rest of the item number. Example:
     * prefix "2", FOUR, ONE_DIGIT and "2123400000000" give substring(2, 5) = "234". Invalid codes
     * raise an Exception whose message begins with the normalized code.
     */
    public String extractItemId(String code) throws Exception
    {
        code = normalizeCode(code);
        if(!isValid(code))
            throw new Exception(code + AppContext.getContext().getString(ResourceIds2.barcodeDoesNotMatchFormat));

        return code.substring(prefixLength() + pluGroupValue(), prefixLength() + numberLengthDigits());
    }

    public NumberLength getNumberLength()
    {
        return numberLength;
    }

    @Override
    public int getId()
    {
        return formatId;
    }

    /**
     * Builds a display mask: G for each group digit, S for the remaining item-number digits, K for
     * the verifier digit, '?' for value digits and a closing K.
     */
    public String buildPattern()
    {
        // Holds one G per group digit; the nested switch below subtracts the same count from the
        // number length.
        String pattern = "";

        switch(pluGroup)
        {
        case ONE_DIGIT:
            pattern += "G";
            break;

        case TWO_DIGITS:
            pattern += "GG";
            break;

        case NONE:
        default:
            break;
        }

        // Starts as "S", so for ONE with no group the single number digit is kept, because that
        // inner case leaves numbers unchanged.
        String numbers = "S";

        switch(numberLength)
        {
        case EIGTH:
            switch(pluGroup)
            {
            case ONE_DIGIT:
                numbers = "SSSSSSS";
                break;
            case TWO_DIGITS:
                numbers = "SSSSSS";
                break;
            case NONE:
            default:
                numbers = "SSSSSSSS";
                break;
            }
            break;

        case SEVEN:
            switch(pluGroup)
            {
            case ONE_DIGIT:
                numbers = "SSSSSS";
                break;
            case TWO_DIGITS:
                numbers = "SSSSS";
                break;
            case NONE:
            default:
                numbers = "SSSSSSS";
                break;
            }
            break;

        case SIX:
            switch(pluGroup)
            {
            case ONE_DIGIT:
                numbers = "SSSSS";
                break;
            case TWO_DIGITS:
                numbers = "SSSS";
                break;
            case NONE:
            default:
                numbers = "SSSSSS";
                break;
            }
            break;

        case FIVE:
            switch(pluGroup)
            {
            case ONE_DIGIT:
                numbers = "SSSS";
                break;
            case TWO_DIGITS:
                numbers = "SSS";
                break;
            case NONE:
            default:
                numbers = "SSSSS";
                break;
            }
            break;

        case FOUR:
            switch(pluGroup)
            {
            case ONE_DIGIT:
                numbers = "SSS";
                break;
            case TWO_DIGITS:
                numbers = "SS";
                break;
            case NONE:
            default:
                numbers = "SSSS";
                break;
            }
            break;

        case THREE:
            switch(pluGroup)
            {
            case ONE_DIGIT:
                numbers = "SS";
                break;
            case TWO_DIGITS:
                numbers = "S";
                break;
            case NONE:
            default:
                numbers = "SSS";
                break;
            }
            break;

        case TWO:
            switch(pluGroup)
            {
            case ONE_DIGIT:
                numbers = "S";
                break;
            case TWO_DIGITS:
                numbers = "";
                break;
            case NONE:
            default:
                numbers = "SS";
                break;
            }
            break;

        // The ONE_DIGIT and TWO_DIGITS cases give an empty number part; the setters do not allow
        // these pairs, but the Struct constructor can load them.
        case ONE:
            switch(pluGroup)
            {
            case ONE_DIGIT:
            case TWO_DIGITS:
                numbers = "";
                break;

            case NONE:
            default:
                break;
            }
            break;

        }

        String maskedDigit = "";
        String checkDigit = "";

        if(priceVerifier)
        {
            maskedDigit = "K";
        }

        // Value digits are added as '?' until the whole pattern has 13 characters
        String result = "";
        while(result.length() < 13)
        {
            checkDigit += "?";
            // The final "K" stands for the last character, which toDecimal leaves out of the
            // value.
            result = prefix + pattern + numbers + maskedDigit + checkDigit + "K";
        }

        return new String(result);
    }

    public String getExternalId()
    {
        return externalId;
    }

    @Override
    public void setId(int newId)
    {
        this.formatId = newId;
    }

    /**
     * The placeholder names match those produced by toParams. LastUpdate is stamped by the
     * database's GETDATE() rather than taken from a field.
     */
    @Override
    public String buildUpdateSql()
    {
        return "UPDATE BarcodeFormat SET IsActive = :IsActive, Name = :Name, Prefix = :Prefix, NumberLength = :NumberLength, " +
                "PluGroupIdentifier = :PluGroupIdentifier, PriceVerifier = :PriceVerifier, " +
                "WeighedInterpretation = :WeighedInterpretation, WeighedPrecision = :WeighedPrecision, " +
                "ExternalId = :ExternalId, LastUpdate = GETDATE() " +
                "WHERE BarcodeFormatId = :BarcodeFormatId";
    }

    @Override
    public ArrayList<NamedValue> toParams()
    {
        final ArrayList<NamedValue> params = new ArrayList<>();

        params.add(ValueFactory.createIntValue("BarcodeFormatId", formatId));
        params.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));
        params.add(ValueFactory.createString("Name", name));
        params.add(ValueFactory.createString("Prefix", prefix));
        params.add(ValueFactory.createIntValue("NumberLength", numberLength.getIndex()));
        params.add(ValueFactory.createIntValue("PluGroupIdentifier", pluGroup.getCode()));
        params.add(ValueFactory.createIntValue("PriceVerifier", priceVerifier ? 1 : 0));
        params.add(ValueFactory.createIntValue("WeighedInterpretation", weighedInterpretation.getCode()));
        params.add(ValueFactory.createIntValue("WeighedPrecision", weighedPrecision.getCode()));
        params.add(ValueFactory.createString("ExternalId", externalId));

        return params;
    }

    public String getName()
    {
        return new String(name);
    }

    /**
     * Keeps the prefix and the item number and replaces the value and final positions with '?'.
     * Example: prefix "2", FOUR, "2123401234567" gives "21234????????". An invalid code comes back
     * in its normalized (possibly zero-padded) form, not as it was given.
     */
    public String maskCode(String code)
    {
        code = normalizeCode(code);
        if(!isValid(code))
            return code;

        String result = code.substring(0, prefixLength() + numberLengthDigits());
        while(result.length() < 13)
            result += "?";
        return result;
    }

    @Override
    public String buildInsertSql(boolean includeId)
    {
        return  "INSERT INTO BarcodeFormat (" +
                (includeId ? "BarcodeFormatId, " : "") +
                "IsActive, Name, Prefix, NumberLength, PluGroupIdentifier, PriceVerifier, " +
                "WeighedInterpretation, WeighedPrecision, ExternalId, " +
                "Creation, LastUpdate" +
                ") VALUES (" +
                (includeId ? ":BarcodeFormatId, " : "") +
                ":IsActive, :Name, :Prefix, :NumberLength, :PluGroupIdentifier, :PriceVerifier, " +
                ":WeighedInterpretation, :WeighedPrecision, :ExternalId, " +
                "GETDATE(), GETDATE()" +
                ")";
    }

    public PluGroup getPluGroup()
    {
        return pluGroup;
    }

    public String getPrefix()
    {
        return new String(prefix);
    }

    /**
     * Returns the display mask from buildPattern rather than the name.
     */
    @Override
    public String toString()
    {
        return buildPattern();
    }

    /**
     * Reads the value digits, which lie between the end of the item number (plus the verifier
     * digit, if any) and the final character, and scales them by the precision.
     */
    public Decimal toDecimal(String code) throws Exception
    {
        code = normalizeCode(code);
        if(!isValid(code))
            throw new Exception(code + " " + AppContext.getContext().getString(ResourceIds2.barcodeDoesNotMatchFormat));

        // Codes masked by maskCode pass isValid, so the '?' check is what rejects them here.
        if(code.contains("?"))
            throw new Exception(code + " " + AppContext.getContext().getString(ResourceIds2.barcodeIncomplete));

        // Example: prefix "2", FOUR, no verifier and "2123401234567" give substring(5, 12) =
        // "0123456", and with THOUSANDTH this becomes 123.456.
        code = new String(code.substring(prefixLength() + numberLengthDigits() + priceVerifierDigit(), 12));

        int position = 0;

        // A negative position moves the decimal point left by that many places; INTEGRAL keeps 0
        // and leaves the number whole.
        switch(weighedPrecision)
        {
            case INTEGRAL:
                break;

            case TENTH:
                position = -1;
                break;

            case HUNDREDTH:
                position = -2;
                break;

            case THOUSANDTH:
                position = -3;
                break;

        }

        Decimal value = Amounts.parse(code);
        return value.movePoint(position);

    }

    public WeighedInterpretation getWeighedInterpretation()
    {
        return weighedInterpretation;
    }

    public WeighedPrecision getWeighedPrecision()
    {
        return weighedPrecision;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isPriceVerifier()
    {
        return priceVerifier;
    }

    public static enum WeighedPrecision {

        INTEGRAL(0, ResourceIds2.weighedPrecisionIntegral),
        TENTH(1, ResourceIds2.weighedPrecisionTenth),
        HUNDREDTH(2, ResourceIds2.weighedPrecisionHundredth),
        THOUSANDTH(3, ResourceIds2.weighedPrecisionThousandth);

        private final int code;
        private final int messageKey;

        WeighedPrecision(int code, int messageKey)
        {
            this.code = code;
            this.messageKey = messageKey;
        }

        /**
         * A value with no matching code yields THOUSANDTH, the same precision the default
         * constructor uses.
         */
        public static WeighedPrecision fromValue(int value)
        {
            for(WeighedPrecision precision : values())
                if(precision.code == value)
                    return precision;
            return THOUSANDTH;
        }

        public int getMessageKey()
        {
            return messageKey;
        }

        public int getCode()
        {
            return code;
        }
    }

    public static enum WeighedInterpretation {

        QUANTITY(0, ResourceIds2.weighedInterpretationQuantity),
        VALUE(1, ResourceIds2.weighedInterpretationValue);

        private final int code;
        private final int messageKey;

        WeighedInterpretation(int code, int messageKey)
        {
            this.code = code;
            this.messageKey = messageKey;
        }

        /**
         * A value with no matching code yields QUANTITY.
         */
        public static WeighedInterpretation fromValue(int value)
        {
            for(WeighedInterpretation interpretation : values())
                if(interpretation.code == value)
                    return interpretation;
            return QUANTITY;
        }

        public int getMessageKey()
        {
            return messageKey;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * The constant for eight digits is spelled EIGTH, and buildPattern refers to it by that
     * spelling.
     */
    public static enum NumberLength {

        ONE(1),
        TWO(2),
        THREE(3),
        FOUR(4),
        FIVE(5),
        SIX(6),
        SEVEN(7),
        EIGTH(8);

        private final int digits;

        NumberLength(int digits)
        {
            this.digits = digits;
        }

        public int getValue()
        {
            return digits;
        }

        /**
         * A zero-based form (digits minus one) used for database storage; the outer class can call
         * it even though it is private.
         */
        private int getIndex()
        {
            return digits - 1;
        }

        /**
         * A digit count with no matching constant yields ONE, not the default constructor's FOUR.
         * Through fromIndex, a stored index of 3 maps to FOUR.
         */
        public static NumberLength fromDigits(int digits)
        {
            for(NumberLength length : values())
                if(length.digits == digits)
                    return length;
            return ONE;
        }

        public static NumberLength fromIndex(int i)
        {
            return fromDigits(i + 1);
        }
    }

    public static enum PluGroup {

        NONE(0, ResourceIds2.pluGroupNone),
        ONE_DIGIT(1, ResourceIds2.pluGroupOneDigit),
        TWO_DIGITS(2, ResourceIds2.pluGroupTwoDigits);

        private final int code;
        private final int messageKey;

        PluGroup(int code, int messageKey)
        {
            this.code = code;
            this.messageKey = messageKey;
        }

        /**
         * A value with no matching code yields NONE, which means no group digits.
         */
        public static PluGroup fromValue(int value)
        {
            for(PluGroup pluGroup : values())
                if(pluGroup.code == value)
                    return pluGroup;
            return NONE;
        }

        public int getMessageKey()
        {
            return messageKey;
        }

        public int getCode()
        {
            return code;
        }
    }
}
