/*
 * Holds one section of a print layout: its kind, its name and the raw text of its lines, read from
 * a section element and exposed as an Entry.
 */
package print.document;

import java.util.ArrayList;

import org.xml.sax.Attributes;

import app.print.template.PrintSection;
import json.JsonNode;
import service.Entry;

class Section implements Entry {

  private final PrintSection.SectionKind type;
  private final String name;
  private final String[] lines;
  
  private Section(PrintSection.SectionKind type, String name, String[] lines) {
    this.type = type;
    this.name = name;
    this.lines = lines;
  }
  
  /**
   * The type attribute must match a SectionKind constant name exactly, or valueOf throws. Only
   * "line" children are kept, each contributing its text value in order.
   */
  static Section parse(JsonNode sectionNode)
  {
    Attributes attrs = sectionNode.attributes();
    PrintSection.SectionKind type = PrintSection.SectionKind.valueOf(attrs.getValue("type"));
    String name = attrs.getValue("name");
    ArrayList<String> lineList = new ArrayList<String>(); 
    for(JsonNode node : sectionNode.children()) {
      if (node.getName().equals("line")) {
        lineList.add(node.getValue());
      }
    }
    String[] lines = lineList.toArray(new String[lineList.size()]);
    return new Section(type, name, lines);
  }
  
  @Override
  public PrintSection.SectionKind getType() {
    return type;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String[] getValues() {
    return lines;
  }
  
}
