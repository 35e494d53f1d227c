/*
 * Converts between a Struct tree and the Packet/Item XML format in both directions. As a SAX
 * handler it rebuilds the tree: startElement pushes a FieldValue for each Item, and endElement
 * pops it into its parent struct or table. The root Item stays on the stack until getResult reads
 * it after the Packet end tag. For export, writeDocument wraps the struct in a Packet and recurses
 * through writeValue, writeStruct and writeTable to emit nested Items through an XmlWriter. The
 * getters throw until both the Packet start and end tags have been seen.
 */
package app.transport;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import app.db.result.ArrayTable;
import app.db.result.Identifier;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Struct.Field2;
import app.db.result.Struct.FieldType;
import app.db.result.Table;
import app.db.result.UdrException;
import decimal.Amounts;

class XmlImportHandler extends DefaultHandler {
	
	/**
	 * Filled from the Packet element's attributes; null when an attribute is absent.
	 */
	private String 	packetDescription = "";
	private String 	packetId = "";
	
	/**
	 * Attribute and tag names shared by reading and writing, so both directions use one format.
	 */
	private String	valueAttr = "Value";
	private String	typeAttr = "Type";
	private String	nameAttr = "Name";
	private String	isNullAttr = "IsNull";
	private String	tableTypeAttr = "TableType";
	private String	descriptionAttr = "Description";
	private String	idAttr = "Id";
	
	private String	itemTag = "Item";
	private String	packetTag = "Packet";
	
	/**
	 * isComplete needs both flags: started is set on the Packet start tag, finished on its end
	 * tag.
	 */
	private boolean		packetStarted = false;
	private boolean		packetFinished = false;
	/**
	 * Holds the chain of open Items; its bottom entry is the root struct once parsing completes.
	 */
	private Stack<FieldValue> 	stack = null;
	
	/**
	 * Parses Identifier values on import and formats them on export; when null, any IDENTIFIER
	 * item fails in either direction.
	 */
	private IdentifierResolver converter = null;
	/**
	 * Replaced in the constructor by initInvalidChars and read only by removeInvalidChars during
	 * export.
	 */
	private char[] invalidChars = new char[]{ };

	public XmlImportHandler(IdentifierResolver converter)
	{
		stack = new Stack<FieldValue>();
		this.converter = converter;

		initInvalidChars();
	}
	
	/**
	 * Stores value under name with the put call that matches type. Value must already have the
	 * matching Java class or the cast throws ClassCastException. A type outside the listed cases
	 * adds nothing.
	 */
	private MapStruct addValue(MapStruct map, String name, Object value, FieldType type) {
		
		switch(type) {
			case BIGDECIMAL:     map.putDecimal(name, (BigDecimal)value);    break;
			case BOOLEAN:        map.putBoolean(name, (Boolean)value);       break;
			case DATE:           map.putDate(name, (Date)value);        break;
			case INTEGER:        map.putInteger(name, (Integer)value);       break;
			case STRING:         map.putString(name, (String)value);        break;
			case TABLE:          map.putTable(name, (Table)value);        break;
			case STRUCT:         map.putStruct(name, (Struct) value);      break;
			case IDENTIFIER:     map.putIdentifier(name, (Identifier)value);    break;
			default:
				break;
		}
		
		return map;
	}
	
	/**
	 * Values travel only in attributes, so text between tags is ignored.
	 */
	@Override
	public void characters(char[] data, int start, int length) 
	{
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		// Throwing here stops the parser right after the Packet end tag, so nothing after it is
		// read from the stream; importStruct swallows this exception and checks isComplete.
		if( qName.equalsIgnoreCase(packetTag) ) {
			packetFinished = true;
			throw new SAXException("Packet finished");
			
		} else if( qName.equalsIgnoreCase(itemTag) ) {
			
			// The root Item is never popped, so it remains for getResult.
			if( stack.size() == 1 ) return;
			
			// Example: Packet, Item STRUCT, Item INTEGER with Name a and Value 5. Closing the
			// inner Item pops INTEGER while the STRUCT sits below it at size 1, and putInteger
			// stores a in that struct.
			FieldValue  top = stack.pop();
			FieldValue  beforeTop = stack.peek();
			
			if( beforeTop.getType() == FieldType.STRUCT ) {
				addValue((MapStruct)beforeTop.getValue(), top.getName(), top.getValue(), top.getType());
			} else if( beforeTop.getType() == FieldType.TABLE ) {
				// Rows are appended in document order; the row Item's name is not used.
				ArrayTable table = (ArrayTable) beforeTop.getValue();
				try {
					table.add(top.getValue());
				} catch (Exception e) {
					throw new SAXException("Błąd podczas dodawania elementu do tablicy", e);
				}
			} else	
				throw new SAXException("Nieprawidłowy typ przedostatniego elementu na stosie wywołań: " + beforeTop.getType().toString());
		}
	}

