/*
 * Runs a bundle against a template context, alongside prepare and dispose hooks and a Checkable
 * that reports readiness.
 */
package service;

import app.print.template.TemplateContext;
import app.print.template.TemplateException;

public interface Executor {

    void execute(final Bundle2 bundle, final TemplateContext context, final Checkable checkable) throws TemplateException;

    void prepare();

    void dispose();

    public interface Checkable {
        boolean isReady();
    }
}
