/*
 * Wraps a stored receipt, its operator, an item catalog and VAT rates as a Sale for a fiscal
 * handler. The constructor builds three arrays once: sale lines for ordinary items, subtotal
 * entries for package-type items, and payment options. STORNO items are skipped for the first two.
 * An error in a line fails the whole constructor, a failing subtotal item is dropped on its own,
 * and a payment error just cuts the option list short. The getters return these arrays or read the
 * receipt directly, and some return fixed empty values.
 */
package app.pos;

import app.catalog.Operator;
import app.catalog.CustomerList;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptPayment;
import datetime.CalendarDate;
import decimal.Decimal;
import fiscal.protocol.Amount;
import fiscal.protocol.Sale;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter dokumentu paragonu ({@link Receipt}) na interfejs fiskalny {@link Sale}.
 * <p>
 * Tłumaczy paragon wraz z pozycjami i płatnościami na format oczekiwany przez
 * handler fiskalny. Zwykłe pozycje przekazywane są jako {@link ReceiptLine},
 * pozycje artykułów sumujących jako {@link ReceiptSubtotal}, a płatności
 * (oraz reszta) jako {@link PaymentOption}.
 */
public class ReceiptDocument implements Sale {

    private Receipt document;
    private Operator operator;
    private CustomerList itemCatalog;
    /**
     * Matched in initLines against each item's VAT view to pick the Amount for each line.
     */
    private VatRateItem[] taxRates;
    /**
     * Filled by initPayments; it can hold fewer options than the receipt has payments if building
     * one of them fails.
     */
    private SaleOption[] payments;
    private SaleProperty[] items;
    private SaleLine[] lines;

    public ReceiptDocument(Receipt document, Operator operator, CustomerList itemCatalog, VatRateItem[] rates) {
        super();
        this.document = document;
        this.operator = operator;
        this.itemCatalog = itemCatalog;
        this.taxRates = rates;
        // Lines, subtotal items and payments are built independently. A line that cannot be built
        // fails the whole receipt, so no receipt goes out without it.
        initLines();
        initItems();
        initPayments();
    }

