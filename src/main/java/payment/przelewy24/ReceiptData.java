/*
 * Holds the values gathered during one BLIK sale and renders them as fixed-width slip lines. The
 * transaction fills it step by step: ids, time, amount, session id and description first, then
 * email, token, order id and BLIK code. It reads back the session id, token, amount and order id
 * for the service calls. The two build methods give identical lines except the closing marker,
 * which is Oryginał for the original and Kopia for the copy.
 */
package payment.przelewy24;

import java.util.ArrayList;
import java.util.List;

import datetime.CalendarDate;
import decimal.Decimal;
import fiscal.text.StringUtils;

public class ReceiptData {

    private int merchantId;
    private int terminalId;
    private CalendarDate clock;
    private Decimal amount;
    private String sessionId;
    private String email;
    private String description;
    /**
     * Set from the registration reply and required by the charge call.
     */
    private String token;
    /**
     * Stays 0 until the charge reply supplies it, and verification sends whatever value it holds.
     */
    private long orderId;
    private String blikCode;
    
    /**
     * The value is truncated to the full width, and the width left over is passed to
     * StringUtils.pad for the label before the value is appended. With columns 32 and value 12.50,
     * that width is 27.
     */
    private String formatLine(
            String label,
            String value,
            int columns) {
        
        String strippedValue = StringUtils.truncate(value, columns);
        int spaceLeft = columns - strippedValue.length();

        return StringUtils.pad(
                label, 
                spaceLeft, 
                columns - strippedValue.length(), 
                ' ') + strippedValue;
    }

    public Decimal getAmount() {
        return this.amount;
    }

    public String getDescription() {
        return this.description;
    }

    public String getEmail() {
        return this.email;
    }

    public long getOrderId() {
        return this.orderId;
    }

    /**
     * clock and amount are dereferenced, so both must be set before either build method is called.
     */
    public String[] buildCopyLines(int columns) {
        List<String> lines = new ArrayList<>();

        // The slip has two centered title lines and a blank line. Then come one label-value row
        // each for merchant id, terminal id, date, time, amount, BLIK code and description, a
        // blank line and the centered marker, 12 lines in all.
        lines.add(StringUtils.center("Potwierdzenie płatności", columns, ' '));
        lines.add(StringUtils.center("BLIK", columns, ' '));

        lines.add(" ");
        lines.add(formatLine("MID:", Integer.toString(this.merchantId), columns));
        lines.add(formatLine("TID:", Integer.toString(this.terminalId), columns));
        lines.add(formatLine("Data:", this.clock.format2("yyyy-MM-dd"), columns));
        lines.add(formatLine("Czas:", this.clock.format2("HH:mm:ss"), columns));

        lines.add(formatLine("Kwota:", this.amount.format("0.00"), columns));
        lines.add(formatLine("BLIK:", this.blikCode, columns));
        lines.add(formatLine("Opis:", this.description, columns));

        lines.add(" ");
        lines.add(StringUtils.center("Kopia", columns, ' '));
        
        return lines.toArray(new String[lines.size()]);
    }

    public String[] buildOriginalLines(int columns) {
        List<String> lines = new ArrayList<>();

        lines.add(StringUtils.center("Potwierdzenie płatności", columns, ' '));
        lines.add(StringUtils.center("BLIK", columns, ' '));

        lines.add(" ");
        lines.add(formatLine("MID:", Integer.toString(this.merchantId), columns));
        lines.add(formatLine("TID:", Integer.toString(this.terminalId), columns));
        lines.add(formatLine("Data:", this.clock.format2("yyyy-MM-dd"), columns));
        lines.add(formatLine("Czas:", this.clock.format2("HH:mm:ss"), columns));

        lines.add(formatLine("Kwota:", this.amount.format("0.00"), columns));
        lines.add(formatLine("BLIK:", this.blikCode, columns));
        lines.add(formatLine("Opis:", this.description, columns));

        lines.add(" ");
        lines.add(StringUtils.center("Oryginał", columns, ' '));

        return lines.toArray(new String[lines.size()]);
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getToken() {
        return this.token;
    }

    public void setAmount(Decimal amount) {
        this.amount = amount;
    }

    public void setBlikCode(String blik) {
        this.blikCode = blik;
    }

    public void setClock(CalendarDate clock) {
        this.clock = clock;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMerchantId(int tid) {
        this.merchantId = tid;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTerminalId(int mid) {
        this.terminalId = mid;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
