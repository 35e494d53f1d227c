/*
 * Tracks voucher payments for one document. A CouponService is built lazily and cached per
 * campaign name, each issued coupon is wrapped in a VoucherPayment, and the owning PaymentEntry's
 * amount is updated after each add or cancel. reset rolls the cached services back only when the
 * manager is not closed, then empties both collections. shutdown refreshes the services, sets
 * closed and then resets, so that reset skips the rollback. Coupon errors are rethrown as
 * DisplayException with their recoverable flag, and registry errors as non-recoverable ones.
 */
package app.receipt3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;

import app.ui.AppContext;
import config.MonitoringFactory;
import config.Modules;
import coupon.Campaign;
import coupon.Coupon;
import coupon.CouponException;
import coupon.CouponFactory;
import coupon.CouponService;
import coupon.CouponTransactionRequest;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import document.display.CouponInfo;
import document.display.DisplayException;
import fiscal.printer2.FiscalPrinter;
import document.display.DisplayProvider;
import document.display.DocumentManager;
import app.loyalty.RuleException;
import receiptpayment.PaymentEntry;
import service.registry.ServiceException;
import service.registry.ServiceRegistry;

/**
 * Zarządza płatnościami bonem.
 */
public class VoucherPaymentManager implements CouponTransactionRequest {

    /**
     * Keyed by campaign name; only services of active campaigns are stored here.
     */
    private final HashMap<String, CouponService> services = new HashMap<String, CouponService>();
    private final ArrayList<VoucherPayment> payments = new ArrayList<VoucherPayment>();
    /**
     * shutdown sets this just before calling reset, and reset sets it back to false when it
     * finishes.
     */
    private boolean closed = false;
    private final ServiceRegistry<Campaign> serviceRegistry;
    private final DocumentManager documentManager;

    public VoucherPaymentManager(ServiceRegistry<Campaign> serviceRegistry, DocumentManager documentManager) {
        this.serviceRegistry = serviceRegistry;
        this.documentManager = documentManager;
    }

    /**
     * Calls refresh on each cached service but leaves the map filled; reset clears it later.
     */
    private void disposeServices() throws DisplayException {
        for (CouponService service : services.values())
            service.refresh();
    }

    /**
     * Returns the cached service, or asks the registry for the campaign. For an inactive campaign
     * it returns null and caches nothing, so the next call asks the registry again. The cashier
     * identifier keys the service, and a RuleException falls back to the fixed code "9999".
     */
    private CouponService getService(String serviceName) throws DisplayException {
        CouponService service = services.get(serviceName);
        if (service == null)
            try {
                final Campaign campaign = serviceRegistry.getService(serviceName);
                if (campaign.isActive()) {
                    String sessionCode;
                    try {
                        sessionCode = documentManager.getCashierField(FiscalPrinter.ItemType.cnIdentifier);
                    } catch (RuleException e) {
                        sessionCode = "9999";
                    }
                    service = campaign.findCoupon(sessionCode);
                    services.put(serviceName, service);
                }
            } catch (ServiceException ex) {
                throw new DisplayException(ex.getMessage(), ex, false);
            }
        return service;
    }

    public void shutdown() throws DisplayException {
        disposeServices();
        closed = true;
        reset();
    }

