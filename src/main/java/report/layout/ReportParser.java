/*
 * Loads a print template from an XML raw resource with a SAX parser and turns it into a tree of
 * PrintSection objects. parse feeds the resource to a FormatHandler, which keeps a stack of open
 * sections through SectionBuilder parent links. A format element sets page-wide values, section
 * elements open builders nested under the current one, and field elements append elements made by
 * ReportElementFactory. Closing a top-level section builds it recursively, and closing the format
 * element wraps the collected sections in a ParsedFormat that build returns. Any failure surfaces
 * as a TemplateException naming the resource id.
 */
package report.layout;

import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import app.print.template.AlignedElement;
import app.print.template.AlignedElement.Alignment;
import app.print.template.FormattedTextElement;
import app.print.template.PrintElement;
import app.print.template.PrintElement.Anchor;
import app.print.template.PrintElement.ElementType;
import app.print.template.PrintSection;
import app.print.template.PrintSection.SectionKind;
import app.print.template.PrintTemplate;
import app.print.template.SizedElement;
import app.print.template.TemplateException;
import app.print.template.TextElement;

import app.ui.AppContext;

import fiscal.text.StringUtils;

import pdfexport.ReportWriter;

/**
 * Obiekt do odczytu szablonu wydruku dokumentu ze wskazanego pliku XML
 * 
 *
 */
public class ReportParser {

	/**
	 * Tworzenie obiektu parsera pliku formatu drukowania dokumentow
	 */
	public ReportParser() {
	}

	/**
	 * Returns its argument as is, so both static text and the copies list reach their consumers
	 * unchanged.
	 */
	private String unescape(String input) {

		return input;
	}

	/**
	 * Odczyt formatu wydruku dokumentu
	 * 
	 * @param resId - identyfikator zasobu do odczytu
	 * @return szablon wydruku
	 * @throws TemplateException
	 */
	public PrintTemplate parse(final int resId) throws TemplateException {
		
		InputStream input = null;
		try {

			/* pobieranie parsera */
			final XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// A new handler for each call gives every parse its own section state; the same object
			// receives both content and error events.
			FormatHandler format = new FormatHandler();
			reader.setContentHandler(format);
			reader.setErrorHandler(format);

			// Runs before the context is read on the next line to open the resource.
			AppContext.ensureInitialized();

			/* parsowanie danych wejsciowych */
			input = AppContext.getContext().getResources().openRawResource(resId);
			reader.parse(new InputSource(input));
			// The stream is closed here on success; on any exception the catch block closes it
			// instead.
			input.close();

			/* zwracanie efektu */
			if (format.build() == null)
				throw new Exception();

			// build throws when no format element was closed, so a file without one ends in the
			// catch below.
			return format.build();

		} catch (Exception e) {

			// Parser setup, I/O, SAX and template failures are all caught here and rewrapped with
			// the resource id; the stream is still null if the failure came before it was opened.
			if( input != null )
				try {
					input.close();
				} catch (IOException x) {
				}
			throw new TemplateException("Błąd podczas odczytu formatu wydruku z pliku " + resId, e);
		}
	}

	/**
	 * Format wydruku
	 * 
	 */
	private class ParsedFormat implements PrintTemplate {

		/**
		 * Names split from the comma-separated copies attribute of the format element.
		 */
		private final String[] fontNames;
		private final PrintSection[] sections;

		private final int width;
		private final boolean fitToPageWidth;
		private final int formatVersion;

		/**
		 * Tworzenie obiektu skompilowanego formatu wydruku dokumentu z szablonu zapisanego w pliku XML
		 * 
		 * @param fontnames - nazwy kopii z atrybutu copies
		 * @param sections - sekcje formatowanego tekstu
		 * @param width - szerokosc formatowanego tekstu
		 * @param fitToPageWidth - czy dopasowac wydruk do szerokosci strony
		 * @param formatVersion - wersja formatu
		 */
		ParsedFormat(final String[] fontnames,
				final PrintSection[] sections,
				int width,
				boolean fitToPageWidth,
				int formatVersion) {

			this.fontNames = fontnames;
			this.sections = sections;
			this.width = width;
			this.fitToPageWidth = fitToPageWidth;
			this.formatVersion = formatVersion;
		}

