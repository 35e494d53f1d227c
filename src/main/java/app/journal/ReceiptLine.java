/*
 * Per-item data that sendTransaction copies into each element of the "linie" array, including unit
 * and VAT rate objects.
 */
package app.journal;

import app.model.NamedEntity;
import decimal.Decimal;
import app.options.Option;

/**
* Interfejs do zobrazowania pozycji paragonu
*/
public interface ReceiptLine {

    public String getCode();

    public Decimal getQuantity();

    public String getItemId();

    public Decimal getUnitPrice();

    public String getName();

    public Option getUnit();

    public NamedEntity getVatRate();

    public Decimal getValue();

}
