/*
 * Tracks one DRS coupon code through three stages, allocation, issue and burning at POS stations,
 * and each stage records a time and a station id. A new coupon starts allocated at the current
 * time; markIssued and markBurned move it on, and the Struct constructor rebuilds a coupon from a
 * PosKuponDRS row. Saving goes through the SqlRecord methods, where toParams gives stages not yet
 * reached a value built from type alone. The nested CouponStatus enum maps the numeric status
 * codes.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.TypedValue2;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.db.result.UdrException;
import datetime.CalendarDate;
import datetime.DateUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** #PosKuponDRS kupon DRS utworzony na stanowisku */
public class PosCoupon implements SqlRecord {
    /**
     * Stays -1 until setId assigns an id or one is read from a row; the insert statement never
     * lists PosKuponId.
     */
    private int posCouponId = -1;

    /** Kod kuponu rabatowego w formie tekstowej */
    private final String code;

    /** Status kuponu */
    private CouponStatus status = CouponStatus.skdrsPrzydzielony;

    /** Kiedy przydzielony */
    private CalendarDate allocatedDate = null;

    /** Z którego stanowiska przydzielony */
    private Integer allocatedPosId = null;

    /** Kiedy wyemitowany */
    private CalendarDate issuedDate = null;

    /** Na którym stanowisku wyemitowany */
    private Integer issuedPosId = null;

    /** Kiedy spalony */
    private CalendarDate burnedDate = null;

    /** Na którym stanowisku spalony */
    private Integer burnedPosId = null;

    /** Tworzy nowy obiekt kuponu  DRS na podstawie podstawwej daynch
     * @param code kod kuponu
     * @param allocatedPosId numer stanowiska, z którego przzyzielony */
    public PosCoupon(final String code, final Integer allocatedPosId) {
        this.code = code;
        // The allocation time comes from DateUtils.now() at construction, while the issue and burn
        // stages start as null.
        this.allocatedDate = DateUtils.now();
        this.allocatedPosId = allocatedPosId;
        this.status = CouponStatus.skdrsPrzydzielony;
    }

    public PosCoupon(final Struct struct) throws Exception {
        try {
            posCouponId = struct.getInteger("PosKuponId");
            code = struct.getString("KodKuponu");
            // An unknown status number becomes skdrsUsuniety through fromCode rather than causing
            // a failure.
            status = CouponStatus.fromCode(struct.getInteger("Status"));
            allocatedDate = DateUtils.fromDate(struct.getDate("PrzydzialKiedy"));
            allocatedPosId = struct.getInteger("PrzydzialPosId");
            final Date emisjaKiedy = struct.getDate("EmisjaKiedy");
            // Issue and burn dates may be null in the table and stay null here, while the
            // allocation date is passed to DateUtils.fromDate without that check.
            issuedDate = emisjaKiedy != null ? DateUtils.fromDate(emisjaKiedy) : null;
            issuedPosId = struct.getInteger("EmisjaPosId");
            final Date spalenieKiedy = struct.getDate("SpalenieKiedy");
            burnedDate = spalenieKiedy != null ? DateUtils.fromDate(spalenieKiedy) : null;
            burnedPosId = struct.getInteger("SpaleniePosId");
        } catch (Exception ex) {
            throw new Exception("Błąd parsowania rekordu PosKuponDRS");
        }
    }

    /**
     * ExtOperator is listed here, but the record constructor does not read it.
     */
    public static HashMap<String, Struct.FieldType> columnTypes() {
        HashMap<String, Struct.FieldType> types = new HashMap<>();
        types.put("PosKuponId", Struct.FieldType.INTEGER);
        types.put("ExtOperator", Struct.FieldType.STRING);
        types.put("KodKuponu", Struct.FieldType.STRING);
        types.put("Status", Struct.FieldType.INTEGER);
        types.put("PrzydzialKiedy", Struct.FieldType.DATE);
        types.put("PrzydzialPosId", Struct.FieldType.INTEGER);
        types.put("EmisjaKiedy", Struct.FieldType.DATE);
        types.put("EmisjaPosId", Struct.FieldType.INTEGER);
        types.put("SpalenieKiedy", Struct.FieldType.DATE);
        types.put("SpaleniePosId", Struct.FieldType.INTEGER);
        return types;
    }

    public String getCode() {
        return code;
    }

    /**
     * Sets status code 3 and stamps the current time and the given station. The earlier stages are
     * neither checked nor cleared.
     */
    public void markBurned(final Integer worksPlaceId) {
        status = CouponStatus.skdrsSpalony;
        burnedDate = DateUtils.now();
        burnedPosId = worksPlaceId;
    }

