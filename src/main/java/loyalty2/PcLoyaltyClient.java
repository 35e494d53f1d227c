/*
 * Bridges a point-of-sale sale document and an online loyalty service: it checks and registers
 * cards, checks coupons, vouchers and limited-sale rules, validates a fiscal gift line, and builds
 * the full receipt request from the document's lines, discounts and issued coupons. Every service
 * request is made between connection.pause(true) and a finally that calls pause(false). In most
 * methods a GatewayException also sets connection offline, and several entry points call
 * pingOnline first to try to restore that state. Failures end in one of three ways: an error
 * dialog through dialogs with a null return, a RuleFailureException or DisplayException with a
 * fixed message, or the original throwable passed on by rethrowUnchecked.
 */
package loyalty2;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DisplayException;
import document.display.DocumentManager;
import gateway.GatewayException;
import io.printer.connection.AppLogger;
import app.loyalty.model.CardInfo;
import app.loyalty.model.CardInfoResponse;
import app.loyalty.model.CardRegistration;
import app.loyalty.model.CardRegistrationResponse;
import app.loyalty.model.Coupon;
import app.loyalty.model.CouponItem;
import app.loyalty.model.CouponResponse;
import app.loyalty.model.Discount;
import app.loyalty.model.DiscountCorrection;
import app.loyalty.model.ItemResponse;
import app.loyalty.model.LoyaltyCustomer;
import app.loyalty.model.OnlineTransactionClient;
import app.loyalty.model.PacketResult;
import app.loyalty.model.PaymentException;
import app.loyalty.model.PaymentItem;
import app.loyalty.model.PaymentResponse;
import app.loyalty.model.PointsChangeResponse;
import app.loyalty.model.PosClient;
import app.loyalty.model.Receipt;
import app.loyalty.model.ResultCode;
import app.loyalty.model.RuleApplication;
import app.loyalty.model.RuleApplicationResponse;
import app.loyalty.model.SaleAccountCheckResponse;
import app.loyalty.model.SaleCheckResponse;
import app.loyalty.model.SaleItem;
import app.loyalty.model.Voucher;
import app.loyalty.model.VoucherResponse;
import app.loyalty.ReceiptItem;
import app.catalog.ProductType;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PrintListener;
import app.loyalty.PromoRules;
import app.loyalty.RuleException;
import app.loyalty.RuleFailureException;
import app.session2.Rate;
import app.session2.SaleDocument;
import app.db.PosDatabase;
import fiscal.text.StringUtils;

/**
 * The constructor only stores its collaborators. Nothing is contacted until a method is called,
 * and the public service and connection fields can be replaced afterwards.
 */
public class PcLoyaltyClient {
    /**
     * Remote loyalty endpoint. Every request in this class, from ping to receipt checks, goes
     * through this object.
     */
    public OnlineTransactionClient service;
    /**
     * Shared live state: isOnline is read before requests, setOnline is written after a ping or a
     * gateway failure, and pause brackets each request.
     */
    public LoyaltyOfflineSync connection;
    /**
     * Supplies the status value sent with most requests, plus message formatting, settings, the
     * flags taken from a ping, and a cached amount for fiscal gift checks.
     */
    private PosClient context;
    private PrintListener dialogs;
    private AppLogger logger;
    /**
     * Fixed at construction and returned by isOnline; it never follows the live state, which
     * isConnected reads from connection.
     */
    private boolean online;

    public PcLoyaltyClient(OnlineTransactionClient onlineTransactionClient, LoyaltyOfflineSync offlineSync, PosClient context, PrintListener dialogs, AppLogger logger, boolean isOnline) {
        this.service = onlineTransactionClient;
        this.connection = offlineSync;
        this.context = context;
        this.dialogs = dialogs;
        this.logger = logger;
        this.online = isOnline;
    }

