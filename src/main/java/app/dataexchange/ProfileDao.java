/*
 * Static data access for operator profiles and their configuration rows, sharing one
 * SQLiteDatabase field that initialize must fill before any other method is called. Each method
 * writes SQL with named placeholders, builds a matching NamedValue list through ValueFactory and
 * passes both to SqlHelper. Failures inside the try blocks are rethrown as DatabaseException with
 * the cause attached, so callers handle one exception type.
 */
package app.dataexchange;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import app.catalog.OperatorProfile;

import app.db.DatabaseException;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;

import app.db.result.Cursor2;
import app.db.result.Struct;

public class ProfileDao {
    /**
     * Returns the ProfileId of the first row whose Type equals the argument, or null when no row
     * matches.
     */
    public static Integer findOperatorProfileId(int type) throws DatabaseException {
        Cursor2 rs = null;

        try {
            String selectProfileId = "SELECT ProfileId FROM OperatorProfile WHERE Type = :RoleType";

            // Declares the column type so the cursor can read ProfileId back as an integer.
            HashMap<String, Struct.FieldType> fields = new HashMap<String, Struct.FieldType>();
            fields.put("ProfileId", Struct.FieldType.INTEGER);

            ArrayList<NamedValue> params = new ArrayList<NamedValue>();
            params.add(ValueFactory.createIntValue("RoleType", type));

            rs = SqlHelper.query(database, selectProfileId, params, fields);

            Integer id;

            // Only the first row is read, so if several profiles share a Type, the one returned
            // depends on row order.
            if (rs.next()) {
                id = rs.current().getInteger("ProfileId");
            } else {
                id = null;
            }

            return id;
        } catch (Exception ex) {
            throw new DatabaseException(
                    "Błąd podczas odczytu profilu operatora z bazy.", ex);
        } finally {
            // rs is still null when the query itself threw, so only an opened cursor is closed.
            if (rs != null)
                rs.close();
        }
    }

    /**
     * Stores the role code, name and external id, and returns the int that
     * SqlHelper.insertAndGetId gives back.
     */
    public static int insertOperatorProfile(OperatorProfile operatorProfile) throws DatabaseException {
        try {
            String query = "INSERT INTO OperatorProfile (Type, Name, ExternalId, Creation, LastUpdate)" +
                    " VALUES (:Type, :Name, :ExternalId, GETDATE(), GETDATE())";
            ArrayList<NamedValue> params = new ArrayList<NamedValue>();
            params.add(ValueFactory.createIntValue("Type", operatorProfile.getRole().getCode()));
            params.add(ValueFactory.createString("Name", operatorProfile.getName()));
            params.add(ValueFactory.createString("ExternalId", operatorProfile.getExternalId()));

            return SqlHelper.insertAndGetId(database, query, params, "");
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Null until initialize runs, and every method uses it as is.
     */
    private static SQLiteDatabase database;

    public static void initialize(SQLiteOpenHelper sqLiteOpenHelper) {
        // getWritableDatabase opens the database, creating or upgrading it through the helper when
        // needed.
        database = sqLiteOpenHelper.getWritableDatabase();
    }


    public static void deleteOperatorProfile(Integer profileId) throws DatabaseException {

        // Checked before the try block, so this DatabaseException reaches the caller unwrapped.
        if (profileId == null) {
            throw new DatabaseException("Nie można usunąć profilu. ProfileId = null");
        }

        try {
            String query = "DELETE FROM OperatorProfile WHERE ProfileId = :ProfileId";

            ArrayList<NamedValue> params = ValueFactory.singleIntList("ProfileId", profileId);

            SqlHelper.insertAndGetId(database, query, params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Removes every configuration row of the profile. saveProfileConfig only inserts, so earlier
     * rows stay unless this runs first.
     */
    public static void deleteProfileConfig(Integer profileId) throws DatabaseException {

        if (profileId == null) {
            throw new DatabaseException("Nie można usunąć konfiguracji profilu. ProfileId = null");
        }

        try {
            String query = "DELETE FROM ProfileConfig WHERE ProfileId = :ProfileId";

            ArrayList<NamedValue> params = ValueFactory.singleIntList("ProfileId", profileId);

            SqlHelper.insertAndGetId(database, query, params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Splits value into rows that share ProfileId, lowercased ParamGroup and ParamName, and differ
     * by Ordinal. An empty value writes no rows. A null value fails, as does a null paramGroup
     * when value has text, and either failure is rethrown as DatabaseException.
     */
    public static void saveProfileConfig(Integer profileId, String paramGroup, String paramName, String value) throws DatabaseException {

        if (profileId == null) {
            throw new DatabaseException("Nie można usunąć konfiguracji profilu. ProfileId = null");
        }

        try {
            String query = "INSERT INTO ProfileConfig(ProfileId, ParamGroup, ParamName, Ordinal, ParamValue, LastUpdate)" +
                    " VALUES(:ProfileId, :ParamGroup, :ParamName, :Ordinal, :ParamValue, GETDATE())";

            // the value is stored as consecutive rows of at most 255 characters
            int ordinal = 0;
            while (value.length() > 0) {
                String part;

                // For a 600-character value the loop writes ordinal 0 with characters 0-254,
                // ordinal 1 with 255-509 and ordinal 2 with the last 90.
                if (value.length() > 255) {
                    part = value.substring(0, 255);
                    value = value.substring(255);
                } else {
                    part = value.substring(0);
                    value = "";
                }

                ArrayList<NamedValue> params = new ArrayList<NamedValue>();
                params.add(ValueFactory.createIntegerValue("ProfileId", profileId));
                params.add(ValueFactory.createString("ParamGroup", paramGroup.toLowerCase()));
                params.add(ValueFactory.createString("ParamName", paramName));
                params.add(ValueFactory.createIntValue("Ordinal", ordinal));
                params.add(ValueFactory.createString("ParamValue", part));

                SqlHelper.insertAndGetId(database, query, params, null);


                    // For this one name, matched ignoring case, the chunk just inserted is written
                    // again by an UPDATE that matches on name, profile and ordinal but not on
                    // group.
                    if (paramName.equalsIgnoreCase("HideButtonsWithUnavailableAction")){
                        String query2 = "Update ProfileConfig set ParamValue=:paramValue where ParamName = :paramName" +
                                " and ProfileId = :profileId and Ordinal = :ordinal";

                        params = new ArrayList<NamedValue>();
                        params.add(ValueFactory.createString("paramValue", part));
                        params.add(ValueFactory.createString("paramName", paramName));
                        params.add(ValueFactory.createIntegerValue("profileId", profileId));
                        params.add(ValueFactory.createIntValue("ordinal", ordinal));

                        SqlHelper.insertAndGetId(database, query2, params, null);
                    }




                // Incremented after every chunk, so ordinals run 0, 1, 2 in the order the text was
                // cut.
                ++ordinal;
            }
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }
}
