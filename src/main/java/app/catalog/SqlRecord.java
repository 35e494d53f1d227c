package app.catalog;

import app.db.param.NamedValue;
import java.util.ArrayList;

/**
 * Interfejs umożliwiający wywołanie zapisu do bazy.
 * Implementowany przez obiekty zapisywane do bazy
 */
public interface SqlRecord {
    /**
     * Numeric key used to choose between update and insert and to store the generated key back.
     */
    int getId();
    void setId(int id);
    String buildUpdateSql();
    ArrayList<NamedValue> toParams();
    /**
     * withKey says whether the key column is supplied; implementations may ignore it.
     */
    String buildInsertSql(boolean withKey);
}