		@Override
		public PrintSection[] getSections() {

			return sections;
		}

		@Override
		public String[] getFontNames() {

			return fontNames;
		}

		@Override
		public int getWidth() {

			return width;
		}

	}

	/**
	 * Obsluga zdarzen parsera SAX
	 * 
	 *
	 */
	private class FormatHandler extends DefaultHandler {

		/**
		 * Obiekt roboczy sekcji wydruku
		 * 
		 *
		 */
		private class SectionBuilder {

			private SectionKind kind = null;
			private int height = 0;
			/**
			 * These defaults apply when a section element omits the attribute: width -1, not a
			 * page lead, body repeated on subpages, odd lines not greyed.
			 */
			private int width = -1;
			private String name = "";
			private boolean isPageLeadSection = false;
			private boolean printSectionBodyOnSubpages = true;
			private LinkedList<PrintElement> fields = new LinkedList<PrintElement>();
			private LinkedList<SectionBuilder> children = new LinkedList<SectionBuilder>();
			private boolean printOddLinesGreyed = false;
			/**
			 * Link to the enclosing builder; null marks a top-level section, and endElement uses
			 * this to decide whether to build the section or just step back out.
			 */
			private SectionBuilder parent = null;

			/**
			 * Tworzenie obiektu sekcji
			 */
			SectionBuilder() {
			}
		}

		/**
		 * Converts a builder depth first, building children before their parent and in document
		 * order, so a nested tree becomes sections only when its top-level section closes. For
		 * example, a root holding two child sections yields one section whose children array holds
		 * both, in order. The builder's height and width go into the factory's height and level
		 * parameters.
		 */
		private PrintSection buildSection(SectionBuilder dstBiulder) {

			
			PrintElement[] fields = dstBiulder.fields.toArray(new PrintElement[dstBiulder.fields.size()]);
			int children_count = dstBiulder.children.size();
			PrintSection[] subsections = new PrintSection[children_count];

			for (int i = 0; i < children_count; ++i)
				subsections[i] = buildSection(dstBiulder.children.get(i));

			return ReportElementFactory.newSection(dstBiulder.name, fields, dstBiulder.height, dstBiulder.width, dstBiulder.kind, 
					dstBiulder.isPageLeadSection, dstBiulder.printSectionBodyOnSubpages, subsections, dstBiulder.printOddLinesGreyed);
		}

		
		/**
		 * Never returns null: when no format was parsed, the caller gets a TemplateException
		 * instead.
		 */
		PrintTemplate build() throws TemplateException {

			if( format == null )
				throw new TemplateException("Błąd odczytu formatu wydruku dokumentu" );
			
			return format;
		}
		
		/**
		 * Read from the format element only when fileVersion is above 1; otherwise it is set to 1.
		 */
		private int formatVersion;

		/**
		 * Obiekt roboczy listy sekcji
		 */
		private LinkedList<PrintSection> sections = new LinkedList<PrintSection>();
		/**
		 * Obiekt roboczy sekcji
		 */
		private SectionBuilder currentSection = null;

		/**
		 * Obiekt wyniku
		 */
		private PrintTemplate format = null;

		private String[] fontNames = new String[0];
		private int width = 0;
		private boolean fitToPageWidth = false;
		/**
		 * Defaults to 1 when the format element has no fileVersion attribute, and it decides where
		 * fitToPageWidth and formatVersion come from.
		 */
		private int fileVersion = 1;

