/*
 * Describes an operator profile: a role, a name, an external id and a map from each Permission to
 * an AuthStatus. A profile is built either new from a role and name, or from a Struct row that may
 * carry an "Authorities" table whose name/type rows override the defaults. Both constructors first
 * set every Permission to AVAILABLE. getInsertSql, getUpdateSql and getParamSql give SQL whose
 * placeholders are filled by name from toParams, and the permission map is not part of any of
 * them.
 */
package app.catalog;

import app.auth.AuthHandler;
import app.auth.Permission;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.db.result.Table;
import app.resources.ResourceIds2;

import java.util.ArrayList;
import java.util.HashMap;

public class OperatorProfile {


    /**
     * Lists the profile columns only; the nested Authorities table is not described here.
     */
    public static HashMap<String, Struct.FieldType> getFieldTypes()
    {
        HashMap<String, Struct.FieldType> ftypes = new HashMap<>();

        ftypes.put("ProfileId", Struct.FieldType.INTEGER);
        ftypes.put("Type", Struct.FieldType.INTEGER);

        ftypes.put("Name", Struct.FieldType.STRING);
        ftypes.put("ExternalId", Struct.FieldType.STRING);
        return ftypes;
    }

    // ======== PRIVATE DATA SECTION ========
    private Integer profileId;
    private final OperatorRole role;
    private String name;
    private final String externalId;
    private final HashMap<Permission, AuthHandler.AuthStatus> permissions;
    private static final AuthHandler.AuthStatus defaultState = AuthHandler.AuthStatus.AVAILABLE;

    /**
     * Each role's code is the value stored in the Type column and read back through fromCode.
     */
    public enum OperatorRole
    {
        Cashier(0), Supervisor(1), Manager(2), Service(3);

        private final int code;

        OperatorRole(int code)
        {
            this.code = code;
        }

        /**
         * Any code not matched, e.g. 7, falls back to Cashier.
         */
        static OperatorRole fromCode(int code)
        {
            for (OperatorRole v : values())
            {
                if (v.code == code)
                {
                    return v;
                }
            }
            return Cashier;
        }

        /**
         * Gives the string resource id shown as the role's label.
         */
        public int getLabelRes()
        {
            switch (this)
            {
                case Cashier:
                    return ResourceIds2.roleCashier;
                case Supervisor:
                    return ResourceIds2.roleSupervisor;
                case Manager:
                    return ResourceIds2.roleManager;
                case Service:
                    return ResourceIds2.roleService;
                default:
                    return ResourceIds2.roleOther;
            }
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * The external id starts as an empty string here, whereas the Struct constructor uses null
     * when the field is missing.
     */
    public OperatorProfile(OperatorRole role, String name)
    {
        this.role = role;
        this.name = name;
        this.externalId = "";
        this.permissions = new HashMap<>();
        for (Permission permission : Permission.values())
        {
            this.permissions.put(permission, defaultState);
        }
    }

    public OperatorProfile(Struct struct)
    {
        // Type is unboxed for fromCode, so a null Type throws NullPointerException; an unknown
        // code becomes Cashier.
        this.profileId = (struct.hasField("ProfileId") ? struct.getInteger("ProfileId") : Integer.valueOf(-1));
        this.role = OperatorRole.fromCode(struct.getInteger("Type"));
        this.name = struct.getString("Name");
        this.externalId = (struct.hasField("ExternalId") ? struct.getString("ExternalId") : null);
        this.permissions = new HashMap<>();
        for (Permission permission : Permission.values())
            this.permissions.put(permission, defaultState);

        // The presence check and the read both use the field name "Authorities".
        if (struct.hasField("Authorities")) {
            Table table = struct.getTable("Authorities");
            // Each row names a Permission constant and an AuthStatus constant. A later row for the
            // same permission overwrites an earlier one.
            for (int i = 0; i < table.getCount(); i++) {
                Struct row = (Struct) table.getRow(i);
                String name = row.getString("name");
                String type = row.getString("type");

                // unknown permission or status names are skipped
                try {
                    // valueOf throws for a null name as well as an unknown one, and the catch of
                    // Throwable skips that row too.
                    Permission permission = Permission.valueOf(name);
                    AuthHandler.AuthStatus authStatus = AuthHandler.AuthStatus.valueOf(type);
                    this.permissions.put(permission, authStatus);
                } catch (Throwable ignored) {
                }

            }
        }
    }

    public OperatorRole getRole()
    {
        return this.role;
    }

    /**
     * Falls back to AVAILABLE for a key not in the map, e.g. null. A permission stored with a null
     * state returns null, because the key is present.
     */
    public AuthHandler.AuthStatus getPermission(Permission permission)
    {
        if (this.permissions.containsKey(permission)){
            return this.permissions.get(permission);
        }
        return defaultState;
    }

    public String getExternalId()
    {
        return this.externalId;
    }

    public Integer getProfileId()
    {
        return this.profileId;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Replaces the state for one permission; a null state is stored as given.
     */
    public void setPermission(Permission permission, AuthHandler.AuthStatus state)
    {
        this.permissions.put(permission, state);
    }

    public void setProfileId(int profileId)
    {
        this.profileId = profileId;
    }

    public String getInsertSql()
    {
        // Only a positive id is inserted explicitly; null, 0 or -1 leave the ProfileId column out.
        // For example, id 5 gives "(ProfileId, Type, ..." and ":ProfileId, :Type, ...". Creation
        // and LastUpdate use the database's GETDATE().
        boolean saveId = (this.profileId != null && this.profileId > 0);

        return "INSERT INTO OperatorProfile (" + (saveId ? "ProfileId, " : "") + "Type, Name, ExternalId, Creation, LastUpdate) VALUES (" + (saveId ? ":ProfileId, " : "") + ":Type, :Name, :ExternalId, GETDATE(), GETDATE())";
    }

    /**
     * ProfileId may be null here. Type is taken from the role's code, e.g. 2 for Manager.
     */
    public ArrayList<NamedValue> toParams()
    {
        ArrayList<NamedValue> params = new ArrayList<>();
        params.add(ValueFactory.createIntegerValue("ProfileId", this.profileId));
        params.add(ValueFactory.createString("ExternalId", this.externalId));
        params.add(ValueFactory.createIntValue("Type", this.role.code));
        params.add(ValueFactory.createString("Name", this.name));
        return params;
    }

    /**
     * Of this statement's placeholders, toParams supplies only :ProfileId; ParamGroup, ParamName,
     * Ordinal and ParamValue are not among its values.
     */
    public String getParamSql()
    {
        return "INSERT INTO ProfileConfig (ProfileId, ParamGroup, ParamName, Ordinal, ParamValue, LastUpdate) VALUES (:ProfileId, :ParamGroup, :ParamName, :Ordinal, :ParamValue, GETDATE())";
    }

    /**
     * Leaves Type unchanged, since the role is final and only the name and external id are
     * written.
     */
    public String getUpdateSql()
    {
        return "UPDATE OperatorProfile SET Name = :Name, ExternalId = :ExternalId, LastUpdate = GETDATE() WHERE ProfileId = :ProfileId";
    }
}
