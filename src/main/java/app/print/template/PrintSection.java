/*
 * Template section described by kind, order, nesting level and visibility flags, holding child
 * sections and elements so that sections can nest.
 */
package app.print.template;

public interface PrintSection {

	public enum SectionKind {
		Basic,
		NotFirstPageHeader,
		TableHeader,
		TableLine,
		TableFooter,
		PageFooter
	}

	SectionKind getKind();

	int getOrder();

	boolean isRepeating();

	int getLevel();

	boolean isVisible();

	PrintSection[] getChildren();

	PrintElement[] getElements();

	String getName();

	boolean isOptional();

}