		   /**
         * Tworzenie elementu do drukowania pola statycznego tekstu
         * 
         * @param attributes
         * @return obiekt pola formatowanego tekstu
         */
        private FormattedTextElement createStaticText(final Attributes attributes) {

            // Every numeric attribute must be present and an integer, or Integer.valueOf throws
            // and startElement rethrows the error as a SAXException. For posX="10" and posY="20",
            // the element is placed at Point(10, 20).
            int posx = Integer.valueOf(attributes.getValue("posX"));
            int posy = Integer.valueOf(attributes.getValue("posY"));

            String text = ReportParser.this.unescape(attributes.getValue("text"));
            Anchor anchor = Anchor.valueOf(attributes.getValue("anchor"));

            int size = Integer.valueOf(attributes.getValue("width"));
            Alignment alignment = Alignment.valueOf(attributes.getValue("justify")); 
            
            String font = attributes.getValue("fntName");
            int style = Integer.valueOf(attributes.getValue("fntStyle"));
            int fontSize = Integer.valueOf(attributes.getValue("fntSize"));

            // Font name, style and size are bundled into one ReportWriter, which the factory
            // stores as the element's font.
            ReportWriter color = new ReportWriter(font, style, fontSize);

            return ReportElementFactory.newStaticTextField(text, new Point(posx, posy), anchor, color, size, alignment);
        }

        /**
         * Tworzenie elementu do drukowania pola numeru strony
         * 
         * @param attributes
         * @return obiekt pola formatowanego tekstu
         */
        private FormattedTextElement createPageNo(final Attributes attributes) {

            int posx = Integer.valueOf(attributes.getValue("posX"));
            int posy = Integer.valueOf(attributes.getValue("posY"));

            Anchor anchor = Anchor.valueOf(attributes.getValue("anchor"));

            int size = Integer.valueOf(attributes.getValue("width"));
            Alignment alignment = Alignment.valueOf(attributes.getValue("justify"));

            String font = attributes.getValue("fntName");
            int style = Integer.valueOf(attributes.getValue("fntStyle"));
            int fontSize = Integer.valueOf(attributes.getValue("fntSize"));

            ReportWriter color = new ReportWriter(font, style, fontSize);

            return ReportElementFactory.newPageNoField(new Point(posx, posy), anchor, color, size, alignment);
        }

        /**
         * Tworzenie elementu do drukowania pola ilosci stron
         * 
         * @param attributes
         * @return obiekt pola formatowanego tekstu
         */
        private FormattedTextElement createPageCount(final Attributes attributes) {

            int posx = Integer.valueOf(attributes.getValue("posX"));
            int posy = Integer.valueOf(attributes.getValue("posY"));

            Anchor anchor = Anchor.valueOf(attributes.getValue("anchor"));

            int size = Integer.valueOf(attributes.getValue("width"));
            Alignment alignment = Alignment.valueOf(attributes.getValue("justify"));

            String font = attributes.getValue("fntName");
            int style = Integer.valueOf(attributes.getValue("fntStyle"));
            int fontSize = Integer.valueOf(attributes.getValue("fntSize"));

            ReportWriter color = new ReportWriter(font, style, fontSize);

            return ReportElementFactory.newPageCountField(new Point(posx, posy), anchor, color, size, alignment);
        }

        /**
         * Tworzenie elementu do drukowania pola etykiety kopii dokumentu
         * 
         * @param attributes
         * @return obiekt pola formatowanego tekstu
         */
        private FormattedTextElement createCopyName(final Attributes attributes) {

            int posx = Integer.valueOf(attributes.getValue("posX"));
            int posy = Integer.valueOf(attributes.getValue("posY"));

            Anchor anchor = Anchor.valueOf(attributes.getValue("anchor"));

            int size = Integer.valueOf(attributes.getValue("width"));
            Alignment alignment = Alignment.valueOf(attributes.getValue("justify"));

            String font = attributes.getValue("fntName");
            int style = Integer.valueOf(attributes.getValue("fntStyle"));
            int fontSize = Integer.valueOf(attributes.getValue("fntSize"));

            ReportWriter color = new ReportWriter(font, style, fontSize);

            return ReportElementFactory.newCopyNameField(new Point(posx, posy), anchor, color, size, alignment);
        }

