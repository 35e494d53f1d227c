package obtaria;

import app.db.PosDatabase;
import app.db.result.RecordJsonConverter;
import app.db.result.Struct;
import app.db.result.UdrException;
import com.google.gson.Gson;
import app.loyalty.RuleService;
import document.display.DocumentManager;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A receipt as the PC-Paragon service (ObtaRiaClient) takes it: the document's number, date, total,
 * lines and payments, read from the sale document when it is built.
 */
public class Receipt {

    /**
     * One payment of the receipt, in the reference currency and in the payment's own currency.
     */
    public static class Payment {
        private String paymentForm;
        private String currency;
        private BigDecimal valueRef;
        private BigDecimal valueInCurrency;
        private BigDecimal changeRef;
        private BigDecimal changeInCurrency;

        public void setPaymentForm(String paymentForm) {
            this.paymentForm = paymentForm;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public void setValueRef(BigDecimal valueRef) {
            this.valueRef = valueRef;
        }

        public void setValueInCurrency(BigDecimal valueInCurrency) {
            this.valueInCurrency = valueInCurrency;
        }

        public void setChangeRef(BigDecimal changeRef) {
            this.changeRef = changeRef;
        }

        public void setChangeInCurrency(BigDecimal changeInCurrency) {
            this.changeInCurrency = changeInCurrency;
        }
    }

    /**
     * One line of the receipt.
     */
    public static class Line {
        private String name;
        private String code;
        private BigDecimal price;
        private BigDecimal quantity;
    }

    private String type;
    private String number;
    private String date;
    private BigDecimal total;
    private List<Line> lines = new ArrayList<>();
    private List<Payment> payments = new ArrayList<>();

    /**
     * The payment form code the service knows: the payment type's number as text ("0" cash, "2" card...).
     */
    public static String paymentFormCode(PosDatabase.PaymentType type) {
        return String.valueOf(type.getValue());
    }

    /** The receipt as the export job built it (receiptexport.ReceiptSender), sent as it stands. */
    private transient String document;

    public Receipt(Struct document) throws UdrException {
        this.document = RecordJsonConverter.toJson(document).toString();
    }

    /** The JSON the service receives. */
    String toJson() {
        return document != null ? document : new Gson().toJson(this);
    }

    public Receipt(DocumentManager document, RuleService rules, String type) {
        this.type = type;
        this.number = document.getSaleNumber();
        this.date = document.getDocumentDate() != null ? document.getDocumentDate().toString() : null;
        this.total = document.getTotal() != null ? document.getTotal().toBigDecimal() : null;
        for (int i = 0; i < document.getLineCount(); i++) {
            Line line = new Line();
            line.name = document.getLineName(i);
            line.code = document.getLineCode(i);
            line.price = document.getLineValue(i) != null ? document.getLineValue(i).toBigDecimal() : null;
            line.quantity = document.getLineOriginalPrice(i) != null ? document.getLineOriginalPrice(i).toBigDecimal() : null;
            lines.add(line);
        }
        List<Payment> entries = document.getPaymentEntries();
        if (entries != null) {
            payments.addAll(entries);
        }
    }
}
