package pdfexport;

import app.print.template.PrintTemplate;
import app.print.template.TemplateException;
import app.print.template.TemplatePrinter;
import app.print.template.TemplateSource;
import io.printer.connection.AppLogger;
import report.layout.ReportParser;
import service.Executor;

/**
 * Template source that parses the report template by its index.
 * If parsing fails, the stack trace is printed and parsing is tried once more.
 * Created by {@link ReportFactory}.
 * @see ReportFactory
 */
public class ReportPageSource implements TemplateSource {
    /**
     * Only the assignment below is visible; the template index alone selects what is parsed.
     */
    private final TemplatePrinter source;
    private final Executor settings;
    private final AppLogger context;
    private final boolean autoFit;

    ReportPageSource(TemplatePrinter source, Executor settings, AppLogger context) {
        this.source = source;
        this.settings = settings;
        this.context = context;
        autoFit = false;
    }

    @Override
    public PrintTemplate getTemplate(int templateIndex) throws TemplateException {
        // A second failure propagates to the caller, so at most two parse attempts are made per
        // call.
        PrintTemplate getTemplate = null;
        try {
            getTemplate = new ReportParser().parse(templateIndex);
        } catch (TemplateException e) {
            e.printStackTrace();
            getTemplate = new ReportParser().parse(templateIndex);
        }

        return getTemplate;
    }
}