        /**
         * Tworzenie elementu do drukowania pola tekstu dynamicznego
         * 
         * @param attributes
         * @return obiekt pola formatowanego tekstu
         */
        private AlignedElement createDynamicText(final Attributes attributes) {

            int posx = Integer.valueOf(attributes.getValue("posX"));
            int posy = Integer.valueOf(attributes.getValue("posY"));

            // The dynName attribute names the dynamic value, and the static text of this kind
            // stays empty.
            String pattern = attributes.getValue("dynName");
            Anchor anchor = Anchor.valueOf(attributes.getValue("anchor")); 

            int width = Integer.valueOf(attributes.getValue("width"));
            Alignment alignment = Alignment.valueOf(attributes.getValue("justify"));         

            String font = attributes.getValue("fntName");
            int style = Integer.valueOf(attributes.getValue("fntStyle"));
            int fontSize = Integer.valueOf(attributes.getValue("fntSize"));

            ReportWriter color = new ReportWriter(font, style, fontSize);

            return ReportElementFactory.newDynamicTextField(pattern, new Point(posx, posy), anchor, color, width, alignment);
        }

        /**
         * Tworzenie linii do formatowanego wydruku dokumentu
         * 
         * @param attributes
         * @return obiekt linii
         */
        private TextElement createLine(final Attributes attributes) {
            int posx = Integer.valueOf(attributes.getValue("posX"));
            int posy = Integer.valueOf(attributes.getValue("posY"));
            // Unlike the other fields, a line reads an end point instead of a size and has no
            // anchor attribute.
            int sizex = Integer.valueOf(attributes.getValue("endX"));
            int sizey = Integer.valueOf(attributes.getValue("endY"));
            int thickness = Integer.valueOf(attributes.getValue("thickness"));

            return ReportElementFactory.newLine(new Point(posx, posy), new Point(sizex, sizey), thickness);
        }

        /**
         * Tworzenie ramki do formatowanego wydruku dokumentu
         * 
         * @param attributes
         * @return obiekt ramki
         */
        private SizedElement createBoxLine(final Attributes attributes) {
            int posx = Integer.valueOf(attributes.getValue("posX"));
            int posy = Integer.valueOf(attributes.getValue("posY"));
            // The second point is a size taken from sizeX and sizeY and is kept apart from the
            // position.
            int sizex = Integer.valueOf(attributes.getValue("sizeX"));
            int sizey = Integer.valueOf(attributes.getValue("sizeY"));
            int thickness = Integer.valueOf(attributes.getValue("thickness"));
            Anchor anchor = Anchor.valueOf(attributes.getValue("anchor")); 

            return ReportElementFactory.newBoxLine(posx, posy, sizex, sizey, thickness, anchor);
        }

