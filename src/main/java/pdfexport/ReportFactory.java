package pdfexport;

import app.print.template.TemplatePrinter;
import app.print.template.TemplateSource;
import io.printer.connection.AppLogger;
import service.Executor;

/**
 * Factory for creating template sources and PDF exporters.
 * @see app.print.template.TemplateSource
 */
public final class ReportFactory {
    /**
     * Creates template source.
     * It uses {@link report.layout.ReportParser} to parse document.
     * @param source Printer of the document
     * @param settings Document settings
     * @param context Logger
     * @see app.print.template.TemplateSource
     * @return New object of type {@link app.print.template.TemplateSource}
     */
    public static TemplateSource createPageSource(TemplatePrinter source, Executor settings, AppLogger context) {
        // Only the logger is stored for later use.
        return new ReportPageSource(source, settings, context);
    }

    /**
     * Stream writer to emit generated document to files
     * @param paths Paths to the directories where the file will be saved
     * @return new writer for pdf document
     */
    public static TemplatePrinter createExporter(String[] paths) {
        // The paths array is kept as given, not copied.
        return new PdfExporter(paths);
    }
}
