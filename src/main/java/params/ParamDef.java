package params;

/**
 * Definition of one setting: key, type, label, default and allowed choices.
 */
public interface ParamDef {

    enum Type2 {

        vt_String, ///< String
        vt_Integer, ///< Liczba całkowita.
        vt_IndexedList, ///< Lista z wybieranymi elementami indeksowanymi.
        vt_StringList, ///< Lista stringów.
        vt_StringValuesList, ///< Lista elementów do wyboru.
        vt_StringPassword, ///< Tekst przeznaczony jako klucz.
        vt_StringPort ///< Numer portu.
    }

    String getKey();
    Type2 getType();
    String getLabel();
    String getDefaultValue();
    String[] getOptions();
    String[] getChoices();
    void setValue(String value);
    void setIndex(int index);
}