    /**
     * The coupon is issued with this manager as the request, plus the document manager, amount and
     * callbackId. The callback then gets the sum of all vouchers added so far, not just this one:
     * with vouchers of 20 and 30 it is set to 50. If setting the amount fails, the error is logged
     * and the voucher stays in the list.
     */
    public DisplayProvider addVoucherPayment(String serviceName, String couponCode, Decimal amount, UUID callbackId, PaymentEntry callback) throws DisplayException {
        final CouponService service = getService(serviceName);
        final Coupon voucher;
        try {
            voucher = service.issueCoupon(this, couponCode, documentManager, amount, callbackId);
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.undefinedDevice, CouponFactory.CampaignHolder.defaultCampaign, "Kod: " + couponCode);
        } catch (CouponException ex) {
            throw new DisplayException(ex.getMessage(), ex, ex.isRecoverable());
        }
        final VoucherPayment voucherPayment = new VoucherPayment(voucher, callback);
        payments.add(voucherPayment);
        try{
            callback.setAmount(sumPayments());
        }catch(Exception ex){
            ex.printStackTrace();
            AppContext.getLogger().logWithCause(Level.WARNING, "Błąd podczas ustawiania wartości płatności bonem: ", ex);
        }
        return voucherPayment;
    }

    /**
     * The rollback is skipped after shutdown because shutdown has already refreshed the services.
     * The collections are cleared in both cases.
     */
    public void reset() {
        if (!closed) {
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.undefinedDevice, CouponFactory.CampaignHolder.pendingCampaign, "");
            for (CouponService service : services.values()) {
                try {
                    service.reset();
                } catch (CouponException ignored) {
                    ignored.printStackTrace();
                }
            }
        }
        services.clear();
        payments.clear();
        closed = false;
    }

    /**
     * provider must be a VoucherPayment from this manager, because of the cast. The coupon is
     * reloaded by name on its service before removal, and the monitoring entry uses "brak" when no
     * info is present.
     */
    public void cancelVoucherPayment(DisplayProvider provider) throws DisplayException {
        final VoucherPayment voucher = (VoucherPayment) provider;
        try {
            voucher.getPayment().getService().loadCoupon(voucher.getPayment().getName());
            CouponInfo coupon = provider.getInfo();
            String code = coupon != null ? coupon.getCode() : "brak";
            MonitoringFactory.model.addEntry(Modules.ModuleCatalog.undefinedDevice, CouponFactory.CampaignHolder.activeCampaign, "Kod: " + code);
        } catch (CouponException e) {
            throw new DisplayException(e.getMessage(), e, e.isRecoverable());
        }
        payments.remove(provider);
        // Subtracts this voucher's value from the callback's current amount instead of summing
        // again: a callback at 50 cancelling a 20 voucher ends at 30.
        Decimal cbamount = voucher.getCallback().getAmount().subtract(provider.getInfo().getValue());
        try{
            voucher.getCallback().setAmount(cbamount);
        }catch(Exception ex){
            ex.printStackTrace();
            AppContext.getLogger().logWithCause(Level.WARNING, "Błąd podczas anulowania płatności bonem: ", ex);
        }
    }

    /**
     * Returns a fresh array, so changes to it do not touch the payment list.
     */
    public DisplayProvider[] getVoucherPayments() {
        return payments.toArray(new DisplayProvider[payments.size()]);
    }

    /**
     * Reads the registry directly, bypassing the service cache and the active-campaign check.
     */
    public Campaign getVoucherService(String serviceName) throws DisplayException {
        try {
            return serviceRegistry.getService(serviceName);
        } catch (ServiceException ex) {
            throw new DisplayException("Nie znaleziono serwisu o nazwie " + serviceName, ex, false);
        }
    }

    /**
     * Adds getInfo().getValue() of every current payment, starting from zero, so an empty list
     * gives zero.
     */
    public Decimal sumPayments(){      
        final DisplayProvider[] payments = getVoucherPayments();
        Decimal sum = Amounts.ZERO;
        for(DisplayProvider payment : payments)
            sum = sum.add2(payment.getInfo().getValue());
        return sum;           
    }
    
    class VoucherPayment implements DisplayProvider {
        private final Coupon payment;
        private final PaymentEntry callback;
        private final CouponInfo info;    

        public VoucherPayment(Coupon payment, PaymentEntry callback) {
            this.payment = payment;
            this.callback = callback;
            // Each getter reads the coupon at call time, so the info follows any change to the
            // coupon. getDate returns the coupon's balance, and getType maps kwota to cpValue,
            // upominek to cpGift, and procent or any other value to cpOther.
            this.info = new CouponInfo() {

                @Override
                public String getCode() {
                    return VoucherPayment.this.payment.getNumber();
                }

                @Override
                public String getName() {
                    return VoucherPayment.this.payment.getName();
                }

                @Override
                public Decimal getValue() {
                    return VoucherPayment.this.payment.getAmount();
                }

                @Override
                public CalendarDate getDate() {
                    return VoucherPayment.this.payment.getBalance();
                }

                @Override
                public CouponType getType() {
                    switch(VoucherPayment.this.payment.getValueType()){
                        case kwota: return CouponType.cpValue;
                        case procent: return CouponType.cpOther;
                        case upominek: return CouponType.cpGift;
                        default: return CouponType.cpOther;
                    }
                }

                @Override
                public String getDescription() {
                    return VoucherPayment.this.payment.getService().getCampaign().getName();
                }                
            };
        }

        private Coupon getPayment() {
            return payment;
        }

        @Override
        public CouponInfo getInfo() {
            return info;
        }

        public PaymentEntry getCallback() {
            return callback;
        }

    }
}
