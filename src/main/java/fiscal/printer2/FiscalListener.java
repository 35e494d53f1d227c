package fiscal.printer2;

import app.print.template.TemplateContext;
import app.print.template.TemplateException;
import service.Executor;

public interface FiscalListener {
    int getPriority();

    void onBegin(TemplateContext templateContext, Executor.Checkable checkable) throws TemplateException;

    void onLine(TemplateContext templateContext, Executor.Checkable checkable) throws TemplateException;

    void onTotal(TemplateContext templateContext, Executor.Checkable checkable) throws TemplateException;

    void onField(TemplateContext templateContext, Executor.Checkable checkable) throws TemplateException;

    void onEnd(TemplateContext templateContext, Executor.Checkable checkable) throws TemplateException;

    void dispose();

    void onItem(TemplateContext templateContext, Executor.Checkable checkable) throws TemplateException;

    /** Characters per line of the printout (the line width the report data is laid out in). */
    int getPrinterSettings();

    /** Prints the report data source; stops when checkable (may be null) reports ready (its dialog closed). */
    void print(TemplateContext data, Executor.Checkable checkable) throws TemplateException;

    default void printReport(TemplateContext data, Executor.Checkable checkable) throws TemplateException {
        print(data, checkable);
    }

    default void printDocument(TemplateContext data, Executor.Checkable checkable) throws TemplateException {
        print(data, checkable);
    }
}
