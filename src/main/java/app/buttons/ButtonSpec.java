package app.buttons;

/**
 * One sale-screen button known to the ButtonRegistry: its action, the description texts (button,
 * short, long) and icon attribute, the keys it takes in each of the four layouts, its default
 * parameter and title, and the click guard (false hides the button from the sale maps).
 */
public class ButtonSpec {

	private final ActionType actionType;
	private int buttonDescription;
	private int shortDescription;
	private int longDescription;
	private int icon;
	private final SaleButton[][] layoutKeys;
	private String parameter;
	private String title;
	private boolean enabled;
	// Background colour index chosen for the key (-1: the default background).
	private int color = -1;

	ButtonSpec(ActionType actionType, int buttonDescription, int shortDescription, int longDescription, int icon,
			SaleButton layout1, SaleButton layout2, SaleButton layout3, SaleButton layout4,
			String parameter, String title, boolean enabled) {
		this(actionType, buttonDescription, shortDescription, longDescription, icon,
				new SaleButton[]{layout1}, new SaleButton[]{layout2}, new SaleButton[]{layout3}, new SaleButton[]{layout4},
				parameter, title, enabled);
	}

	ButtonSpec(ActionType actionType, int buttonDescription, int shortDescription, int longDescription, int icon,
			SaleButton[] layout1, SaleButton[] layout2, SaleButton[] layout3, SaleButton[] layout4,
			String parameter, String title, boolean enabled) {
		this.actionType = actionType;
		this.buttonDescription = buttonDescription;
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
		this.icon = icon;
		this.layoutKeys = new SaleButton[][]{layout1, layout2, layout3, layout4};
		this.parameter = parameter;
		this.title = title;
		this.enabled = enabled;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public boolean isEnabled() {
		return enabled;
	}

	void resetClickGuard(boolean enabled) {
		this.enabled = enabled;
	}

	void setButtonDescription(int buttonDescription) {
		this.buttonDescription = buttonDescription;
	}

	void setShortDescription(int shortDescription) {
		this.shortDescription = shortDescription;
	}

	void setLongDescription(int longDescription) {
		this.longDescription = longDescription;
	}

	void setIcon(int icon) {
		this.icon = icon;
	}

	/** A copy to be set up as one key's own definition (parameter, title, colour). */
	public ButtonSpec copy() {
		ButtonSpec spec = new ButtonSpec(actionType, buttonDescription, shortDescription, longDescription, icon,
				layoutKeys[0], layoutKeys[1], layoutKeys[2], layoutKeys[3], parameter, title, enabled);
		spec.color = color;
		return spec;
	}

	/** Whether the button takes the key in the registry's layout (0..3). */
	boolean takesKey(int layout, SaleButton key) {
		for (SaleButton k : layoutKeys[layout]) {
			if (k == key) {
				return true;
			}
		}
		return false;
	}

	/** Theme attribute of the button's icon. */
	public int getIconAttr() {
		return icon;
	}

	/** The action's parameter: product code, payment form, group, discount, application, panel. */
	public String getParameter() {
		return parameter == null ? "" : parameter;
	}

	public void setValue(String parameter) {
		this.parameter = parameter;
	}

	/** The title the cashier gave the key; it may hold the #TotalInCurrency# template. */
	public String getTemplate() {
		return title == null ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The caption shown on the key: the string id of the action's button description. */
	public int getCaption() {
		return buttonDescription;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
