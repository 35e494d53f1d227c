package app.buttons;

import java.util.EnumMap;

import app.ui.AppContext;
import app.ui.PrefsStore;

/**
 * The sale keys as set up on the sale screen (long press on a key): each key's own definition
 * (action, parameter, title, colour), else the registry's default for that key. Kept in the
 * settings, section SaleButtons, one entry per key: action, parameter, title and colour separated
 * by tabs.
 */
public class ButtonConfig {

    private static final String SECTION = "SaleButtons";

    private static ButtonConfig instance;

    private final EnumMap<SaleButton, ButtonSpec> buttons = new EnumMap<>(SaleButton.class);

    public static synchronized ButtonConfig getInstance() {
        if (instance == null) {
            instance = new ButtonConfig();
        }
        return instance;
    }

    /** The key's definition: the one set up for it, else a copy of the registry's default. */
    public synchronized ButtonSpec getButton(SaleButton key) {
        ButtonSpec spec = buttons.get(key);
        if (spec == null) {
            spec = read(key);
            if (spec == null) {
                spec = getDefaultDefinition(key).copy();
            }
            buttons.put(key, spec);
        }
        return spec;
    }

    /** Sets the key's definition and stores it in the settings. */
    public synchronized void setButton(SaleButton key, ButtonSpec spec) {
        buttons.put(key, spec);
        settings().writeString(SECTION, key.name(), spec.getActionType().name() + "\t" + spec.getParameter()
                + "\t" + spec.getTemplate() + "\t" + spec.getColor());
    }

    /** The registry's definition of the action, the template of a new key definition. */
    public ButtonSpec getDefault(ActionType action) {
        ButtonSpec spec = ButtonRegistry.getInstance().getButtonByAction(action);
        return spec != null ? spec : ButtonRegistry.nullButton;
    }

    /** The registry's default definition of the key. */
    public ButtonSpec getDefaultDefinition(SaleButton key) {
        ButtonSpec spec = ButtonRegistry.getInstance().getButtonBySale(key);
        return spec != null ? spec : ButtonRegistry.nullButton;
    }

    private ButtonSpec read(SaleButton key) {
        String value = settings().getString(SECTION, key.name(), null);
        if (value == null) {
            return null;
        }
        String[] parts = value.split("\t", -1);
        try {
            ButtonSpec spec = getDefault(ActionType.valueOf(parts[0])).copy();
            spec.setValue(parts.length > 1 ? parts[1] : "");
            spec.setTitle(parts.length > 2 ? parts[2] : "");
            spec.setColor(parts.length > 3 ? Integer.parseInt(parts[3]) : -1);
            return spec;
        } catch (IllegalArgumentException e) {
            // an entry of an action this version does not know: the key keeps its default
            return null;
        }
    }

    private static PrefsStore settings() {
        return AppContext.getSettings();
    }
}
