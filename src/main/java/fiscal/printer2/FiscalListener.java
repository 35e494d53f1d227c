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
}