    /**
     * Returns the index of the first line whose isLinePrepaid is false. Example: lines prepaid,
     * prepaid, regular give 2. It falls back to 0 when every line is prepaid, when there are no
     * lines, or when an accessor throws, so callers may then work on a line that is prepaid or
     * absent.
     */
    private int findFirstRegularIndex(DocumentManager documentManager) {
        try {
            for (int i = 0; i < documentManager.getLineCount(); i++) {
                if (!documentManager.isLinePrepaid(i)) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Throws unless the card response is usable. Any of the nine listed error codes is thrown back
     * as-is with the server message. Every other code, OK included, goes on to the local date
     * checks.
     */
    private void checkCardValidity(CardInfoResponse cardInfoResponse) throws PaymentException {
        if (cardInfoResponse.getResult().getErrorCode() != ResultCode.ErrorCode.BLADKARTY_KOD &&
                cardInfoResponse.getResult().getErrorCode() != ResultCode.ErrorCode.BLADKARTY_KARTANIEAKTUALNA &&
                cardInfoResponse.getResult().getErrorCode() != ResultCode.ErrorCode.BLADKARTY_KARTAZABLOKOWANA &&
                cardInfoResponse.getResult().getErrorCode() != ResultCode.ErrorCode.BLADKARTY_KONTONIEAKTYWNE &&
                cardInfoResponse.getResult().getErrorCode() != ResultCode.ErrorCode.BLADKARTY_KODNIEJEDNOZNACZNY &&
                cardInfoResponse.getResult().getErrorCode() != ResultCode.ErrorCode.BLADKARTY_KARTANIEZAINICJOWANA &&
                cardInfoResponse.getResult().getErrorCode() != ResultCode.ErrorCode.BLADKARTY_UJEMNYSTANKONTA &&
                cardInfoResponse.getResult().getErrorCode() != ResultCode.ErrorCode.BLADINNY &&
                cardInfoResponse.getResult().getErrorCode() != ResultCode.ErrorCode.BLADPAKIETU_KONFIGCAP) {
            // Each date is checked only when present, against DateUtils.now(). A start date later
            // than now, or an end date earlier than now, both give the not-current code.
            if (cardInfoResponse.getCardInfo().getValidFrom() != null
                    && cardInfoResponse.getCardInfo().getValidFrom().compareTo(DateUtils.now()) > 0) {
                throw new PaymentException(new ResultCode(ResultCode.ErrorCode.BLADKARTY_KARTANIEAKTUALNA), cardInfoResponse.getResult().getMessage());
            }
            if (cardInfoResponse.getCardInfo().getValidTo() != null
                    && cardInfoResponse.getCardInfo().getValidTo().compareTo(DateUtils.now()) < 0) {
                throw new PaymentException(new ResultCode(ResultCode.ErrorCode.BLADKARTY_KARTANIEAKTUALNA), cardInfoResponse.getResult().getMessage());
            }
            // An invalidation date already in the past yields the blocked code. A future
            // invalidation date still lets the card pass.
            if (cardInfoResponse.getCardInfo().getInvalidated() != null
                    && cardInfoResponse.getCardInfo().getInvalidated().compareTo(DateUtils.now()) < 0) {
                throw new PaymentException(new ResultCode(ResultCode.ErrorCode.BLADKARTY_KARTAZABLOKOWANA), cardInfoResponse.getResult().getMessage());
            }
        } else {
            // Keeps the server's own code and message, so callers can tell the rejection reasons
            // apart.
            throw new PaymentException(new ResultCode(cardInfoResponse.getResult().getErrorCode()), cardInfoResponse.getResult().getMessage());
        }
    }

    /**
     * Validates a fiscal gift line with the service before the sale goes on. The method returns
     * silently for non-gift tickets; otherwise it throws a RuleFailureException carrying a user
     * message on any local or remote rejection. On success it may rewrite the line's price and
     * maximum discount from the service's answer.
     */
    public void applyFiscalPresent(String requestId, LoyaltyTicket ticket) throws RuleFailureException {
        // A ticket that is not a gift issue counts as zero items, so it returns before any check
        // or network use.
        int totalItems = ticket.isGiftIssue() ? ticket.getLineCount() : 0;
        if (totalItems == 0) return;
        if (!this.connection.isOnline()) {
            throw new RuleFailureException("Realizacja usługi fiskalnego wydania prezentu wymaga połączenia online z serwisem lojalnościowym PC-Loyalty. ");
        }
        // Together with the zero check, only a gift ticket with exactly one line reaches the
        // service.
        if (totalItems > 1) {
            throw new RuleFailureException("Do paragonu może by\u0107 przypisany tylko 1 prezent");
        }
        // The checks below reject lines that cannot be discounted, locked tandems, gastro sets,
        // prepaid lines and package products, in that order. They run before any request.
        int firstRegularIdx = findFirstRegularIndex(ticket);
        if (!ticket.isLineDiscountable(firstRegularIdx)) {
            throw new RuleFailureException("Jako prezent nie może zosta\u0107 wybrany produkt, który nie podlega rabatowaniu.");
        }
        if (ticket.isLineDiscountLocked(firstRegularIdx)) {
            throw new RuleFailureException("Jako prezent nie może zosta\u0107 wybrany tandem (towar + opakowanie)");
        }
        if (ticket.isLineGastro(firstRegularIdx)) {
            throw new RuleFailureException("Jako prezent nie może zosta\u0107 wybrany zestaw");
        }
        if (ticket.getLineProductType(firstRegularIdx) == ProductType.v03_PREPAID) {
            throw new RuleFailureException("Jako prezent nie może zosta\u0107 wybrany prepaid");
        }
        if (ticket.getLineProductType(firstRegularIdx).isPackage()) {
            throw new RuleFailureException("Jako prezent nie może zosta\u0107 wybrane opakowanie");
        }
        this.logger.log(Level.FINER, "-> calculateFiscalPresent()");
        try {
            if (false) {
                throw new NoSuchFieldException();
            }
            if (false) {
                throw (PaymentException) null;
            }
            if (false) {
                throw new SocketTimeoutException();
            }
            if (false) {
                throw (GatewayException) null;
            }
            String formattedMsg = this.context.formatMessage(ticket);
            // The request carries only the single gift line, built from the ticket header and that
            // line's accessors.
            Receipt receipt = new Receipt(
                    requestId,
                    ticket.getReceiptUuid().toString(),
                    String.valueOf(ticket.getSaleNumber()),
                    formattedMsg,
                    ticket.getReceiptDate(),
                    ticket.isInvoice());
            // These three values are captured before the call so they can be compared with the
            // service's answer afterwards.
            Decimal lineQuantity = ticket.getLineOriginalPrice(firstRegularIdx);
            Decimal unitPrice = ticket.getLineUnitPrice(firstRegularIdx);
            Decimal lineValue = ticket.getLineValue(firstRegularIdx);
            SaleItem saleItem = new SaleItem(
                    ticket.getLineUuid(firstRegularIdx),
                    ticket.getLineCode(firstRegularIdx),
                    ticket.getLineProductLabel(firstRegularIdx),
                    ticket.getLineName(firstRegularIdx),
                    ticket.getLineTaxRate(firstRegularIdx).getValue(),
                    lineQuantity,
                    lineValue,
                    null);
            receipt.addItem(saleItem);
            // The pause starts only after all local checks, so a rejected line never touches the
            // connection.
            this.connection.pause(true);
            RuleApplicationResponse ruleResponse = this.service.precheckFwp(receipt, this.context.getStatus());
            // A non-OK code turns into a RuleFailureException with a mapped message. The first
            // catch below rethrows it with that same message rather than the generic one.
            checkTransactionResult(ruleResponse);
            SaleItem serviceItem = ruleResponse.getPointsChange().getItem();
            // Service unit price equals the amount divided by the quantity, rounded half up to 2
            // places. Example: amount 10.00 over quantity 3 gives 3.33. When it differs from the
            // line's unit price, it becomes the line's maximum discount.
            Decimal serviceUnitPrice = serviceItem.getAmount().divideHalfUp(serviceItem.getQuantity(), 2);
            // When the service's quantity differs from the value captured from
            // getLineOriginalPrice, that quantity is written back through setLinePrice.
            if (lineQuantity.compareWith(serviceItem.getQuantity()) != 0) {
                ticket.setLinePrice(firstRegularIdx, serviceItem.getQuantity());
            }
            if (serviceUnitPrice.compareWith(unitPrice) != 0) {
                ticket.setLineMaxDiscount(firstRegularIdx, serviceUnitPrice);
            }
        } catch (RuleFailureException e) {
            throw new RuleFailureException(e.getMessage());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new RuleFailureException("Wybrany towar nie został zaakceptowany przez system lojalnościowy");
        } catch (PaymentException e) {
            e.printStackTrace();
            throw new RuleFailureException("Wybrany towar nie został zaakceptowany przez system lojalnościowy");
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new RuleFailureException("Brak połączenia z serwisem PC-Loyalty");
        } catch (GatewayException e) {
            e.printStackTrace();
            throw new RuleFailureException("Brak połączenia z serwisem PC-Loyalty");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuleFailureException("Inny błąd wykonywania transakcji systemu lojalno\u015bciowego PC-Loyalty.");
        } finally {
            // Runs on every exit, so the connection never stays paused after a rejection.
            this.connection.pause(false);
        }
        // Logged only on success, because every failure path above throws.
        this.logger.log(Level.FINER, "<- calculateFiscalPresent()");
    }

    /**
     * Registers a card with a customer built from phone number and consent id. It returns the
     * response only when its code is OK; otherwise it returns null, after an error dialog for
     * offline or server rejection, and silently for other exceptions.
     */
    public CardRegistrationResponse addCard(String cardCode, String phoneNumber, String consentId) {
        if (!this.connection.isOnline()) {
            // One ping is tried to restore the connection before giving up with the offline
            // dialog.
            pingOnline();
            if (!this.connection.isOnline()) {
                this.dialogs.onError("Brak połączenia z serwisem PC-Loyalty", "Dodanie karty systemu PC-Loyalty wymaga połączenia online.");
                return null;
            }
        }
        try {
            if (false) {
                throw (GatewayException) null;
            }
            this.connection.pause(true);
            LoyaltyCustomer customer = new LoyaltyCustomer(phoneNumber, consentId);
            // The registration is stamped with the current time, not a time taken from the sale.
            CardRegistration reg = new CardRegistration(cardCode, DateUtils.now(), customer);
            CardRegistrationResponse regResp = this.service.registerCard(reg, this.context.getStatus());
            if (regResp.getResult().getErrorCode() == ResultCode.ErrorCode.OK) {
                return regResp;
            }
            // A non-OK result shows the server's message and falls through to the null return.
            this.dialogs.onError("Błąd", regResp.getResult().getMessage());
        } catch (GatewayException e) {
            // Marking the connection offline makes the next call in this class ping before
            // sending.
            e.printStackTrace();
            this.connection.setOnline(false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.connection.pause(false);
        }
        return null;
    }

    /**
     * Checks each coupon named in items against the card code. It returns the accepted coupons and
     * adds rejected names to the caller's skipped set, which is changed in place. Items come from
     * HashMap values, so the order of result is not fixed.
     */
    public ArrayList<DocumentManager.ReceiptItem> lookupCards(String code, HashMap<String, DocumentManager.ReceiptItem> items, HashSet<String> skipped) {
        ArrayList<DocumentManager.ReceiptItem> result = new ArrayList<>();
        try {
            this.connection.pause(true);
            for (DocumentManager.ReceiptItem item : items.values()) {
                // Stops at the first offline state, including one set by a gateway failure on the
                // previous item. The remaining items are then neither returned nor added to
                // skipped.
                if (!this.connection.isOnline()) {
                    break;
                }
                try {
                    if (false) {
                        throw (GatewayException) null;
                    }
                    String couponId = item.getName();
                    // Names of exactly 16 characters are sent whole, and any other length sends
                    // the first 12. Example: a 13-character name is cut to 12. A name shorter than
                    // 12 makes substring throw; the generic catch swallows that, so the item lands
                    // in neither list.
                    if (couponId.length() != 16) {
                        couponId = couponId.substring(0, 12);
                    }
                    CouponResponse couponResp = this.service.checkCouponForCard(couponId, code, this.context.getStatus());
                    if (couponResp.getResult().getErrorCode() != ResultCode.ErrorCode.OK) {
                        skipped.add(item.getName());
                    } else {
                        Coupon coupon = couponResp.getCoupon();
                        // The returned entry takes the service's coupon code, priority, nominal,
                        // validity dates and rule id, not the name that was sent.
                        ReceiptItem receiptItem = new ReceiptItem(
                                coupon.getCode(),
                                coupon.getPriority(),
                                coupon.getNominal(),
                                coupon.getValidFrom(),
                                coupon.getValidTo(),
                                coupon.getRuleId());
                        result.add(receiptItem);
                    }
                } catch (GatewayException e) {
                    e.printStackTrace();
                    this.connection.setOnline(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            this.connection.pause(false);
        }
        return result;
    }

    /**
     * Maps a rule-application result to a user message. OK returns normally and every other code
     * throws. A null code would make the enum switch throw NullPointerException before any case.
     */
    public void checkTransactionResult(RuleApplicationResponse ruleApplicationResponse) throws RuleFailureException {
        ResultCode.ErrorCode errorCode = ruleApplicationResponse.getResult().getErrorCode();
        switch (errorCode) {
            case OK:
                return;
            case BLADTRANS_TOWARNIEZNANY:
                throw new RuleFailureException("Towar nieznany w serwisie lojalnościowym.");
            case BLADTRANS_ZAMALACENA:
                throw new RuleFailureException("Cena nagrody nie może być niższa od ceny formalnej.");
            case BLADTRANS_ZAMALOPKTBEZDOPLATY:
                throw new RuleFailureException("Za mało punktów lojalnościowych.");
            case BLADTRANS_ZAMALOPKTZDOPLATA:
                throw new RuleFailureException("Za mało punktów lojalnościowych. Dopłata nie jest możliwa.");
            case BRAK_PRZYPISANEJ_REGULY:
                throw new RuleFailureException("Brak reguł fiskalnego wydania prezentu w serwisie lojalnościowym.");
            case BLADTRANS_TOWARPOZAREGULA:
                throw new RuleFailureException("Wybrany towar nie jest objęty regułą fiskalnego wydania prezentu.");
            case BLADKARTY_UJEMNYSTANKONTA:
                throw new RuleFailureException("Ujemny stan konta.");
            default:
                // Unlisted codes report their numeric code so they can still be identified from
                // the message.
                throw new RuleFailureException("Nierozpoznany numer błędu +[" + errorCode.getCode() + "] po stronie systemu kasowego.");
        }
    }

    /**
     * Same pattern as checkTransactionResult, but for packet results. Inserting or reordering
     * ErrorCode constants shifts which codes each numeric case catches, so these numbers must
     * follow the enum declaration.
     */
    public void checkOperationStatus(PacketResult obj) throws RuleException {
        ResultCode.ErrorCode ec = obj.getErrorCode();
        // codes are matched by their position in ErrorCode
        switch (ec.ordinal()) {
            // The only position that returns normally; every other ordinal throws.
            case 3:
                return;
            case 47:
                throw new RuleException("Błąd danych realizacji kuponu punktowego. Usuń wprowadzone kupony punktowe serwisu PC-Loyalty.");
            case 48:
                throw new RuleException("Kupon przypisany do paragonu został już zrealizowany lub jest nie ważny. Usuń wprowadzone kupony punktowe serwisu PC-Loyalty.");
            case 49:
                throw new RuleException("Suma upustów z kuponu przewyższa jego nominał. Usuń wprowadzone kupony punktowe serwisu PC-Loyalty.");
            // For this group the message is just the constant's toString followed by a period, so
            // its wording comes from ErrorCode.
            case 22:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
                throw new RuleException(ec.toString() + ".");
            // Any ordinal not listed gets the generic message with the code number.
            default:
                throw new RuleFailureException("Nierozpoznany numer błędu +[" + ec.getCode() + "] po stronie systemu kasowego.");
        }
    }

    /**
     * Probes the service and records the outcome in connection. Success copies the response's two
     * parameters into context flags and sets online. Any exception, including a response missing
     * body or parameters, sets offline. The method never throws for a failed ping.
     */
    public void pingOnline() {
        this.logger.log(Level.FINER, "-> pingInfo() [ONLINE]");
        try {
            try {
                this.connection.pause(true);
                PaymentResponse pingResp = this.service.ping();
                // The flags are set before setOnline(true), so a failure while reading the
                // response leaves the connection offline.
                this.context.setFlags(pingResp.getBody().getParameters().getFirst(), pingResp.getBody().getParameters().getSecond());
                this.connection.setOnline(true);
            } catch (Exception e) {
                e.printStackTrace();
                this.connection.setOnline(false);
            }
        } finally {
            // The inner catch has already handled failures, so this finally only logs and releases
            // the pause, and it does both on every path.
            this.logger.log(Level.FINER, "<- pingInfo() [ONLINE]");
            this.connection.pause(false);
        }
    }

    /**
     * Fetches customer information by card code and phone number. It follows the same online
     * retry, OK-only return and offline-on-gateway pattern as addCard, returning null on every
     * other outcome.
     */
    public ItemResponse fetchCardInfo(String cardCode, String phoneNumber) {
        if (!this.connection.isOnline()) {
            pingOnline();
            if (!this.connection.isOnline()) {
                this.dialogs.onError("Brak połączenia z serwisem PC-Loyalty", "Dodanie karty systemu PC-Loyalty wymaga połączenia online.");
                return null;
            }
        }
        try {
            if (false) {
                throw (GatewayException) null;
            }
            this.connection.pause(true);
            ItemResponse infoResp = this.service.getCustomerInfo(cardCode, phoneNumber, this.context.getStatus());
            if (infoResp.getResult().getErrorCode() == ResultCode.ErrorCode.OK) {
                return infoResp;
            }
            this.dialogs.onError("Błąd", infoResp.getResult().getMessage());
        } catch (GatewayException e) {
            e.printStackTrace();
            this.connection.setOnline(false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.connection.pause(false);
        }
        return null;
    }

    public PosDatabase.ToggleHolder getConfig() {
        return this.context.getSettings();
    }

    /**
     * Reports the flag given at construction, not the connection's current state.
     */
    public boolean isOnline() {
        return this.online;
    }

    /**
     * Live state, changed by pings and by gateway failures in this class.
     */
    public boolean isConnected() {
        return this.connection.isOnline();
    }

    /**
     * Builds the full transaction request from the document. It covers discounted regular lines
     * with their point and promotion discounts, coupon and limited-sale discounts spread over
     * lines, corrections where discounts exceed their limits, promotion vouchers, issued vouchers
     * and coupons, and option payments. It makes no service call itself.
     */
    public Receipt buildTransactionRequest(
            DocumentManager doc,
            String id,
            String idNumber,
            coupon.Coupon[] issuedVouchers,
            coupon.Coupon[] issuedCoupons,
            Decimal newPoints) throws RuleException {
        // The receipt number is the document number for an invoice whose number is set and above
        // zero; otherwise it is the sale number. Example: an invoice with document number 0 uses
        // the sale number. The next field is the fiscal number for invoices and idNumber
        // otherwise.
        Receipt receipt = new Receipt(
                id,
                doc.getReceiptUuid().toString(),
                (doc.isInvoice() && doc.getDocumentNumber() != null && doc.getDocumentNumber().intValue() > 0)
                        ? String.valueOf(doc.getDocumentNumber())
                        : String.valueOf(doc.getSaleNumber()),
                doc.isInvoice() ? String.valueOf(doc.getFiscalNumber()) : idNumber,
                DateUtils.now(),
                doc.getReceiptTotal(),
                doc.isInvoice());
        // Keyed by promotion key, so one voucher applied to several lines becomes a single voucher
        // entry with a summed total.
        HashMap<String, VoucherTotal> vaucherMap = new HashMap<>();
        HashMap<String, VoucherTotal> couponMap = new HashMap<>();
        // Sum of all point-based discounts across lines. discountName holds the name of the last
        // such discount seen and is used for the correction below.
        Decimal totalDiscount = Amounts.ZERO;
        String discountName = "";

        for (int i = 0; i < doc.getLineCount(); ++i) {
            // Prepaid lines and lines with no discount are left out of the request entirely.
            if (!doc.isLinePrepaid(i) && doc.isLineDiscounted(i)) {
                Decimal qty = doc.getLineOriginalPrice(i);
                Decimal value = doc.getLineValueAfterDiscounts(i);
                ArrayList<Discount> discounts = new ArrayList<>();

                for (LoyaltyTicket.DiscountRequest dq : doc.getLineDiscounts(i)) {
                    // Only discounts of the points-discount rule type are sent as discount entries
                    // here and counted toward totalDiscount.
                    if (dq.getSource() == PromoRules.PromoRuleType.Regula_RabatZaPunkty) {
                        discountName = dq.getName();
                        Discount discount = new Discount(
                                Discount.DiscountSource.DISCOUNT,
                                true,
                                discountName,
                                Amounts.ZERO,
                                dq.getDiscountValue());
                        discounts.add(discount);
                        totalDiscount = totalDiscount.plus(dq.getDiscountValue());
                    }
                }

                // Each promotion is added to this line's discounts and also accumulated per key
                // for the voucher entries sent later.
                for (LoyaltyTicket.PromotionLine line : doc.getLinePromotions(i)) {
                    Discount discount = new Discount(
                            Discount.DiscountSource.VOUCHERRE,
                            true,
                            line.getKey(),
                            line.getValue(),
                            Amounts.ZERO);
                    discounts.add(discount);
                    Decimal value2 = Amounts.ZERO;
                    // The previous total for the key is read before the entry is replaced.
                    // Example: key A at 5.00 on one line and 3.00 on another ends with total 8.00.
                    // Title, category and amount keep the values from the last line.
                    VoucherTotal vt = vaucherMap.get(line.getKey());
                    if (vt != null) {
                        value2 = vt.total;
                    }
                    vt = new VoucherTotal();
                    vt.total = line.getValue().plus(value2);
                    vt.key = line.getKey();
                    vt.title = line.getTitle();
                    vt.category = line.getCategory();
                    vt.amount = line.getAmount();
                    vaucherMap.put(line.getKey(), vt);
                }

                // The item carries the value after discounts and the discount list gathered above.
                // Its uuid is what the sale-document rates below match against.
                UUID lineId = doc.getLineUuid(i);
                String nr = doc.getLineCode(i);
                String code = doc.getLineProductLabel(i);
                String name = doc.getLineName(i);
                Decimal vatOut = doc.getLineTaxRate(i).getValue();
                SaleItem item = new SaleItem(lineId, nr, code, name, vatOut, qty, value, discounts);
                receipt.addItem(item);
            }
        }

        // Each sale document spreads its discount over lines through its rates. Each rate's base
        // is attached to the item with that rate's uuid, and the bases are summed in totalIn.
        // Kinds not listed here add nothing.
        for (SaleDocument sd : doc.getSaleDocuments()) {
            Decimal totalIn;
            if (sd.getKind() == PromoRules.PromoRuleType.Regula_KuponPunktowy) {
                totalIn = Amounts.ZERO;
                Decimal originalPoints = sd.getAdjustedAmount();

                for (Rate rate : sd.getRates()) {
                    Discount discount = new Discount(
                            Discount.DiscountSource.COUPONRE,
                            true,
                            sd.getNote(),
                            rate.getBase(),
                            Amounts.ZERO);
                    totalIn = totalIn.plus(rate.getBase());
                    receipt.addDiscountToItem(rate.getUuid(), discount);
                }

                // Any excess of the spread bases over the document's adjusted amount is sent as a
                // correction. Example: bases 30 and 25 give 55; against 50 that leaves an overflow
                // of 5. No correction is added when the excess is zero or negative.
                Decimal overflow = totalIn.minus(originalPoints);
                if (overflow.isPositive()) {
                    DiscountCorrection corr = new DiscountCorrection(
                            Discount.DiscountSource.COUPONRE,
                            sd.getNote(),
                            overflow,
                            Amounts.ZERO);
                    receipt.addDiscountCorrection(corr);
                }
            } else if (sd.getKind() == PromoRules.PromoRuleType.Regula_KuponKwotowyOnlineRealizacja) {
                totalIn = Amounts.ZERO;
                Decimal couponPoints = sd.getAdjustedAmount();

                for (Rate rate : sd.getRates()) {
                    Discount discount = new Discount(
                            Discount.DiscountSource.COUPONRE,
                            true,
                            sd.getNote(),
                            rate.getBase(),
                            Amounts.ZERO);
                    totalIn = totalIn.plus(rate.getBase());
                    receipt.addDiscountToItem(rate.getUuid(), discount);
                }

                // The coupon itself is sent with the adjusted amount as its value, whether or not
                // the bases exceed it.
                CouponItem ci = new CouponItem(
                        couponPoints,
                        sd.getNote(),
                        new RuleApplication(sd.getTag(), sd.getCode(), 2076));
                receipt.addCouponReItem(ci);
                // When the bases exceed the coupon amount, the correction value is the document
                // type's result value minus the sum of the bases, and it is named after the
                // document type.
                if (totalIn.compareWith(couponPoints) > 0) {
                    Decimal value7 = sd.getDocumentType().toResult().getValue().minus(totalIn);
                    DiscountCorrection corr = new DiscountCorrection(
                            Discount.DiscountSource.COUPONRE,
                            sd.getDocumentType().getName(),
                            value7,
                            Amounts.ZERO);
                    receipt.addDiscountCorrection(corr);
                }
            } else if (sd.getKind() == PromoRules.PromoRuleType.Regula_SprzedazLimitowanaNaSklep) {
                // Limited sale per shop and per account only attach discounts named by the
                // document code. No correction is computed for them.
                totalIn = Amounts.ZERO;

                for (Rate rate : sd.getRates()) {
                    Discount discount = new Discount(
                            Discount.DiscountSource.DISCOUNTSALE,
                            true,
                            sd.getCode(),
                            rate.getBase(),
                            Amounts.ZERO);
                    totalIn = totalIn.plus(rate.getBase());
                    receipt.addDiscountToItem(rate.getUuid(), discount);
                }
            } else if (sd.getKind() == PromoRules.PromoRuleType.Regula_SprzedazLimitowanaNaKonto) {
                totalIn = Amounts.ZERO;

                for (Rate rate : sd.getRates()) {
                    Discount discount = new Discount(
                            Discount.DiscountSource.DISCOUNTSALEACCOUNT,
                            true,
                            sd.getCode(),
                            rate.getBase(),
                            Amounts.ZERO);
                    totalIn = totalIn.plus(rate.getBase());
                    receipt.addDiscountToItem(rate.getUuid(), discount);
                }
            }
        }

        // When the point discounts exceed newPoints, the excess goes in the correction's fourth
        // slot as a positive value. Example: discounts 12, newPoints 10 gives 10 minus 12 = -2,
        // negated to 2.
        if (totalDiscount.isPositive() && totalDiscount.compareWith(newPoints) > 0) {
            Decimal value4 = newPoints.minus(totalDiscount);
            DiscountCorrection corr = new DiscountCorrection(
                    Discount.DiscountSource.DISCOUNT,
                    discountName,
                    Amounts.ZERO,
                    value4.negate());
            receipt.addDiscountCorrection(corr);
        }

        // One voucher entry per promotion key, carrying the summed total and the key as its
        // number.
        for (Map.Entry<String, VoucherTotal> entry : vaucherMap.entrySet()) {
            VoucherTotal vt = entry.getValue();
            RuleApplication ra = new RuleApplication(vt.category, vt.title, 2071);
            Voucher v = new Voucher(vt.total, vt.key, ra);
            receipt.addVoucherReItem(v);
        }

        for (Map.Entry<String, VoucherTotal> entry2 : couponMap.entrySet()) {
            VoucherTotal vt = entry2.getValue();
            RuleApplication ra = new RuleApplication(vt.category, vt.title, 2076);
            CouponItem ci = new CouponItem(vt.amount, vt.key, ra);
            receipt.addCouponReItem(ci);
            if (vt.total.compareWith(vt.amount) > 0) {
                Decimal v = vt.amount.minus(vt.total);
                DiscountCorrection corr = new DiscountCorrection(
                        Discount.DiscountSource.COUPONRE,
                        vt.key,
                        v,
                        Amounts.ZERO);
                receipt.addDiscountCorrection(corr);
            }
        }

        // Issued coupons in issuedVouchers are sent as emitted vouchers, and those in issuedCoupons as emitted coupons.
        // Both arrays must be non-null, because the loops iterate them directly.
        for (coupon.Coupon c : issuedVouchers) {
            // Title, detail description and limit from each coupon's info become the three parts
            // of its RuleApplication.
            String unique = c.getInfo().getTitle();
            String desc = c.getInfo().getDetailDescription();
            int status = c.getInfo().getLimit();
            RuleApplication orig = new RuleApplication(unique, desc, status);
            Voucher v = new Voucher(c.getAmount(), c.getNumber(), orig);
            receipt.addVoucherEmItem(v);
        }

        for (coupon.Coupon c : issuedCoupons) {
            String unique = c.getInfo().getTitle();
            String desc = c.getInfo().getDetailDescription();
            int status = c.getInfo().getLimit();
            RuleApplication orig = new RuleApplication(unique, desc, status);
            CouponItem ci = new CouponItem(c.getAmount(), c.getNumber(), orig);
            receipt.addCouponEmItem(ci);
        }

        // Each option entry becomes a payment with its value and limit, described by its
        // description and label.
        for (LoyaltyTicket.OptionEntry oe : doc.getOptionEntries()) {
            String unique = oe.getDescription();
            String desc = oe.getLabel();
            RuleApplication orig = new RuleApplication(unique, desc, 2066);
            PaymentItem payment = new PaymentItem(oe.getValue(), oe.getLimit(), orig);
            receipt.addPayment(payment);
        }

        return receipt;
    }


    /**
     * Looks up a card and applies the validity rules, returning the card info. A rejected card
     * throws PaymentException. A timeout or gateway failure throws a new exception of the same
     * type with a fixed message, and a gateway failure also sets offline. Anything else passes
     * through unchanged via rethrowUnchecked.
     */
    public CardInfo queryCardInfo(String cardCode) throws PaymentException, GatewayException, SocketTimeoutException {
        CardInfo cardInfo;
        try {
            try {
                if (false) {
                    throw new SocketTimeoutException();
                }
                if (false) {
                    throw (GatewayException) null;
                }
                if (false) {
                    throw new NoSuchFieldException();
                }
                // The pause is set before the optional ping. pingOnline releases the pause in its
                // own finally, so the card request then runs with the pause released.
                this.connection.pause(true);
                if (!this.connection.isOnline()) {
                    pingOnline();
                }
                CardInfoResponse infoResponse = this.service.getCardInfo(cardCode, this.context.getStatus());
                // The card info is read only after the checks pass, so a rejected card returns
                // nothing.
                checkCardValidity(infoResponse);
                cardInfo = infoResponse.getCardInfo();
            } catch (PaymentException e) {
                e.printStackTrace();
                throw e;
            } catch (SocketTimeoutException e) {
                // The original timeout is replaced, so its stack trace is not kept.
                throw new SocketTimeoutException("Up\u0142yna\u0142 limit po\u0142\u0105czenia pr\u00f3by czasu po\u0142\u0105czenia z systemem lojalno\u015bciowym");
            } catch (GatewayException e) {
                this.connection.setOnline(false);
                throw new GatewayException("Brak po\u0142\u0105czenia z serwisem lojalno\u015bciowym");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                throw e;
            }
            return cardInfo;
        } catch (Throwable th) {
            // Every throwable leaves unchanged here, including the rebuilt ones above. The finally
            // still releases the pause.
            throw rethrowUnchecked(th);
        } finally {
            this.connection.pause(false);
        }
    }

    /**
     * Asks whether a per-account limited-sale rule may apply for the card. It returns the response
     * only when its code is OK. shouldShowDialog affects only the offline dialog; a server
     * rejection always shows the server message.
     */
    public SaleAccountCheckResponse verifyAccountSaleRule(int ruleId, String cardCode, boolean shouldShowDialog) {
        if (!this.connection.isOnline()) {
            pingOnline();
            if (!this.connection.isOnline()) {
                if (shouldShowDialog) {
                    this.dialogs.onError("Brak połączenia z serwisem PC-Loyalty", "Weryfikacja reguły sprzedaży limitowanej na konto wymaga połączenia z serwisem PC-Loyalty.\nOczekiwany rabat wynikający z tej reguły nie zostanie udzielony.");
                }
                return null;
            }
        }
        try {
            if (false) {
                throw (GatewayException) null;
            }
            this.connection.pause(true);
            SaleAccountCheckResponse checkResult = this.service.checkSaleAccount(ruleId, cardCode, this.context.getStatus());
            if (checkResult.getResult().getErrorCode() == ResultCode.ErrorCode.OK) {
                return checkResult;
            }
            this.dialogs.onError("Błąd", checkResult.getResult().getMessage());
        } catch (GatewayException e) {
            e.printStackTrace();
            this.connection.setOnline(false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.connection.pause(false);
        }
        return null;
    }

    /**
     * Same flow as verifyAccountSaleRule, but it also sends the quantity and uses the goods
     * limited-sale check.
     */
    public SaleCheckResponse verifyGoodsSaleRule(int ruleId, String cardCode, Decimal quantity, boolean shouldShowDialog) {
        if (!this.connection.isOnline()) {
            pingOnline();
            if (!this.connection.isOnline()) {
                if (shouldShowDialog) {
                    this.dialogs.onError("Brak połączenia z serwisem PC-Loyalty", "Weryfikacja reguły sprzedaży limitowanej towarów wymaga połączenia z serwisem PC-Loyalty.\nOczekiwany rabat wynikający z tej reguły nie zostanie udzielony.");
                }
                return null;
            }
        }
        try {
            if (false) {
                throw (GatewayException) null;
            }
            this.connection.pause(true);
            SaleCheckResponse checkResult = this.service.checkSale(ruleId, cardCode, quantity, this.context.getStatus());
            if (checkResult.getResult().getErrorCode() == ResultCode.ErrorCode.OK) {
                return checkResult;
            }
            this.dialogs.onError("Błąd", checkResult.getResult().getMessage());
        } catch (GatewayException e) {
            e.printStackTrace();
            this.connection.setOnline(false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.connection.pause(false);
        }
        return null;
    }

    /**
     * Passes the argument to the service's setSessionKey while paused. There is no online check or
     * catch, so any runtime failure reaches the caller after the pause is released.
     */
    public void blockCard(String status) {
        try {
            this.connection.pause(true);
            this.service.setSessionKey(status);
        } finally {
            this.connection.pause(false);
        }
    }

    /**
     * Passes the argument to the service's setShopNumber, with the same pause bracket and no error
     * handling.
     */
    public void unblockCard(String sessionStatus) {
        try {
            this.connection.pause(true);
            this.service.setShopNumber(sessionStatus);
        } finally {
            this.connection.pause(false);
        }
    }

    /**
     * Asks the service for the points effect of the fiscal gift line and returns the points before
     * and after, their difference, and two zeros. It returns null when the response has no points
     * change. Failures become RuleFailureException with fixed messages.
     */
    public loyalty2.Amounts verifyTransactionTotal(String requestId, DocumentManager doc, OperationPairs context) throws RuleFailureException {
        RuleApplicationResponse ruleResponse;
        // Uses the same first-regular-line rule as applyFiscalPresent, so the same line is sent.
        int firstRegularIdx = findFirstRegularIndex(doc);
        this.logger.log(Level.FINER, "-> transactionTotalFiscalPresentVerify()  [ONLINE]");
        try {
            if (false) {
                throw new NoSuchFieldException();
            }
            if (false) {
                throw (PaymentException) null;
            }
            if (false) {
                throw new SocketTimeoutException();
            }
            if (false) {
                throw (GatewayException) null;
            }
            // The message is formatted before the pause starts.
            String formattedMsg = this.context.formatMessage(doc);

            this.connection.pause(true);
            Receipt receipt = new Receipt(
                    requestId,
                    doc.getReceiptUuid().toString(),
                    String.valueOf(doc.getSaleNumber()),
                    formattedMsg,
                    doc.getReceiptDate(),
                    doc.isInvoice());
            Decimal quantity = doc.getLineOriginalPrice(firstRegularIdx);
            Decimal lineValue = doc.getLineValue(firstRegularIdx);
            SaleItem saleItem = new SaleItem(
                    doc.getLineUuid(firstRegularIdx),
                    doc.getLineCode(firstRegularIdx),
                    doc.getLineProductLabel(firstRegularIdx),
                    doc.getLineName(firstRegularIdx),
                    doc.getLineTaxRate(firstRegularIdx).getValue(),
                    quantity,
                    lineValue,
                    null);
            receipt.addItem(saleItem);

            Decimal itemTotal;
            // The parameter context (OperationPairs) holds a cached receipt and amount, while
            // this.context is the PosClient. When the new receipt compares equal to the cached
            // one, the cached receipt and amount are reused and fetchResult is not called.
            if (context.hasVoucherOne() && receipt.compareTo(context.getVoucherOne()) == 0) {
                receipt = context.getVoucherOne();
                itemTotal = context.getAmountOne();
            } else {
                itemTotal = this.context.fetchResult();
            }

            // The receipt and amount actually sent are stored back, so the next call with an equal
            // receipt reuses them.
            context.setVoucherOne(receipt);
            context.setAmountOne(itemTotal);
            ruleResponse = this.service.getFwpInfo(receipt, itemTotal);
            // Rejections throw here and reach the first catch, which keeps their message.
            checkTransactionResult(ruleResponse);
            PointsChangeResponse points = ruleResponse.getPointsChange();
            if (points != null) {
                Decimal before = points.getPointsBefore();
                Decimal after = points.getPointsAfter();
                // The difference is after minus before. Example: 120 before and 90 after give -30.
                Decimal diff = points.getPointsAfter().minus(points.getPointsBefore());
                return new loyalty2.Amounts(before, after, diff, Amounts.ZERO, Amounts.ZERO);
            }
        } catch (RuleFailureException e) {
            throw new RuleFailureException(e.getMessage());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new RuleFailureException("Wybrany towar nie został zaakceptowany przez system lojalno\u015bciowy");
        } catch (PaymentException e) {
            e.printStackTrace();
            throw new RuleFailureException("Wybrany towar nie został zaakceptowany przez system lojalno\u015bciowy");
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new RuleFailureException("Brak po\u0142\u0105czenia z serwisem PC-Loyalty");
        } catch (GatewayException e) {
            e.printStackTrace();
            throw new RuleFailureException("Brak po\u0142\u0105czenia z serwisem PC-Loyalty");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuleFailureException("Inny b\u0142\u0105d wykonywania transakcji systemu lojalno\u015bciowego PC-Loyalty");
        } finally {
            this.connection.pause(false);
        }
        this.logger.log(Level.FINER, "<- transactionTotalFiscalPresentVerify()  [ONLINE]");
        // Reached when the service returns no points change, so callers must allow a null result.
        return null;
    }

    /**
     * Checks each code on its own with checkCoupon, without a card. Unlike lookupCards, it sends
     * every name whole, keeps the array order, and also adds the name to skipped when a
     * PaymentException occurs.
     */
    public ArrayList<DocumentManager.ReceiptItem> lookupCardBatch(DocumentManager.ReceiptItem[] codes, HashSet<String> skipped) {
        ArrayList<DocumentManager.ReceiptItem> result = new ArrayList<>();
        try {
            this.connection.pause(true);
            for (DocumentManager.ReceiptItem item : codes) {
                if (!this.connection.isOnline()) {
                    break;
                }
                try {
                    if (false) {
                        throw (GatewayException) null;
                    }
                    if (false) {
                        throw (PaymentException) null;
                    }
                    String couponId = item.getName();
                    CouponResponse couponResp = this.service.checkCoupon(couponId, this.context.getStatus());
                    if (couponResp.getResult().getErrorCode() != ResultCode.ErrorCode.OK) {
                        skipped.add(item.getName());
                    } else {
                        Coupon coupon = couponResp.getCoupon();
                        // The returned entry keeps the name that was sent as its code, and takes
                        // priority, nominal, dates and rule id from the service.
                        ReceiptItem receiptItem = new ReceiptItem(
                                couponId,
                                coupon.getPriority(),
                                coupon.getNominal(),
                                coupon.getValidFrom(),
                                coupon.getValidTo(),
                                coupon.getRuleId());
                        result.add(receiptItem);
                    }
                } catch (GatewayException e) {
                    e.printStackTrace();
                    this.connection.setOnline(false);
                } catch (PaymentException e) {
                    e.printStackTrace();
                    skipped.add(item.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            this.connection.pause(false);
        }
        return result;
    }

    /**
     * Validates a voucher code locally, then asks the service. It returns the service response
     * only when its code is OK. Every rejection surfaces as a DisplayException with a user
     * message, which passes through rethrowUnchecked.
     */
    public VoucherResponse applyVoucher(String voucherCode, LoyaltyTicket.Promotion[] appliedVouchers, String cardCode) {
        try {
            boolean is13from12;
            boolean is16;
            // Only lengths 13 and 16 are accepted. Example: a 14-character code fails here, before
            // any duplicate or online check.
            if (voucherCode.length() == 13) {
                is13from12 = true;
            } else {
                is13from12 = false;
            }
            if (voucherCode.length() == 16) {
                is16 = true;
            } else {
                is16 = false;
            }
            if (!is13from12 && !is16) {
                throw new DisplayException("Niewła\u015bciwa długo\u015b\u0107 bonu.", false);
            }
            // For 13-character codes, the check digit computed from the first 12 characters must
            // reproduce the whole code, ignoring case.
            if (is13from12 && !StringUtils.appendCheckDigit(voucherCode.substring(0, 12)).equalsIgnoreCase(voucherCode)) {
                throw new DisplayException("Niewła\u015bciwa cyfra kontrolna bonu.", false);
            }
            // Rejects a code whose name exactly matches a voucher already applied to the ticket.
            for (LoyaltyTicket.Promotion c : appliedVouchers) {
                if (c.getName().equals(voucherCode)) {
                    throw new DisplayException("Ten bon został ju\u017c wprowadzony.", false);
                }
            }
            if (!this.connection.isOnline()) {
                pingOnline();
                if (!this.connection.isOnline()) {
                    throw new DisplayException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie bonów serwisu PC-Loyalty wymaga połączenia online.", false);
                }
            }
            VoucherResponse vr;
            try {
                if (false) {
                    throw new SocketTimeoutException();
                }
                if (false) {
                    throw new NoSuchFieldException();
                }
                if (false) {
                    throw (PaymentException) null;
                }
                if (false) {
                    throw (GatewayException) null;
                }
                this.connection.pause(true);
                // A 13-character code is sent without its last character; a 16-character code is
                // sent whole.
                String code = is13from12 ? voucherCode.substring(0, 12) : voucherCode;
                // The choice of service call depends on the first three characters of the full
                // code. Only the first branch sends the card code.
                if (voucherCode.startsWith("994") || voucherCode.startsWith("894")) {
                    vr = this.service.checkVoucherCode(this.context.getStatus(), code, cardCode);
                } else {
                    vr = this.service.checkVoucher(this.context.getStatus(), code);
                }
                if (vr.getResult().getErrorCode() != ResultCode.ErrorCode.OK) {
                    // The listed voucher errors show the service message alone, and other codes
                    // get a prefixed message. Either way the DisplayException is rethrown
                    // unchanged by its own catch below.
                    switch (vr.getResult().getErrorCode()) {
                        case BLADBONU_PRZEKROCZENIEKWOTYPARAG:
                        case BLADBONU_NIEZGODNOSCNOMINALU:
                        case BLADBONU_NIEZGODNOSCREGULY:
                        case BLADBONU_PRZEKROCZENIENOMINALUWLINIACH:
                        case BLADBONU_BRAKDANYCH:
                        case BLADBONU_BLADDANYCH:
                        case BLADBONU_BONNIEWAZNY:
                        case BLADBONU_BONZREALIZOWANY:
                            throw new DisplayException(vr.getResult().getMessage(), false);
                        default:
                            throw new DisplayException("Błąd serwisu PC-Loyalty - " + vr.getResult().getMessage(), false);
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                throw new DisplayException("Błąd serwisu PC-Loyalty online. Up\u0142yn\u0105\u0142 limit czasu \u017c\u0105dania ", false);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                throw new DisplayException("Błąd serwisu PC-Loyalty online. ", false);
            } catch (PaymentException e) {
                e.printStackTrace();
                throw new DisplayException("Błąd serwisu PC-Loyalty online. ", false);
            } catch (GatewayException e) {
                // Only a gateway failure changes the connection state. Timeouts and other errors
                // leave it as it is.
                e.printStackTrace();
                this.connection.setOnline(false);
                throw new DisplayException("Błąd po\u0142\u0105czenia z serwisem PC-Loyalty online. ", false);
            } catch (DisplayException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                throw new DisplayException("Inny błąd serwisu PC-Loyalty online. ", false);
            } finally {
                this.connection.pause(false);
            }
            return vr;
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    // Lets checked exceptions pass through methods that do not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At call sites T resolves to RuntimeException, so the unchecked cast does not fail at
        // runtime and the throwable passes on as-is. The method never returns, and callers write
        // throw rethrowUnchecked(...) so their code path visibly ends there.
        throw (T) thrown;
    }

    // Running total of one voucher or coupon across the receipt lines.
    private static class VoucherTotal {
        private String key;
        /**
         * Sum of the promotion values for this key over every line seen so far.
         */
        private Decimal total;
        /**
         * Amount taken from the most recent line for this key; it is not summed.
         */
        private Decimal amount;
        private String title;
        private String category;

        /**
         * Starts with empty strings and zero totals, so a fresh entry adds nothing to a sum.
         */
        private VoucherTotal() {
            this.key = "";
            this.total = this.amount = Amounts.ZERO;
            this.title = "";
            this.category = "";
        }
    }

}