    /**
     * Sets status code 2 with the current time; calling it again overwrites the earlier issue time
     * and station.
     */
    public void markIssued(final Integer worksPlaceId) {
        status = CouponStatus.skdrsWyemitowany;
        issuedDate = DateUtils.now();
        issuedPosId = worksPlaceId;
    }

    @Override
    public int getId() {
        return posCouponId;
    }

    @Override
    public void setId(int id) {
        posCouponId = id;
    }

    @Override
    public String buildUpdateSql() {
        return "UPDATE PosKuponDRS SET ExtOperator = :ExtOperator, KodKuponu = :KodKuponu, Status = :Status,"
            + " PrzydzialKiedy = :PrzydzialKiedy, PrzydzialPosId = :PrzydzialPosId,"
            + " EmisjaKiedy = :EmisjaKiedy, EmisjaPosId = :EmisjaPosId,"
            + " SpalenieKiedy = :SpalenieKiedy, SpaleniePosId = :SpaleniePosId, LastUpdate = GETDATE()"
            + " WHERE PosKuponId = :PosKuponId";
    }

    @Override
    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> params = new ArrayList<>();
        params.add(ValueFactory.createIntValue("PosKuponId", posCouponId));
        params.add(ValueFactory.createString("KodKuponu", code));
        // Status is stored by its numeric code, e.g. skdrsWyemitowany as 2.
        params.add(ValueFactory.createIntValue("Status", status.getCode()));
        params.add(ValueFactory.createTimestamp("PrzydzialKiedy", allocatedDate));
        params.add(ValueFactory.createIntegerValue("PrzydzialPosId", allocatedPosId));
        // A stage not yet reached gets a value built from its name and type alone, instead of a
        // date or station.
        params.add(issuedDate != null
            ? ValueFactory.createTimestamp("EmisjaKiedy", issuedDate)
            : ValueFactory.createValue("EmisjaKiedy", TypedValue2.ValueType.TIMESTAMP));
        params.add(issuedPosId != null
            ? ValueFactory.createIntegerValue("EmisjaPosId", issuedPosId)
            : ValueFactory.createValue("EmisjaPosId", TypedValue2.ValueType.INTEGER));
        params.add(burnedDate != null
            ? ValueFactory.createTimestamp("SpalenieKiedy", burnedDate)
            : ValueFactory.createValue("SpalenieKiedy", TypedValue2.ValueType.TIMESTAMP));
        params.add(burnedPosId != null
            ? ValueFactory.createIntegerValue("SpaleniePosId", burnedPosId)
            : ValueFactory.createValue("SpaleniePosId", TypedValue2.ValueType.INTEGER));
        // ExtOperator is always sent this way, with nothing taken from the coupon.
        params.add(ValueFactory.createValue("ExtOperator", TypedValue2.ValueType.STRING));
        return params;
    }

    /**
     * The flag is not used; PosKuponId is never inserted, and Creation and LastUpdate get
     * GETDATE().
     */
    @Override
    public String buildInsertSql(boolean b) {
        return "INSERT INTO PosKuponDRS (ExtOperator, KodKuponu, Status, PrzydzialKiedy, PrzydzialPosId,"
            + " EmisjaKiedy, EmisjaPosId, SpalenieKiedy, SpaleniePosId, Creation, LastUpdate) VALUES (:ExtOperator,"
            + " :KodKuponu, :Status, :PrzydzialKiedy, :PrzydzialPosId,"
            + " :EmisjaKiedy, :EmisjaPosId, :SpalenieKiedy, :SpaleniePosId, GETDATE(), GETDATE())";
    }

    /**
     * Maps the numbers stored in the Status column. Coupon methods set only skdrsPrzydzielony,
     * skdrsWyemitowany and skdrsSpalony; the other two arise only from fromCode.
     */
    enum CouponStatus {
        skdrsUsuniety(0),
        skdrsPrzydzielony(1),
        skdrsWyemitowany(2),
        skdrsSpalony(3),
        skdrsPrzedawniony(4);

        private int code;

        CouponStatus(int code_) {
            code = code_;
        }

        /**
         * Searches values() in order; an unmatched code, e.g. 7, returns skdrsUsuniety, the same
         * result as code 0.
         */
        public static CouponStatus fromCode(int code_) {
            for (CouponStatus step: values()) {
                if (step.code == code_) {
                    return step;
                }
            }
            return skdrsUsuniety;
        }

        public int getCode() {
            return code;
        }
    }
}
