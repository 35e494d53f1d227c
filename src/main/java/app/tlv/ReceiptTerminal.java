/*
 * A PaymentTerminal that adds only an enum of receipt types.
 */
package app.tlv;

public interface ReceiptTerminal extends PaymentTerminal {
    enum ReceiptType {
        rt_rtap,
        rt_rtas,
        rt_rtan,
        rt_rtc,
        rt_rtd,
        rt_rte
    }



}