		@Override
		public void endElement(String uri, String localName, String qName) {

			// Field elements are fully handled when they start, so their end needs no work.
			if (qName.equalsIgnoreCase("field")) {
				
				// nic 
				
			} else if (qName.equalsIgnoreCase("section")) {
				
				// Closing a top-level section builds its whole subtree and empties the stack.
				// Closing a nested one only steps back to its parent, which builds it later.
				if (currentSection.parent == null) {
									
					sections.add(buildSection(currentSection));
					currentSection = null;
					
				} else {
					
					currentSection = currentSection.parent;
				}
				
			} else if (qName.equalsIgnoreCase("format")) {
				
				// Top-level sections are kept in the order they closed. Clearing the list
				// afterwards lets a further format element start with no sections.
				PrintSection[] ar = sections.toArray(new PrintSection[sections.size()]);
				format = new ParsedFormat(fontNames, ar, width, fitToPageWidth, formatVersion);
				sections.clear();
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

			// Any error while reading attributes, including a field outside every section where
			// currentSection is null, becomes a SAXException with the element name prepended.
			try {
				if (qName.equalsIgnoreCase("format")) {

				    width = Integer.valueOf(attributes.getValue("width"));
					// The copies attribute is split on commas into the names stored as fontNames.
					fontNames = StringUtils.split(unescape(attributes.getValue("copies")), ",");

					String version = attributes.getValue("fileVersion");
					if( version == null)
						fileVersion = 1;
					else
						fileVersion = Integer.valueOf(version);
					
					// From file version 2 on, both values come from attributes. Boolean.valueOf
					// yields false for a missing fitToPageWidth, while a missing formatVersion
					// fails the parse.
					if (fileVersion > 1) {
					    fitToPageWidth = Boolean.valueOf(attributes.getValue("fitToPageWidth"));
					    formatVersion = Integer.valueOf(attributes.getValue("formatVersion"));
					} else {
                        // starsze pliki: dopasowanie tylko dla szerokosci 1945 i 1950
                        fitToPageWidth = (width == 1945 || width == 1950) ? true : false;
                        formatVersion = 1;					    
					}

				} else if (qName.equalsIgnoreCase("section")) {
                    
                    SectionBuilder temp;

                    // A section opened inside another is added to that section's children and
                    // keeps it as parent, forming the stack that endElement unwinds.
                    if(currentSection == null)
						temp = new SectionBuilder();
					else {

						temp = new SectionBuilder();
						temp.parent = currentSection;
						currentSection.children.add(temp);
					}
					
					currentSection = temp;
					// type and height are required; a missing name attribute replaces the empty
					// default with null.
					currentSection.kind = SectionKind.valueOf(attributes.getValue("type"));
					currentSection.height = Integer.valueOf(attributes.getValue("height"));
					currentSection.name = attributes.getValue("name");

					// This local string shadows the handler's width field, so only the section
					// width changes here; without the attribute the section keeps -1.
					String width = attributes.getValue("width");
					if( width != null )
						currentSection.width = Integer.valueOf(width);

					String isPageLeadSection = attributes.getValue("isPageLeadSection");
					if( isPageLeadSection != null )
						currentSection.isPageLeadSection = Boolean.valueOf(isPageLeadSection);

					String printSectionBodyOnSubpages = attributes.getValue("printSectionBodyOnSubpages");
					if( printSectionBodyOnSubpages != null )
						currentSection.printSectionBodyOnSubpages = Boolean.valueOf(printSectionBodyOnSubpages);

					String printOddLinesGreyed = attributes.getValue("printOddLinesGreyed");
					if( printOddLinesGreyed != null )
					    currentSection.printOddLinesGreyed = Boolean.valueOf(printOddLinesGreyed);					
					
				} else if (qName.equalsIgnoreCase("field")) {

					// An unknown type name throws from valueOf, while values the switch does not
					// handle are skipped without adding an element.
					final ElementType ei = ElementType.valueOf(attributes.getValue("type"));
					switch (ei) {

					case ftStaticText:
						// Elements keep the document order of their field tags.
						currentSection.fields.addLast(createStaticText(attributes));
						break;

					case ftPageNo:
						currentSection.fields.addLast(createPageNo(attributes));
						break;

					case ftCopyName:
						currentSection.fields.addLast(createCopyName(attributes));
						break;

					case ftPageCount:
						currentSection.fields.addLast(createPageCount(attributes));
						break;
						
					case ftDynamicText:
						currentSection.fields.addLast(createDynamicText(attributes));
						break;

                    case ftBoxLine:
                        currentSection.fields.addLast(createBoxLine(attributes));
                        break;

					case ftLine:
                        currentSection.fields.addLast(createLine(attributes));
                        break;

					default:
						break;
					}
				}
				
			} catch (Throwable e) {
				throw new SAXException("Błąd podczas parsowania pola: " + qName + e.getMessage()); 
			}
		}
	}
}
