/*
 * Holds a parsed print layout, the copy names and the ordered sections, and exposes them through
 * Bundle2 as names and entries for an executor such as PrinterDriver.
 */
package print.document;

import java.util.ArrayList;

import org.xml.sax.Attributes;

import app.print.template.TemplateException;
import json.JsonNode;
import fiscal.text.StringUtils;
import service.Bundle2;
import service.Entry;

public class PrintDocument implements Bundle2 {

  private final String[] copies;
  private final Section[] sections;

  private PrintDocument(String[] copies, Section[] sections) {
    this.copies = copies;
    this.sections = sections;
  }

  /**
   * Only children named "section" become sections, kept in document order; any other child is
   * skipped.
   */
  public static PrintDocument parse(JsonNode documentNode) throws TemplateException {
    try {
      Attributes attrs = documentNode.attributes();

    // Accepts a fileVersion of 1 or lower; a missing or non-numeric value throws, and every
    // failure, the version rejection included, is rewrapped by the catch below.
    int version = Integer.valueOf(attrs.getValue("fileVersion"));
    if (version > 1) throw new TemplateException("" + version);

      // Each comma-separated copy name makes one full printed pass of the sections.
      String[] copies = StringUtils.split(attrs.getValue("copies"), ",");
      ArrayList<Section> sectionList = new ArrayList<Section>();
      for(JsonNode sectionNode : documentNode.children()) {
        if (sectionNode.getName().equals("section")) {
          sectionList.add(Section.parse(sectionNode));
        }
      }
      Section[] sections = sectionList.toArray(new Section[sectionList.size()]);
      return new PrintDocument(copies, sections);
    } catch (Throwable e) {
      throw new TemplateException("Błąd odczytu formatu dokumentu", e);
    }
  }
   
  @Override
  public String[] getNames() {
    return copies;
  }

  @Override
  public Entry[] getEntries() {
    return sections;
  }
}
