/*
 * Holds one configurable parameter: its key, kind, label and default, plus the choices and options
 * for list kinds and a min/max range for integers. Each of the three constructors matches one
 * factory in ParamDefs. A loader later stores the current value through setValue or, for indexed
 * lists, through setIndex. Both of those turn bad input into an exception or a replacement value
 * instead of keeping it.
 */
package params;

import fiscal.text.StringUtils;

class ParamDefImpl implements ParamDef {

    private Type2 type;
    private String key = "",  label = "";
    private String defaultValue;
    /**
     * Both arrays start empty rather than null. The first constructor leaves options at this empty
     * value, and the second does the same.
     */
    private String[] choices = new String[]{};
    private String[] options = new String[]{};

    private int	minValue = 0, maxValue = 0;

    private String value = null;
    /**
     * The flag only matters in setValue. The second constructor checks the default against the
     * range whatever this flag says.
     */
    private boolean ranged = true;

    /**
     * Here defaultValue is an index, and the default becomes the choice at that position. It must
     * lie in 0..choices.length-1, or the array access throws. Example: index 1 with {"A","B"}
     * gives default "B".
     */
    ParamDefImpl(String key, Type2 type, String label, int defaultValue, String[] choices) {
        this.key = key;
        this.type = type;
        this.label = label;
        this.defaultValue = choices[defaultValue];
        this.choices = choices;
        this.minValue = 0;
        this.maxValue = 0;
    }

    ParamDefImpl(String key, Type2 type, String label, String defaultValue, int min, int max, boolean ranged) {
        this.key = key;
        this.type = type;
        this.label = label;
        this.defaultValue = defaultValue;
        this.choices = new String[]{};
        this.minValue = min;
        this.maxValue = max;
        this.ranged = ranged;
        // An integer default outside <min,max> is reported on stderr and replaced by min. Example:
        // min 1, max 10 and default "15" parsing to 15 give default "1".
        if (type == Type2.vt_Integer) {
            int iv = StringUtils.parseIntOr(defaultValue, minValue);
            if (iv < minValue || iv > maxValue) {
                System.err.println(String.format("Wartość parametru %s typu %s -> %d jest z poza wymaganego zakresu <%d,%d>",
                        "TSingleParamDef", Type2.vt_Integer.name(), iv, this.minValue, this.maxValue));
                this.defaultValue = "" + minValue;
            }
        }
    }

    ParamDefImpl(String key, Type2 type, String label, String defaultValue, String[] choices, String[] options) {
        this.key = key;
        this.type = type;
        this.label = label;
        this.defaultValue = defaultValue;
        this.choices = choices;
        this.options = options;
        this.minValue = 0;
        this.maxValue = 0;
    }

    @Override
    public Type2 getType() {
        return type;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setIndex(int index) {
        if (type != Type2.vt_IndexedList)
            throw new UnsupportedOperationException("Parametr nie jest indeksowalny");
        // An index at or past the end raises IndexOutOfBoundsException. A valid index stores the
        // choice text, not the number, as the value.
        if (index >= choices.length)
            throw new IndexOutOfBoundsException();
        value = choices[index];
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String[] getOptions() {
        return options;
    }

    @Override
    public String[] getChoices() {
        return choices;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
        // Other kinds keep any string as given. For vt_Integer with ranged set, a value outside
        // <min,max> is reported on stderr and replaced by min. Example: range <1,10> and "0" give
        // "1".
        if (type == Type2.vt_Integer) {
            int iv = StringUtils.parseIntOr(value, minValue);
            if (ranged && (iv < minValue || iv > maxValue)) {
                System.err.println(String.format("Wartość parametru %s typu %s -> %d jest z poza wymaganego zakresu <%d,%d>",
                        "TSingleParamDef", Type2.vt_Integer.name(), iv, minValue, maxValue));
                this.value = "" + minValue;
            }
        }
    }

    @Override
    public String getKey() {
        return key;
    }
}
