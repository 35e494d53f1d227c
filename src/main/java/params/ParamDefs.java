/*
 * Static factories that hide ParamDefImpl behind the ParamDef interface. There is one per
 * constructor shape: indexed list, integer range, and choices with options.
 */
package params;

@SuppressWarnings("WeakerAccess")
public class ParamDefs {

    public static ParamDef createIndexed(String key, ParamDef.Type2 type, String label, int index, String[] choices) {
        return new ParamDefImpl(key, type, label, index, choices);
    }

    /**
     * This always builds a ranged definition, so setValue on a vt_Integer resets out-of-range
     * values to min. Other types ignore min and max.
     */
    public static ParamDef createIntRange(String key, ParamDef.Type2 type, String label,
                                          String defaultValue, int min, int max) {
        return new ParamDefImpl(key, type, label, defaultValue,
                min, max, true);
    }

    public static ParamDef createOptions(String key, ParamDef.Type2 type, String label, String defaultValue, String[] choices, String[] options) {
        return new ParamDefImpl(key, type, label, defaultValue, choices, options);
    }
}
