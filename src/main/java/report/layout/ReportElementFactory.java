package report.layout;

import android.graphics.Color;
import android.graphics.Point;

import app.print.template.AlignedElement;
import app.print.template.AlignedElement.Alignment;
import app.print.template.FormattedTextElement;
import app.print.template.PrintElement;
import app.print.template.PrintElement.Anchor;
import app.print.template.PrintElement.ElementType;
import app.print.template.PrintSection;
import app.print.template.PrintSection.SectionKind;
import app.print.template.SizedElement;
import app.print.template.TextElement;

import pdfexport.ReportWriter;

/**
 * Fabryka elementow do formatowanego wydruku
 * 
 *
 */
public final class ReportElementFactory {

	/**
	 * Single outer instance. It is needed only because the element classes are inner classes
	 * created through factory.new.
	 */
	private static final ReportElementFactory factory = new ReportElementFactory();
	
	private ReportElementFactory() {		
	}
	
	/**
	 * Zwraca sekcje wydruku
	 * 
	 * @param name - nazwa sekcji
	 * @param elements - elementy
	 * @param height - wysokosc sekcji
	 * @param level - szerokosc sekcji
	 * @param kind - rodzaj
	 * @param isPageLeadSection - czy sekcja prowadzaca strony
	 * @param printSectionBodyOnSubpages - czy drukowac tresc sekcji na kolejnych stronach
	 * @param childrenSections - dzieci
	 * @param printOddLinesGreyed - czy drukowac nieparzyste wiersze wyszarzone
	 * @return sekcja wydruku
	 */
	public static PrintSection newSection(final String name, 
			final PrintElement[] elements, 
			final int height, 
			final int level, 
			final SectionKind kind,
			final boolean isPageLeadSection,
			final boolean printSectionBodyOnSubpages,
			final PrintSection[] childrenSections,
			final boolean printOddLinesGreyed) {
		
		// The parameters are passed in positional order. SectionElement names them differently:
		// height becomes level, level becomes order, isPageLeadSection becomes optional,
		// printSectionBodyOnSubpages becomes repeating, and printOddLinesGreyed becomes visible.
		return new SectionElement(name, elements, height, level, kind, isPageLeadSection, printSectionBodyOnSubpages, childrenSections, printOddLinesGreyed);		
	}
	
	/**
	 * Zwraca pole statycznego tekstu
	 * 
	 * @param pattern - tekst pola
	 * @param point - polozenie
	 * @param anchor - zakotwiczenie
	 * @param color - czcionka
	 * @param size - szerokosc pola
	 * @param align - wyrownanie
	 * @return obiekt
	 */
	public static FormattedTextElement newStaticTextField(final String pattern, final Point point, final Anchor anchor, final ReportWriter color, final int size, final Alignment align) {
		
		// Static text carries its content in format and has an empty text, which is the reverse of
		// dynamic fields.
		return factory.new TextField(ElementType.ftStaticText, pattern, "", point, anchor, color, size, align);
	}
	
	/**
	 * Tworzenie elementu do drukowania etykiety kopii dokumentu
	 * 
	 * @param point - polozenie
	 * @param anchor - zakotwiczenie
	 * @param color - czcionka
	 * @param size - szerokosc pola
	 * @param align - wyrownanie
	 * @return obiekt
	 */
	public static FormattedTextElement newCopyNameField(final Point point, final Anchor anchor, final ReportWriter color, final int size, final Alignment align) {

		// Copy name, page number and page count fields have no pattern or name. Their content
		// comes from the element type alone.
		return factory.new TextField(ElementType.ftCopyName, "", "", point, anchor, color, size, align);
	}
	
	/**
	 * Tworzenie elementu do drukowania numeru strony
	 * 
	 * @param point - polozenie
	 * @param anchor - zakotwiczenie
	 * @param color - czcionka
	 * @param size - szerokosc pola
	 * @param align - wyrownanie
	 * @return obiekt
	 */
	public static FormattedTextElement newPageNoField(final Point point, final Anchor anchor, final ReportWriter color, final int size, final Alignment align) {

		return factory.new TextField(ElementType.ftPageNo, "", "", point, anchor, color, size, align);
	}
	
	/**
	 * Tworzenie elementu do drukowania ilosci stron
	 * 
	 * @param point - polozenie
	 * @param anchor - zakotwiczenie
	 * @param color - czcionka
	 * @param size - szerokosc pola
	 * @param align - wyrownanie
	 * @return obiekt
	 */
	public static FormattedTextElement newPageCountField(final Point point, final Anchor anchor, final ReportWriter color, final int size, final Alignment align) {

		return factory.new TextField(ElementType.ftPageCount, "", "", point, anchor, color, size, align);
	}
	
