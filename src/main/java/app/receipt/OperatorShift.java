/*
 * Holds one operator shift row and converts it both ways between the data layer and SQL. The
 * Struct constructor reads columns by the names and types listed in fieldTypes and turns integer
 * codes into enums through fromCode. toParameters produces the named values consumed by both
 * insertSql and updateSql. The INSERT uses every parameter except ShiftId, which only the UPDATE's
 * WHERE clause uses, and both statements let the database fill LastUpdate with GETDATE().
 */
package app.receipt;

import app.catalog.OperatorProfile;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.db.result.UdrException;
import datetime.CalendarDate;
import datetime.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rekord zmiany operatora używany przez warstwę danych.
 */
public class OperatorShift {
    /**
     * Each constant carries the integer stored in the Type column, and its name prefix repeats
     * that code.
     */
    public enum OperatorType {
        tp00_Cashier(0),
        tp01_CashierOffline(1),
        tp02_Supervisor(2),
        tp03_Manager(3),
        tp04_Service(4),
        tp99_Unknown(99);

        private final int code;

        OperatorType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear scan over the constants; a code with no match, such as 5, yields tp99_Unknown
         * rather than an exception.
         */
        public static OperatorType fromCode(int code) {
            for (OperatorType item : values()) {
                if (item.code == code) {
                    return item;
                }
            }
            return tp99_Unknown;
        }

        /**
         * Maps library roles to local types. No role maps to tp01_CashierOffline, and any role not
         * listed in the switch falls through to tp99_Unknown.
         */
        public static OperatorType fromLibraryType(OperatorProfile.OperatorRole type) {
            switch (type) {
                case Cashier:
                    return tp00_Cashier;
                case Supervisor:
                    return tp02_Supervisor;
                case Manager:
                    return tp03_Manager;
                case Service:
                    return tp04_Service;
            }
            return tp99_Unknown;
        }
    }

    public enum ShiftStatus {
        st00_Open(0),
        st02_Locked(2),
        st04_DayClosed(4),
        st99_Unknown(99);

        private final int code;

        ShiftStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Only codes 0, 2 and 4 map to a real status; any other code, including 1 and 3, becomes
         * st99_Unknown.
         */
        public static ShiftStatus fromCode(int code) {
            for (ShiftStatus item : values()) {
                if (item.code == code) {
                    return item;
                }
            }
            return st99_Unknown;
        }
    }

    public final int operatorId;

    public final int shiftId;

    public final CalendarDate shiftStart;

    public final CalendarDate shiftStop;

    public final ShiftStatus shiftStatus;

    public final OperatorType operatorType;

    public final String externalId;

    public OperatorShift(int operatorId, int shiftId, CalendarDate shiftStart, CalendarDate shiftStop, ShiftStatus shiftStatus, OperatorType operatorType) {
        this.operatorId = operatorId;
        this.shiftId = shiftId;
        this.shiftStart = shiftStart;
        this.shiftStop = shiftStop;
        this.shiftStatus = shiftStatus;
        this.operatorType = operatorType;
        // ExternalId is never null in any constructor, so toParameters always binds a string.
        this.externalId = "";
    }

    /**
     * Placeholder shift: both ids are -1, status and type are unknown, and start and stop are both
     * set to the current time.
     */
    public OperatorShift() {
        this.operatorId = -1;
        this.shiftId = -1;
        this.shiftStart = DateUtils.now();
        this.shiftStop = DateUtils.now();
        this.shiftStatus = ShiftStatus.st99_Unknown;
        this.operatorType = OperatorType.tp99_Unknown;
        this.externalId = "";
    }

    public OperatorShift(Struct s) throws UdrException {
        this.operatorId = s.getInteger("OperatorId");
        this.shiftId = s.getInteger("ShiftId");
        this.shiftStart = DateUtils.fromDate(s.getDate("ShiftStart"));
        // ShiftStop stays null when the column is missing from the Struct or holds null, so
        // readers of shiftStop must handle null; the other constructors never leave it null.
        this.shiftStop = s.hasField("ShiftStop") && s.getValue2("ShiftStop") != null ? DateUtils.fromDate(s.getDate("ShiftStop")) : null;
        this.shiftStatus = ShiftStatus.fromCode(s.getInteger("ShiftStatus"));
        this.operatorType = OperatorType.fromCode(s.getInteger("Type"));
        String ext = s.getString("ExternalId");
        this.externalId = ext == null ? "" : ext;
    }

    /**
     * Lists the columns with their types for reading rows; MaxShiftId is included although this
     * class's constructor does not read it.
     */
    public static HashMap<String, Struct.FieldType> fieldTypes() {
        HashMap<String, Struct.FieldType> types = new HashMap<>();
        types.put("OperatorId", Struct.FieldType.INTEGER);
        types.put("ShiftId", Struct.FieldType.INTEGER);
        types.put("ShiftStart", Struct.FieldType.DATE);
        types.put("ShiftStop", Struct.FieldType.DATE);
        types.put("ShiftStatus", Struct.FieldType.INTEGER);
        types.put("Type", Struct.FieldType.INTEGER);
        types.put("MaxShiftId", Struct.FieldType.INTEGER);
        types.put("ExternalId", Struct.FieldType.STRING);

        return types;
    }

    public String insertSql() {
        return "INSERT INTO OperatorShift(OperatorId, ShiftStart, ShiftStop, ShiftStatus, Type, ExternalId, LastUpdate) VALUES " +
                "(:OperatorId, :ShiftStart, :ShiftStop, :ShiftStatus, :Type, :ExternalId, GETDATE())";
    }

    public ArrayList<NamedValue> toParameters() {
        ArrayList<NamedValue> parameters = new ArrayList<>();
        parameters.add(ValueFactory.createIntValue("OperatorId", operatorId));
        parameters.add(ValueFactory.createIntValue("ShiftId", shiftId));
        parameters.add(ValueFactory.createTimestamp("ShiftStart", shiftStart));
        parameters.add(ValueFactory.createTimestamp("ShiftStop", shiftStop));
        parameters.add(ValueFactory.createIntValue("ShiftStatus", shiftStatus.getCode()));
        parameters.add(ValueFactory.createIntValue("Type", operatorType.getCode()));
        parameters.add(ValueFactory.createString("ExternalId", externalId));

        return parameters;
    }

    /**
     * Rewrites every column of the row identified by ShiftId, using the same parameter names as
     * toParameters.
     */
    public String updateSql() {
        return "UPDATE OperatorShift SET OperatorId = :OperatorId, " +
                "ShiftStart = :ShiftStart, " +
                "ShiftStop = :ShiftStop, " +
                "ShiftStatus = :ShiftStatus, " +
                "Type = :Type, " +
                "ExternalId = :ExternalId, " +
                "LastUpdate = GETDATE() " +
                "WHERE ShiftId = :ShiftId";
    }
}
