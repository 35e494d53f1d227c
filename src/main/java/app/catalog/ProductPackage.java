/*
 * Describes one product-to-package link, stored as a ProdOpak row: its link type, sort order,
 * quantity ratio, minimum and maximum quantity, and three option codes. A row struct is read
 * defensively. Absent id fields stay zero, null options read as zero, a null ratio reads as one,
 * and a DRS link then overrides the options and the ratio. The nested enums turn stored integer
 * codes into typed values, with an Unknown constant for codes that match none. getParams and
 * insertSql write the row back with INSERT OR REPLACE.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.resources.ResourceIds2;
import decimal.Amounts;
import decimal.Decimal;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class ProductPackage {

    private int productId;
    private int packageId;
    private PackageLinkType linkType;
    private int sortOrder;
    /**
     * Stays zero with the no-argument constructor, but defaults to one when read from a row.
     */
    private Decimal ratio;
    private Decimal minQty;
    private Decimal maxQty;
    /**
     * The option codes are kept as raw integers and decoded by fromCode on each getter call. That
     * way an unmatched stored code is written back unchanged.
     */
    private int multiplyModeCode;
    private int questionModeCode;
    private int option3;
    /**
     * Read from the row when present, but getParams never writes them back.
     */
    private int towId;
    private int opakId;
    /**
     * Not read from the row or written to it; it is only set through setExtraAmount.
     */
    private Decimal extraAmount;

    public ProductPackage() {
        this.productId = 0;
        this.packageId = 0;
        this.linkType = PackageLinkType.pltUnknown;
        this.sortOrder = 0;
        this.ratio = Amounts.ZERO;
        this.minQty = Amounts.ZERO;
        this.maxQty = Amounts.ZERO;
        this.multiplyModeCode = 0;
        this.questionModeCode = 0;
        this.option3 = 0;
        this.towId = 0;
        this.opakId = 0;
        this.extraAmount = null;
    }

    public ProductPackage(final Struct struct) throws UdrException {
        this.productId = 0;
        this.packageId = 0;
        this.linkType = PackageLinkType.pltUnknown;
        this.sortOrder = 0;
        this.ratio = Amounts.ZERO;
        this.minQty = Amounts.ZERO;
        this.maxQty = Amounts.ZERO;
        this.multiplyModeCode = 0;
        this.questionModeCode = 0;
        this.option3 = 0;
        this.towId = 0;
        this.opakId = 0;
        this.extraAmount = null;
        // hasField guards the two ids, so rows without them keep 0.
        if (struct.hasField("ProductId")) {
            this.productId = struct.getInteger("ProductId");
        }
        if (struct.hasField("PackageId")) {
            this.packageId = struct.getInteger("PackageId");
        }
        // readIntField accepts either INTEGER or BIGDECIMAL columns, so these fields can arrive in
        // either form.
        this.towId = this.readIntField(struct, "TowId");
        this.opakId = this.readIntField(struct, "OpakId");
        this.sortOrder = this.readIntField(struct, "Kolejnosc");
        // A missing Znaczenie reads as 0, which is pltSUP, not pltUnknown. Only a present,
        // unmatched code gives pltUnknown.
        this.linkType = PackageLinkType.fromCode(this.readIntField(struct, "Znaczenie"));
        final Integer rawMultiplyMode = struct.getInteger("Opcja1");
        // A null Opcja1 becomes 0 (mmFixedQuantity). Likewise a null Opcja2 becomes qmNoQuestion
        // and a null Opcja3 becomes 0.
        this.multiplyModeCode = ((rawMultiplyMode != null) ? rawMultiplyMode : 0);
        final Integer rawQuestionMode = struct.getInteger("Opcja2");
        this.questionModeCode = ((rawQuestionMode != null) ? rawQuestionMode : 0);
        final Integer rawOption3 = struct.getInteger("Opcja3");
        this.option3 = ((rawOption3 != null) ? rawOption3 : 0);
        final BigDecimal one = BigDecimal.ONE;
        final BigDecimal zero = BigDecimal.ZERO;
        final BigDecimal rawRatio = struct.getBigDecimal("Przelicznik");
        // A null ratio defaults to 1, and null minimum and maximum quantities default to 0.
        this.ratio = Amounts.fromDecimal((rawRatio != null) ? rawRatio : one);
        final BigDecimal rawMinQty = struct.getBigDecimal("MinIlosc");
        this.minQty = Amounts.fromDecimal((rawMinQty != null) ? rawMinQty : zero);
        final BigDecimal rawMaxQty = struct.getBigDecimal("MaxIlosc");
        this.maxQty = Amounts.fromDecimal((rawMaxQty != null) ? rawMaxQty : zero);
        // DRS links always use a multiplied quantity with ratio one and no prompt
        if (this.linkType == PackageLinkType.pltDRS) {
            // Applied after every column is read, so the stored Opcja1, Opcja2 and Przelicznik
            // values are discarded for DRS links.
            this.multiplyModeCode = QuantityMultiplier.mmQuantityMultiplied.getCode();
            this.questionModeCode = QuantityPrompt.qmNoQuestion.getCode();
            this.ratio = Amounts.ONE;
        }
    }

    /**
     * Returns 0 when the field is absent or its type is neither INTEGER nor BIGDECIMAL. A present
     * but null value raises NullPointerException, which is rethrown as UdrException naming the
     * field. BIGDECIMAL values are truncated toward zero by intValue: 2.9 gives 2, and -2.9 gives
     * -2.
     */
    private int readIntField(final Struct struct, final String s) throws UdrException {
        if (struct.hasField(s)) {
            final Struct.FieldType type = struct.getType(s);
            try {
                switch (type) {
                    case INTEGER:
                        return struct.getInteger(s);
                    case BIGDECIMAL:
                        return struct.getBigDecimal(s).intValue();
                }
            } catch (NullPointerException ex) {
                throw new UdrException(String.format("B\u0142\u0105d podczas odczytu pola %s", s), ex.getMessage(), ex);
            }
        }
        return 0;
    }

    /**
     * TowId and OpakId are not listed here, although the constructor reads them when present.
     */
    public static HashMap<String, Struct.FieldType> fieldTypes() {
        final HashMap<String, Struct.FieldType> map = new HashMap<>();
        map.put("ProductId", Struct.FieldType.INTEGER);
        map.put("PackageId", Struct.FieldType.INTEGER);
        map.put("Znaczenie", Struct.FieldType.INTEGER);
        map.put("Kolejnosc", Struct.FieldType.INTEGER);
        map.put("Opcja1", Struct.FieldType.INTEGER);
        map.put("Opcja2", Struct.FieldType.INTEGER);
        map.put("Opcja3", Struct.FieldType.INTEGER);
        map.put("Przelicznik", Struct.FieldType.BIGDECIMAL);
        map.put("MinIlosc", Struct.FieldType.BIGDECIMAL);
        map.put("MaxIlosc", Struct.FieldType.BIGDECIMAL);
        return map;
    }

    public Decimal getExtraAmount() {
        return this.extraAmount;
    }

    public Decimal getMaxQty() {
        return this.maxQty;
    }

    public Decimal getMinQty() {
        return this.minQty;
    }

    public Decimal getRatio() {
        return this.ratio;
    }

    /**
     * Decodes on every call. An unmatched stored code gives mmUnknown.
     */
    public QuantityMultiplier getMultiplyMode() {
        return QuantityMultiplier.fromCode(this.multiplyModeCode);
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public int getOpakId() {
        return this.opakId;
    }

    public int getPackageId() {
        return this.packageId;
    }

    public int getTowId() {
        return this.towId;
    }

    public QuantityPrompt getQuestionMode() {
        return QuantityPrompt.fromCode(this.questionModeCode);
    }

    public PackageLinkType getLinkType() {
        return this.linkType;
    }

    public void setExtraAmount(final Decimal extraAmount) {
        this.extraAmount = extraAmount;
    }

    public void setRatio(final Decimal ratio) {
        this.ratio = ratio;
    }

    public void setMultiplyMode(final QuantityMultiplier quantityMultiplier) {
        // Stores the constant's code. Setting mmUnknown therefore stores 999, not the original
        // unmatched code.
        this.multiplyModeCode = quantityMultiplier.getCode();
    }

    public void setSortOrder(final int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setPackageId(final int packageId) {
        this.packageId = packageId;
    }

    public void setProductId(final int productId) {
        this.productId = productId;
    }

    public void setQuestionMode(final QuantityPrompt quantityPrompt) {
        this.questionModeCode = quantityPrompt.getCode();
    }

    public void setLinkType(final PackageLinkType linkType) {
        this.linkType = linkType;
    }

    /**
     * Any existing row that conflicts on a unique key is replaced rather than causing an error.
     */
    public String insertSql() {
        return "INSERT OR REPLACE INTO ProdOpak (ProductId, Znaczenie, Kolejnosc, PackageId, Opcja1, Opcja2, Opcja3, Przelicznik, MinIlosc, MaxIlosc) VALUES (:ProductId, :Znaczenie, :Kolejnosc, :PackageId, :Opcja1, :Opcja2, :Opcja3, :Przelicznik, :MinIlosc, :MaxIlosc)";
    }

    /**
     * Covers exactly the ten named parameters of insertSql. towId, opakId and extraAmount are not
     * written.
     */
    public ArrayList<NamedValue> getParams() {
        final ArrayList<NamedValue> list = new ArrayList<>();
        list.add(ValueFactory.createIntValue("ProductId", this.productId));
        list.add(ValueFactory.createIntValue("Znaczenie", this.linkType.getCode()));
        list.add(ValueFactory.createIntValue("Kolejnosc", this.sortOrder));
        list.add(ValueFactory.createIntValue("PackageId", this.packageId));
        list.add(ValueFactory.createIntValue("Opcja1", this.multiplyModeCode));
        list.add(ValueFactory.createIntValue("Opcja2", this.questionModeCode));
        list.add(ValueFactory.createIntValue("Opcja3", this.option3));
        list.add(ValueFactory.createNumber("Przelicznik", this.ratio));
        list.add(ValueFactory.createNumber("MinIlosc", this.minQty));
        list.add(ValueFactory.createNumber("MaxIlosc", this.maxQty));
        return list;
    }

    /**
     * Codes 0 to 2 are the known modes, and 999 is the fallback. messageId points to the display
     * label resource.
     */
    public enum QuantityPrompt {
        qmNoQuestion(0, ResourceIds2.qmNoQuestionLabel),
        qmAfterModify(1, ResourceIds2.qmAfterModifyLabel),
        qmAfterModifyOrAdd(2, ResourceIds2.qmAfterModifyOrAddLabel),
        qmUnknown(999, ResourceIds2.qmUnknownLabel);

        private final int code;
        private final int messageId;
        /**
         * Stays -1 except on the Unknown constant, after fromCode has failed to match.
         */
        private int unknownCode;

        QuantityPrompt(final int code, final int messageId) {
            this.unknownCode = -1;
            this.code = code;
            this.messageId = messageId;
        }

        /**
         * A linear search over the constants. An unmatched code, such as 5, returns qmUnknown with
         * unknownCode set to 5. Because the constant is a single shared instance, each unmatched
         * lookup overwrites the value left by the previous one. A stored 999 matches qmUnknown
         * directly without touching unknownCode.
         */
        public static QuantityPrompt fromCode(final int unknownCode) {
            for (final QuantityPrompt quantityPrompt : values()) {
                if (quantityPrompt.code == unknownCode) {
                    return quantityPrompt;
                }
            }
            // remember the unmatched code on the fallback constant
            QuantityPrompt.qmUnknown.unknownCode = unknownCode;
            return QuantityPrompt.qmUnknown;
        }

        public int getMessageId() {
            return this.messageId;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Code 0 is a fixed quantity and code 1 a multiplied quantity, with 999 as the fallback.
     * messageId points to the display label resource.
     */
    public enum QuantityMultiplier {
        mmFixedQuantity(0, ResourceIds2.mmFixedQuantityLabel),
        mmQuantityMultiplied(1, ResourceIds2.mmQuantityMultipliedLabel),
        mmUnknown(999, ResourceIds2.mmUnknownLabel);

        private final int code;
        private final int messageId;
        private int unknownCode;

        QuantityMultiplier(final int code, final int messageId) {
            this.unknownCode = -1;
            this.code = code;
            this.messageId = messageId;
        }

        /**
         * Same search and fallback as QuantityPrompt.fromCode. Each unmatched code overwrites
         * mmUnknown's stored value.
         */
        public static QuantityMultiplier fromCode(final int unknownCode) {
            for (final QuantityMultiplier quantityMultiplier : values()) {
                if (quantityMultiplier.code == unknownCode) {
                    return quantityMultiplier;
                }
            }
            QuantityMultiplier.mmUnknown.unknownCode = unknownCode;
            return QuantityMultiplier.mmUnknown;
        }

        public int getMessageId() {
            return this.messageId;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Code 0 is pltSUP and code 1 is pltDRS. pltDRS is the type that makes the row constructor
     * override the options and ratio.
     */
    public enum PackageLinkType {
        pltSUP(0),
        pltDRS(1),
        pltUnknown(999);

        private final int code;
        private int unknownCode;

        PackageLinkType(final int code) {
            this.unknownCode = -1;
            this.code = code;
        }

        /**
         * Unmatched codes return pltUnknown and are recorded on that shared constant; the last
         * unmatched code wins.
         */
        public static PackageLinkType fromCode(final int unknownCode) {
            for (final PackageLinkType packageLinkType : values()) {
                if (packageLinkType.code == unknownCode) {
                    return packageLinkType;
                }
            }
            PackageLinkType.pltUnknown.unknownCode = unknownCode;
            return PackageLinkType.pltUnknown;
        }

        public int getCode() {
            return this.code;
        }
    }
}