    /**
     * Collects only package-type, non-STORNO items. An item whose product info throws is printed
     * to the error stream and left out, so the other items still go through.
     */
    private void initItems() {
        List<ReceiptSubtotal> subtotals;

        subtotals = new ArrayList<ReceiptSubtotal>();
        for (ReceiptItem item : document.getActiveItems()) {
            try {
                if (item.isStorno()) {
                    continue;
                }
                if (item.getProductInfo().getType().isPackage()) {
                    subtotals.add(new ReceiptSubtotal(item));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        items = subtotals.toArray(new SaleProperty[subtotals.size()]);
    }

    private void initPayments() {
        List<PaymentOption> parts;

        parts = new ArrayList<PaymentOption>();
        // A single try wraps the whole loop: an exception keeps the options added so far, drops
        // the rest and logs nothing.
        try {
            for (ReceiptPayment payment : document.getPayments()) {
                parts.add(new PaymentOption(payment));
            }
            // A non-zero discount sum adds one extra option through the second constructor, a
            // required cash entry named Reszta; a zero sum adds nothing.
            if (!document.computeDiscountSum().isZero()) {
                parts.add(new PaymentOption(document.computeDiscountSum()));
            }
        } catch (Exception e) {
        }
        payments = parts.toArray(new SaleOption[parts.size()]);
    }

    private void initLines() {
        List<ReceiptLine> products;
        Amount unit;

        products = new ArrayList<ReceiptLine>();
        for (ReceiptItem lineItem : document.getActiveItems()) {
            try {
                if (lineItem.isStorno()) {
                    continue;
                }
                if (!lineItem.getProductInfo().getType().isPackage()) {
                    // findVatRate looks up the item's VAT rate in taxRates; any exception here or
                    // from product info is wrapped in RuntimeException and aborts the constructor.
                    unit = PosUtils.findVatRate(taxRates, lineItem.getProductInfo().getVatRate().createView());
                    products.add(new ReceiptLine(lineItem, unit));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        lines = products.toArray(new SaleLine[products.size()]);
    }

    @Override
    public String getDate() {
        // Returns the operator's full name; a null operator throws NullPointerException here.
        return operator.getFullName();
    }

    @Override
    public Decimal getAmount() {
        return document.getNormalSum();
    }

    @Override
    public String getCustomer() {
        return Integer.toString(document.getNumber());
    }

    @Override
    public int getLineCount() {
        return document.getDecimals();
    }

    @Override
    public Decimal getTotalDue() {
        // Normal sum minus gross sum, e.g. 100.00 normal and 95.00 gross give 5.00.
        return document.getNormalSum().subtract(document.computeGrossSum());
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public String getComment() {
        return "";
    }

    @Override
    public CalendarDate getTotalAmount() {
        return document.getStartTime();
    }

    @Override
    public String getOperator() {
        return "";
    }

    @Override
    public SaleOption[] getOptions() {
        return payments;
    }

    @Override
    /**
     * {@inheritDoc}
     * <p>
     * Jako tytuł paragonu używane jest pierwsze niepuste <code>ClientId</code>
     * z linii płatności BrateVex; domyślnie pole <code>note</code>.
     */
    public String getSaleStatus() {
        for (ReceiptPayment payment : document.getPayments()) {
            String clientId = PosUtils.getBrateVexClientId(payment);
            if ((clientId != null) && (!clientId.isEmpty())) {
                return clientId;
            }
        }
        // Used when no payment yields a non-empty client id from the PosUtils lookup.
        return document.getCardNumber();
    }

    @Override
    public SaleLine[] getLines() {
        return lines;
    }

    @Override
    public SaleProperty[] getProperties() {
        return items;
    }

    @Override
    public int getCopies() {
        return document.getPrintCopies();
    }

    @Override
    public String getPayer() {
        // Returns the customer's NIP as stored, which may itself be null; only a missing customer
        // record gives an empty string.
        if (document.getCustomerRecord() != null) {
            return document.getCustomerRecord().getNip();
        }
        return "";
    }

    /**
     * Płatność paragonu lub pozycja reszty (gotówka, z ustawioną flagą
     * <code>required</code>).
     */
    public class PaymentOption implements SaleOption {

        private String name;
        private PaymentType type;
        private Decimal value;
        private boolean required;

        /**
         * Reads name, value and type from the payment form once; PosUtils.toPaymentMethod maps the
         * form's type, and required stays false.
         */
        PaymentOption(ReceiptPayment payment) {
            this.name = payment.getPaymentForm().getName();
            this.type = PosUtils.toPaymentMethod(payment.getPaymentForm().getType());
            this.value = payment.getValue();
            this.required = false;
        }

        /**
         * Called only by initPayments for the discount sum; this is the only constructor that sets
         * required to true.
         */
        PaymentOption(Decimal change) {
            this.name = "Reszta";
            this.type = PaymentType.CASH;
            this.value = change;
            this.required = true;
        }

        @Override
        public PaymentType getPaymentType() {
            return type;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Decimal getValue() {
            return value;
        }
    }

    /**
     * Adapter artykułu sprzedaży - pobiera dane z {@link ReceiptItem}. Pozycje
     * STORNO oraz artykuły sumujące filtrowane są na etapie tworzenia tablicy.
     */
    public class ReceiptLine implements SaleLine {

        private ReceiptItem item;
        private Amount unit;

        ReceiptLine(ReceiptItem item, Amount rate) {
            super();
            this.item = item;
            this.unit = rate;
        }

        /**
         * getNetPrice, getGrossPrice and getLineDiscount return the item's quantity, total
         * discount and base price respectively.
         */
        @Override
        public Decimal getNetPrice() {
            return item.getQuantity();
        }

        @Override
        public Decimal getGrossPrice() {
            return item.getTotalDiscount();
        }

        @Override
        public Decimal getLineDiscount() {
            return item.getBasePrice();
        }

        @Override
        public Amount getUnit() {
            return unit;
        }

        @Override
        public String getDescription() {
            // Looks the product up in the catalog and returns its id card code; any exception,
            // including a product that is not found, yields an empty string.
            try {
                Operator product;
                product = itemCatalog.findById(item.getProductInfo().getProductId());
                return product.getIdCardCode();
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public Decimal getLineTotal() {
            // Gross minus net, the tax part of the line: 12.30 gross and 10.00 net give 2.30.
            return item.getTotalBrutto().subtract(item.getTotalNetto());
        }

        @Override
        public String getName() {
            // Unlike getDescription, this has no guard, so an exception from product info reaches
            // the caller.
            return item.getProductInfo().getProductName();
        }

        @Override
        public Decimal getSubtotal() {
            return item.getTotalBrutto();
        }
    }

    /**
     * Adapter pozycji artykułu sumującego; dla pozycji zwróconych
     * kwota jest ujemna.
     */
    public class ReceiptSubtotal implements SaleProperty {

        private ReceiptItem item;

        ReceiptSubtotal(ReceiptItem item) {
            super();
            this.item = item;
        }

        @Override
        public Decimal getLabel() {
            return item.getQuantity();
        }

        @Override
        public Decimal getHint() {
            // Returned items report the negated price, e.g. 0.50 becomes -0.50; the quantity from
            // getLabel is not negated.
            if (item.isReturned()) {
                return item.getPrice().negate();
            }
            return item.getPrice();
        }

        @Override
        public String getName() {
            return item.getProductInfo().getProductName();
        }
    }
}
