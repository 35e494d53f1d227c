/*
 * Loads a print layout from an Android raw resource: SAX parses the XML into a node tree through
 * XmlTreeHandler, and the tree's root element becomes a PrintDocument.
 */
package print.document;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.ParserAdapter;

import app.print.template.TemplateException;
import app.xml.XmlTreeHandler;
import lombok.SneakyThrows;
import app.ui.AppContext;

public class DocumentLoader {
  
  /**
   * SneakyThrows lets the checked TemplateException escape without a throws clause.
   */
  @SneakyThrows
  public static PrintDocument loadDocument(int resourceId) {
    XmlTreeHandler xmlTreeHandler = new XmlTreeHandler();
    try {
      AppContext.ensureInitialized();
      Context context = AppContext.getContext(); 
      SAXParserFactory   spf = SAXParserFactory.newInstance();
      SAXParser          sp = spf.newSAXParser();
      // ParserAdapter wraps the SAX1 Parser from getParser so that the SAX2 content handler
      // receives its events.
      ParserAdapter   xr = new ParserAdapter(sp.getParser());
      xr.setContentHandler(xmlTreeHandler);
      InputStream inputStream = context.getResources().openRawResource(resourceId);
      xr.parse(new InputSource(inputStream));
      return PrintDocument.parse(xmlTreeHandler.getRootElement());
    } catch (TemplateException e) {
      throw e;
    } catch (Exception e) {
      throw new TemplateException("Błąd podczas odczytu formatu wydruku z pliku name", e);
    }
  }
  
}
