/*
 * Registry service that prints sales and invoices and reports failures as FiscalException.
 */
package fiscal.protocol;

import service.registry.Service2;

public interface FiscalHandler extends Service2 {
    void printSale(Sale sale) throws FiscalException;
    void printInvoice(Invoice invoice) throws FiscalException;
    @Override
    String getName();
}
