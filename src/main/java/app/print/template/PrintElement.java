/*
 * Base contract for every template print element: its kind (such as static or dynamic text, lines,
 * images, page numbers or a barcode), text, anchor corner, value and style.
 */
package app.print.template;

public interface PrintElement {

	public enum Anchor {
		atLeftTop,
		atRightTop,
		atLeftBottom,
		atRightBottom
	}

	public enum ElementType {
		ftStaticText,
		ftDynamicText,
		ftBoxLine,
		ftLine,
		ftImage,
		ftImageDynamic,
		ftCopyName,
		ftPageNo,
		ftPageCount,
		ftBarcode
	}

	ElementType getTemplate();

	String getText();

	Anchor getAnchor();

	Object getValue();

	Object getStyle();

}
