/*
 * Base for a named parameter set. A subclass fills params in defineParams, and then each
 * definition's current value is read from the SettingsStore under getSection() and the
 * definition's key, falling back to its default. The constructor fixes this order, so defineParams
 * runs before the subclass's own field initializers and constructor body.
 */
package params;

import java.util.ArrayList;

import app.report.SettingsStore;

/**
 * Baza parametrów noszących wspólne zasady.
 */
public abstract class ParamsBase implements ParamSource {

    private final SettingsStore values;
    protected final ArrayList<ParamDef> params = new ArrayList<>();

    public ParamsBase(SettingsStore values) {
        this.values = values;
        defineParams();
        loadValues();
    }

    /**
     * Finds the default's position among the choices, which becomes the fallback stored index.
     * Example: choices {"A","B"} with default "B" give 1; a default that is not found gives 0.
     */
    private int indexOfDefault(ParamDef def) {
        String[] options = def.getChoices();
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(def.getDefaultValue())) return i;
        }
        return 0;
    }

    private void loadValues() {
        String value;
        for (ParamDef def : params) {
            switch (def.getType()) {
                case vt_String:
                case vt_StringList:
                case vt_StringPassword:
                case vt_StringValuesList:
                case vt_StringPort:
                    value = values.readStringOr(getSection(), def.getKey(),
                            def.getDefaultValue());
                    break;
                // The default string must parse as an integer here, or Integer.valueOf throws and
                // construction fails.
                case vt_Integer:
                    value = String.valueOf(values.readIntOr(getSection(), def.getKey(),
                            Integer.valueOf(def.getDefaultValue())));
                    break;
                // Indexed lists are stored as an index. setIndex turns it into the choice text,
                // and continue skips the setValue below.
                case vt_IndexedList:
                    def.setIndex(values.readIntOr(getSection(), def.getKey(),
                            indexOfDefault(def)));
                    continue;
                default:
                    throw new RuntimeException("Taki typ parametru nie jest obsługiwany " + def.getType().toString());
            }
            def.setValue(value);
        }
    }

    @Override
    public ParamDef[] getParams() {
        // Each call returns a new array holding the same definition objects.
        return params.toArray(new ParamDef[params.size()]);
    }

    protected abstract void defineParams();
}