	/**
	 * Returns a copy of the Packet Description attribute, or empty when it was absent; callable
	 * only after a complete packet.
	 */
	public String getDescription() throws ChannelException {
		
		if( !isComplete() ) {
			throw new ChannelException("Import nie został jeszcze zakończony");
		}
		
		if( packetDescription == null ) return "";
		
		return new String(packetDescription);
	}
	
	public String getId() throws ChannelException {
		
		if( !isComplete() ) {
			throw new ChannelException("Import nie został jeszcze zakończony");
		}
		
		if( packetId == null ) return "";
		
		return new String(packetId);
	}
	
	/**
	 * peek reads the top entry, which is the root Item once every nested Item has been closed; the
	 * root must be a STRUCT.
	 */
	public Struct getResult() throws ChannelException {
		
		if( !isComplete() ) {
			throw new ChannelException("Import nie został jeszcze zakończony");
		}
		
		try {
			FieldValue  fldStruct = stack.peek();
			
			if( fldStruct.getType() != FieldType.STRUCT) {
				throw new ChannelException("Błędny typ obiektu na szczycie stosu: " + fldStruct.getType().toString() + ", typ oczekiwany STRUCT");
				
			} else {
				
				try {
					return (MapStruct) fldStruct.getValue();
					
				} catch (RuntimeException e) {
					throw new ChannelException("Typ obiektu na szczycie stosu niezgodny z zadeklarowanym", e);
				}
			}
			
		 } catch (RuntimeException e) {
			throw new ChannelException("Nieoczekiwany brak elementu na stosie", e);
		} 
	}
	
	public boolean isComplete() {
		return packetFinished && packetStarted;
	}
	
	public boolean isPacketStarted() {
		return packetStarted;
	} 
	
