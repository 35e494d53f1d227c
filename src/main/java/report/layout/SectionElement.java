package report.layout;

import app.print.template.PrintElement;
import app.print.template.PrintSection;

/**
 * Element drukowanej sekcji
 * 
 *
 */
final class SectionElement implements PrintSection {

	/**
	 * Fields follow the constructor's parameter names, not the names used by
	 * ReportElementFactory.newSection. For example, the section height is stored in level, and the
	 * width (-1 when unset) in order.
	 */
	private final String name;
	private final PrintElement[] elements;
	private final PrintSection[] children;
	private final int level;	
	private final SectionKind kind;
	private final boolean optional;
	private final int order;
	private final boolean repeating;
	private final boolean visible;
	
	/**
	 * Tworzenie obiektu drukowanej sekcji
	 * 
	 * @param name - nazwa
	 * @param elements - elementy sekcji
	 * @param level - wysokosc sekcji
	 * @param order - szerokosc sekcji
	 * @param kind - rodzaj sekcji
	 * @param optional - czy sekcja prowadzaca strony
	 * @param repeating - czy drukowac tresc sekcji na kolejnych stronach
	 * @param children - sekcje zagniezdzone
	 * @param visible - czy drukowac nieparzyste wiersze wyszarzone
	 */
	SectionElement(final String name, final PrintElement[] elements, int level, int order, final SectionKind kind, boolean optional, boolean repeating, final PrintSection[] children, boolean visible) {
		
		// The arrays are stored as given, not copied, so the getters return the same arrays.
		this.name = name;			
		this.elements = elements;		
		this.level = level;
		this.order = order;
		this.kind = kind;
		this.optional = optional;
		this.repeating = repeating;
		this.children = children;
		this.visible = visible;
	}	
	
	@Override
	public SectionKind getKind() {

		return kind;
	}

	@Override
	public int getOrder() {

		return order;
	}

	@Override
	public boolean isRepeating() {

		return repeating;
	}

	@Override
	public int getLevel() {

		return level;
	}

    /**
     * Carries the printOddLinesGreyed flag passed by the factory.
     */
    @Override
    public boolean isVisible() {
        return visible;
    }
    
	@Override
	public PrintSection[] getChildren() {

		return children;
	}

	@Override
	public PrintElement[] getElements() {

		return elements;
	}

	@Override
	public String getName() {

		return name;
	}

	/**
	 * Carries the isPageLeadSection flag passed by the factory.
	 */
	@Override
	public boolean isOptional() {
		
		return optional;
	}

}
