/*
 * Package-private abstract TemplateContext type that declares no members of its own.
 */
package report.layout;

import app.print.template.TemplateContext;

abstract class ReportMarker implements TemplateContext {
}