	@Override
	 public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		try {
			// Tag names match case-insensitively; elements other than Packet and Item are ignored.
			if( qName.equalsIgnoreCase(packetTag) ) {
				packetDescription = atts.getValue(descriptionAttr);
				packetId = atts.getValue(idAttr);
				
				packetStarted = true;
			} else if( qName.equalsIgnoreCase(itemTag) ) {
				
				FieldType type = parseType(atts.getValue(typeAttr));
				String name = atts.getValue(nameAttr);
				
				// Containers are pushed with the type they hold, to be filled as their children
				// close in endElement; tables take their row type from TableType.
				if( type == FieldType.TABLE ) {
					FieldType tableType = parseType(atts.getValue(tableTypeAttr));
					stack.push(new FieldValue(name, FieldType.TABLE, tableType));
				} else if( type == FieldType.STRUCT ) {
					stack.push(new FieldValue(name, FieldType.STRUCT, null));
				} else if( type == FieldType.IDENTIFIER ) {
					
					// Without a resolver an identifier cannot be parsed, so the item is rejected
					// and parsing stops.
					if( converter == null )
						throw new UdrException("Typ UdrIdentifier nie jest obsługiwany, brak obiektu konwertera");
					
					String valueStr = atts.getValue(valueAttr);
					Identifier id = converter.parseIdentifier(valueStr);
					stack.push(new FieldValue(name, id));
					
				} else {
					// The remaining scalar types are passed to FieldValue as the raw Value and
					// IsNull strings.
					String valueStr = atts.getValue(valueAttr);
					String isNullStr = atts.getValue(isNullAttr);
					
					stack.push(new FieldValue(type, valueStr, name, isNullStr));	
				}
			}
			
		} catch (ChannelException e) {
			throw new SAXException(e.getMessage(), e);
		} catch (UdrException e) {
			throw new SAXException(e.getMessage(), e);
		}

	}

	/**
	 * Matches the name case-insensitively against each FieldType constant, so "integer" gives
	 * INTEGER; an unmatched name throws SAXException naming it.
	 */
	private FieldType parseType(String type) throws SAXException {
		
		String	validTypes = "";
		
		for(int i = 0; i < FieldType.values().length; i ++) {
			if( FieldType.values()[i].toString().compareToIgnoreCase(type) == 0 )
				return FieldType.values()[i];
			else
				validTypes += FieldType.values()[i].toString() + "|";
		}
		
		throw new SAXException("Nierozpoznany typ danych: " + type);
	}
	
	private void initInvalidChars()
	{
		invalidChars = new char[]{
			0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x0b, 0x0c, 0x0e, 0x0f,
		    0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b,
		    0x1c, 0x1d, 0x1e, 0x1f
		};
	}
	
	// XML 1.0 recommendation
	private String removeInvalidChars(String value)
	{
		// The first pass marks which listed characters occur; the second replaces each one with a
		// space, so the length is unchanged. A listed character between a and b becomes "a b".
		boolean found =  false;	
		String res = new String(value);
		
		int numChars = invalidChars.length;
		int[] positions = new int[numChars];
		Arrays.fill(positions, 0);

		for( int i = 0; i < value.length(); i ++ ) {
			char ch = value.charAt(i);
			for(int st = 0; st < invalidChars.length; st ++) {
				if( ch == invalidChars[st] ) {
					positions[st] = 1;
					found = true;
				}
			}
		}
		
		if( found ) {
			for(int i = 0; i < numChars; i ++) {
				if( positions[i] == 1 ) {
					res = res.replace(invalidChars[i], ' ');
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Every Item gets Type and Name first. Scalar types then add Value and IsNull, and a null is
	 * written as an empty Value with IsNull true. TABLE, STRUCT and IDENTIFIER carry no IsNull.
	 */
	private void writeValue(XmlWriter writer, String name, FieldType type, Object value) throws SAXException, UdrException, XmlConversionException
	{
		AttributesImpl attributes = new AttributesImpl();
		String valueStr, isNullStr;
		
		attributes.clear();
		attributes.addAttribute("", "", typeAttr, "CDATA", type.toString());
		attributes.addAttribute("", "", nameAttr, "CDATA", name);
		
		try
		{
			switch (type) {
				case BIGDECIMAL:
					if(value == null) {
						valueStr = "";
						isNullStr = "true";
					} else {
						// Decimals are formatted through Amounts with the pattern 0.0000.
						valueStr = Amounts.fromDecimal((BigDecimal)value).format("0.0000");
						isNullStr = "false";
					}
					
					attributes.addAttribute("", "", valueAttr, "CDATA", valueStr);
					attributes.addAttribute("", "", isNullAttr, "CDATA", isNullStr);
					writer.startElement(itemTag, attributes);
					writer.endElement(itemTag);
					
					break;
					
				case BOOLEAN:
					if(value == null) {
						valueStr = "";
						isNullStr = "true";
					} else {
						boolean v = ((Boolean)value).booleanValue();
						if( !v )
							valueStr = "false";
						else
							valueStr = "true";
						
						isNullStr = "false";
					}
					
					attributes.addAttribute("", "", valueAttr, "CDATA", valueStr);
					attributes.addAttribute("", "", isNullAttr, "CDATA", isNullStr);
					writer.startElement(itemTag, attributes);
					writer.endElement(itemTag);
					
					break;
					
				case DATE:
					if(value == null) {
						valueStr = "";
						isNullStr = "true";
					} else {
						Date d = (Date)value;
						// Dates go out as milliseconds since the epoch, so one second after it
						// becomes 1000.
						valueStr = new BigDecimal(d.getTime()).toString();
						isNullStr = "false";
					}
					
					attributes.addAttribute("", "", valueAttr, "CDATA", valueStr);
					attributes.addAttribute("", "", isNullAttr, "CDATA", isNullStr);
					writer.startElement(itemTag, attributes);
					writer.endElement(itemTag);
					
					break;
					
				case INTEGER:
					if(value == null) {
						valueStr = "";
						isNullStr = "true";
					} else {
						valueStr = Integer.toString(((Integer)value));
						isNullStr = "false";
					}
					
					attributes.addAttribute("", "", valueAttr, "CDATA", valueStr);
					attributes.addAttribute("", "", isNullAttr, "CDATA", isNullStr);
					writer.startElement(itemTag, attributes);
					writer.endElement(itemTag);
					
					break;
					
				case STRING:
					if(value == null) {
						valueStr = "";
						isNullStr = "true";
					} else {
						valueStr = removeInvalidChars((String)value);
						isNullStr = "false";
					}
					
					attributes.addAttribute("", "", valueAttr, "CDATA", valueStr);
					attributes.addAttribute("", "", isNullAttr, "CDATA", isNullStr);
					writer.startElement(itemTag, attributes);
					writer.endElement(itemTag);
					
					break;
					
				// Tables carry their row type in TableType and write each row as a nested Item.
				case TABLE:
					Table table = (Table) value;
					
					attributes.addAttribute("", "", tableTypeAttr, "CDATA", table.getType().toString());
					writer.startElement(itemTag, attributes);
					writeTable(writer, table);
					writer.endElement(itemTag);
					break;
					
				case STRUCT:
					writer.startElement(itemTag, attributes);
					writeStruct(writer, (Struct)value);
					writer.endElement(itemTag);
					
					break;
					
				case IDENTIFIER:
						// Identifiers are written as the text the resolver formats, the same
						// resolver that parses them on import.
						IdentifierResolver fact = this.converter;
						
						if( fact == null )
							throw new UdrException("Obsługa Identyfikatorów wymaga dokończenia");
						
						String valueText = fact.formatIdentifier((Identifier)value);
						attributes.addAttribute("", "", valueAttr, "CDATA", valueText);
						writer.startElement(itemTag, attributes);
						writer.endElement(itemTag);
				default:
			}
		}
		catch(RuntimeException e) {
			throw new UdrException("Błąd podczas przetwarzania na XML, nazwa: " + name + ", wartość: " + value, e);
		}
	}
	
	/**
	 * Each field becomes one named Item, in the order fields() yields them.
	 */
	private void writeStruct(XmlWriter writer, Struct strukt) throws XmlConversionException
	{
		Iterator<Field2> iter = strukt.fields();
		Field2	field;

		while( iter.hasNext() ) {
			field = iter.next();
			
			try {
				writeValue(writer, field.getName(), field.getType(), field.getValue());
			} catch (UdrException e) {
				throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
			} catch (SAXException e) {
				throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
			}
		}
	}
	
	/**
	 * Rows are written by index from 0 up to getCount with empty names, since reading appends them
	 * in order.
	 */
	private void writeTable(XmlWriter writer, Table table) throws XmlConversionException
	{		
		for(int i = 0; i < table.getCount(); i ++) {
			
			try {
				Object obj = table.getRow(i);
				writeValue(writer, "", table.getType(), obj);
			} catch(IndexOutOfBoundsException e) {
				throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
			} catch (UdrException e) {
				throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
			} catch (SAXException e) {
				throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
			}
		}
	}
	
	/**
	 * Writes one Packet holding a single unnamed STRUCT Item, the shape the reading side keeps as
	 * its root. Every failure, runtime ones included, surfaces as XmlConversionException.
	 */
	public void writeDocument(Struct struct, String description, String id, XmlWriter writer) throws XmlConversionException
	{
		AttributesImpl attributes;
		
		try
		{
			attributes = new AttributesImpl();
			
			attributes.clear();
			attributes.addAttribute("", "", descriptionAttr, "CDATA", description);
			attributes.addAttribute("", "", idAttr, "CDATA", id);
			writer.startElement(packetTag, attributes);
			
			writeValue(writer, "", FieldType.STRUCT, struct);
			writer.endElement(packetTag);
			
			writer.endDocument();
		} catch (SAXException e) {
			throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
		} catch (UdrException e) {
			throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
		} catch (RuntimeException e) {
			throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
		}
	}

}
