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
        settings().flush();
    }

    /** The registry's definition of the action, the template of a new key definition. */
    public ButtonSpec getDefault(ActionType action) {
        ButtonSpec spec = ButtonRegistry.getInstance().getButtonByAction(action);
        return spec != null ? spec : ButtonRegistry.nullButton;
    }

    /** The registry's default definition of the key. */
    public ButtonSpec getDefaultDefinition(SaleButton key) {
        ButtonSpec spec = ButtonRegistry.getInstance().getButtonBySale(key);
        if (spec == null) {
            // a key of the sale panels (A, B, D...): the button that takes it in this device's layout
            int layout = keyLayout();
            for (ButtonSpec candidate : ButtonRegistry.getInstance().getButtonList()) {
                if (candidate.isEnabled() && candidate.takesKey(layout, key)) {
                    spec = candidate;
                    break;
                }
            }
        }
        return spec != null ? spec : ButtonRegistry.nullButton;
    }

    /**
     * The registry's key layout (0..3) of this device, by the sale panel SaleButtonsFragment shows:
     * the portrait terminals' panel, the standard one, the K17 Next family's and the K19 One family's.
     */
    private static int keyLayout() {
        device2.DeviceTypeDetector.DeviceType type = AppContext.getInstance().getDeviceDetector().getDeviceType();
        if (type.isOneOf(device2.DeviceTypeDetector.DeviceType.K17_Next, device2.DeviceTypeDetector.DeviceType.K17_NextOnline,
                device2.DeviceTypeDetector.DeviceType.K30_NextPro))
            return 2;
        if (type.isOneOf(device2.DeviceTypeDetector.DeviceType.K19_One, device2.DeviceTypeDetector.DeviceType.K31_OnePro,
                device2.DeviceTypeDetector.DeviceType.NexGo, device2.DeviceTypeDetector.DeviceType.AldelinSDF64))
            return 3;
        if (type.isOneOf(device2.DeviceTypeDetector.DeviceType.SunmiPortrait, device2.DeviceTypeDetector.DeviceType.K2Pay,
                device2.DeviceTypeDetector.DeviceType.Pax))
            return 0;
        return 1;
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
