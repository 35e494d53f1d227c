/*
 * Keeps the coupons added during one transaction and drives them through their providers.
 * issueCoupon rejects a code already in the list, then logs in with the first provider that
 * accepts the code and stores a DrsCoupon bound to that provider. loadCoupon removes one
 * unsubmitted coupon, and reset removes them all through loadCoupon. refresh logs each coupon in
 * again, then calls connect for those not yet submitted and marks them submitted, after which they
 * can no longer be removed.
 */
package app.coupons.drs;

import app.rpc.ApiException;
import app.rpc.Pairing;
import app.rpc.RemoteService;
import coupon.Campaign;
import coupon.Coupon;
import coupon.CouponException;
import coupon.CouponService;
import coupon.CouponTransactionRequest;
import decimal.Decimal;
import document.display.DisplayException;
import document.display.DocumentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class DrsCouponTransaction implements CouponService {
    // List should store connected coupons
    private final List<DrsCoupon> coupons;
    private final DrsCouponService service;
    private final RemoteService[] providers;

    DrsCouponTransaction(DrsCouponService service, RemoteService[] providers) {
        this.coupons = new ArrayList<>();
        this.service = service;
        this.providers = providers;
    }

    @Override
    public Campaign getCampaign() {
        return this.service;
    }

    @Override
    public Coupon issueCoupon(CouponTransactionRequest pmt,
            String couponCode, DocumentManager docMgr, Decimal doslownie, UUID newPaymID) throws CouponException {
        // The duplicate check ignores case, so "ab1" is refused when "AB1" is already held. It
        // runs before any provider is contacted.
        for (DrsCoupon coupon : this.coupons) {
            if (coupon.getNumber().equalsIgnoreCase(couponCode)) {
                throw new CouponException(DrsMessages.getInstance().getText("TDRSCpTransaction.Kupon_o_podanym_kodzie_zostal_juz_dodany"), false);
            }
        }

        String errorMsg = "";
        for (RemoteService p : this.providers) {
            try {
                String cashier = docMgr.getOperatorIdentifier();
                // An empty operator id falls back to a fixed cashier name. That value is stored in
                // the coupon, so refresh sends the same cashier later.
                if (cashier.isEmpty()) {
                    cashier = "Kasjer";
                }
                Pairing connectedCoupon = p.login(couponCode, cashier);
                int idZrodlowy;

                // A null payment id gives source id 0, which refresh turns into accepted=true for
                // connect; otherwise the document number is used.
                if (newPaymID == null) {
                    idZrodlowy = 0;
                } else {
                    idZrodlowy = docMgr.getDocumentNumber();
                }

                Decimal value = connectedCoupon.getPrice();
                String opis = DrsMessages.getInstance().getText("TDRSCpTransaction.Kupon_kaucyjny") + p.getId();
                String providerName = p.getName();
                DrsCoupon coupon = new DrsCoupon(couponCode, value, this, idZrodlowy, cashier, opis, providerName, p);
                this.coupons.add(coupon);
                return coupon;
            } catch (Exception ex) {
                if (this.providers.length == 1) {
                    errorMsg = errorMsg + ex.getLocalizedMessage();
                } else {
                    errorMsg = errorMsg + p.getId() + ": " + ex.getLocalizedMessage() + "\n";
                }
            }
        }

        throw new CouponException(errorMsg, false);
    }
    
    @Override
    public Coupon loadCoupon(String couponName) throws CouponException {

        // The list is modified inside the for-each, but the method returns right after the
        // removal, so the loop never advances past the change.
        for (DrsCoupon coupon : this.coupons) {
            if (coupon.getName().equals(couponName)) {
                if (coupon.isSubmitted()) {
                    throw new CouponException(DrsMessages.getInstance().getText("TDRSCpTransaction.Brak_mozliwosci_anulowania_kuponu") + coupon.getNumber(), false);
                } else {
                    this.coupons.remove(coupon);
                    return coupon;
                }
            }
        }

        // Thrown when no coupon has this exact name, including when the list is empty.
        throw new CouponException(DrsMessages.getInstance().getText("TDRSCpTransaction.Nie_znaleziono_kuponu") + couponName, false);
    }

    @Override
    public void refresh() throws DisplayException {
        // The first pass logs in every coupon, submitted or not. The first ApiException ends
        // refresh, so if any login fails, no coupon is connected in the second pass.
        for (DrsCoupon coupon : this.coupons) {
            RemoteService provider = coupon.getProvider();

            try {
                String cashier = coupon.getCashier();
                if (cashier.isEmpty()) {
                    cashier = "Kasjer";
                }
                provider.login(coupon.getNumber(), cashier);
            } catch (ApiException ex) {
                throw new DisplayException(DrsMessages.getInstance().getText("TDRSCpTransaction.Blad_zatwierdzania_kuponu") + coupon.getNumber() + ":\n" + ex.getLocalizedMessage(), false);
            }
        }

        for (DrsCoupon coupon : this.coupons) {
            if (!coupon.isSubmitted()) {
                RemoteService provider = coupon.getProvider();

                try {
                    String cashier = coupon.getCashier();
                    if (cashier.isEmpty()) {
                        cashier = "Kasjer";
                    }
                    // Source id 0 (no payment id at issue time) sends accepted=true, and any other
                    // id sends false. The id is passed as text, e.g. 0 becomes "0".
                    boolean accepted = coupon.getSourceId() == 0;
                    provider.connect(coupon.getNumber(), coupon.getAmount(), Integer.toString(coupon.getSourceId()),
                            cashier, accepted);
                    // Set only after connect returns. A coupon whose connect fails stays
                    // unsubmitted and is tried again by the next refresh, while coupons connected
                    // earlier in the loop keep their flag.
                    coupon.setSubmitted(true);
                } catch (ApiException ex) {
                    throw new DisplayException(DrsMessages.getInstance().getText("TDRSCpTransaction.Blad_zatwierdzania_kuponu") + coupon.getNumber() + ":\n" + ex.getLocalizedMessage(), false);
                }
            }
        }
    }

    @Override
    public void reset() throws CouponException {
        // Always takes the first remaining coupon. If that coupon is submitted, loadCoupon throws,
        // which ends reset and leaves it and all later coupons in the list.
        while (!this.coupons.isEmpty()) {
            DrsCoupon coupon = this.coupons.iterator().next();
            this.loadCoupon(coupon.getName());
        }
    }
}
