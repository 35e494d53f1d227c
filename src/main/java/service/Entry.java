/*
 * A named item with a section kind and a list of string values.
 */
package service;

import app.print.template.PrintSection;

public interface Entry {
    PrintSection.SectionKind getType();
    String getName();
    String[] getValues();
}