	/**
	 * Element pola tekstu dynamicznego
	 * 
	 * @param name - nazwa pola dynamicznego
	 * @param style - polozenie
	 * @param anchor - zakotwiczenie
	 * @param font - czcionka
	 * @param size - szerokosc pola
	 * @param align - wyrownanie
	 * @return element
	 */
	public static AlignedElement newDynamicTextField(final String name, final Point style, final Anchor anchor, final ReportWriter font, final int size, final Alignment align) {
		
		// The dynamic field name goes into text and the format is empty. The Point parameter here
		// is the position, despite its name.
		return factory.new TextField(ElementType.ftDynamicText, "", name, style, anchor, font, size, align);
	}
	
	/**
	 * Element ramki
	 * 
	 * @param x1 - polozenie x
	 * @param y1 - polozenie y
	 * @param x2 - rozmiar x
	 * @param y2 - rozmiar y
	 * @param thickness - grubosc linii
	 * @param anchor - zakotwiczenie
	 * @return element
	 */
	public static SizedElement newBoxLine(int x1, int y1, int x2, int y2, final int thickness, Anchor anchor) {

		// The first point is the position and the second is the size, so x2 and y2 are not an end
		// corner.
		Point style = new Point(x1, y1);
		Point size = new Point(x2, y2);

		return factory.new BoxLineElement(style, size, thickness, anchor);
	}
	
	/**
	 * Element linia
	 * 
	 * @param point - poczatek linii
	 * @param font - koniec linii
	 * @param thickness - grubosc
	 * @return element
	 */
	public static TextElement newLine(final Point point, final Point font, final int thickness) {

		// The point named font is the end of the line.
		return factory.new LineElement(point, font, thickness);
	}

	/**
	 * Element formatowanego pola tekstowego
	 * 
	 */
	private final class TextField implements FormattedTextElement {
		
		private final ElementType type;
		private final String format;
		private final String text;
		private final Point style;
		private final Anchor anchor; 		
		private final ReportWriter font;
		private final int width;
		private final Alignment alignment;
		
		/**
		 * @param mode - rodzaj pola
		 * @param pattern - tekst statyczny
		 * @param text - nazwa pola dynamicznego
		 * @param style - polozenie
		 * @param anchor - zakotwiczenie
		 * @param font - czcionka
		 * @param size - szerokosc pola
		 * @param alignment - wyrownanie
		 */
		private TextField(ElementType mode, String pattern, String text, Point style, Anchor anchor, ReportWriter font, int size, Alignment alignment) {
				
			this.type = mode;
			this.format = pattern;		
			this.text = text;
			this.style = style;
			this.anchor = anchor;			
			this.font = font;
			this.width = size;
			this.alignment = alignment;
		}

		@Override
		public ElementType getTemplate() {

			return type;
		}

		@Override
		public int getWidth() {

			return width;
		}

		@Override
		public String getFormat() {

			return format;
		}
		
		@Override
        public String getText() {
		    
		    return text;
        }

		@Override
		public Anchor getAnchor() {

			return anchor;
		}

		@Override
		public Object getValue() {

			// Every element built here reports black as its value, whatever its font.
			return Color.BLACK;
		}

		@Override
		public Alignment getAlignment() {

			return alignment;
		}

		@Override
		public ReportWriter getColor() {

			return font;
		}

		@Override
		public Point getStyle() {

			return style;
		}

    }
    /**
     * Element ramki
     * 
     */
    private class BoxLineElement implements SizedElement {

        /**
         * Holds the box size (width and height) passed from sizeX and sizeY.
         */
        private final Point image;
        private final Point style;
        private final int size;
        private final PrintElement.Anchor anchor;

        private BoxLineElement(Point style, Point image, int size, Anchor anchor) {

            this.style = style;
            this.image = image;
            this.size = size;
            this.anchor = anchor;
        }

        public ElementType getTemplate() {

            return ElementType.ftBoxLine;
        }

        @Override
        public int getSize() {

            return size;
        }
        @Override
        public String getText() {
            
            return "";
        }
        @Override
        public Anchor getAnchor() {

            return anchor;
        }

        @Override
        public Object getValue() {

            return Color.BLACK;
        }

        @Override
        public Point getStyle() {

            return style;
        }

        @Override
        public Point getImage() {

            return image;
        }
    }

    /**
     * Element linii do formatowanego wydruku
     * 
     */
    private class LineElement implements TextElement {

        /**
         * Line elements have no anchor and no text, and their type is always ftLine.
         */
        private final ElementType type = ElementType.ftLine;

        private final Point style;
        private final Point font;
        private final int size;

        /**
         * Tworzenie obiektu
         * 
         * @param style - poczatek linii
         * @param font - koniec linii
         * @param size - grubosc
         */
        private LineElement(final Point style, final Point font, final int size) {

            this.style = style;
            this.font = font;
            this.size = size;
        }

        @Override
        public ElementType getTemplate() {

            return type;
        }

        @Override
        public int getSize() {

            return size;
        }

        @Override
        public String getText() {

            return "";
        }

        @Override
        public Object getValue() {

            return Color.BLACK;
        }

        @Override
        public Point getStyle() {

            return style;
        }

        @Override
        public Anchor getAnchor() {

            return null;
        }

        @Override
        public Point getFont() {

            return font;
        }

    }

}
