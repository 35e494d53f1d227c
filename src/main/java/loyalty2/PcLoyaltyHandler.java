/*
 * Connects the loyalty flow to the PC-Loyalty online client. openChannel asks the client about a
 * customer card and builds a LoyaltyTransactionHandler session, choosing a full, fallback or error
 * session by how the request failed. Most other public methods take such a session, unwrap it
 * either directly or from a CompositeFilter's value source, and delegate to the handler. When no
 * handler is found they return null, false, zero or an empty array, or do nothing. sendItems and
 * sendItemRange pass printable coupons to the inherited basket, and dispose stops the client's
 * connection.
 */
package loyalty2;

import coupon.Coupon;
import coupon.CouponException;
import app.customer.CardFactory;
import app.customer.CardLookup;
import app.customer.CustomerCard;
import app.customer.CustomerService;
import datetime.CalendarDate;
import decimal.Decimal;
import decimal.Decimals;
import gateway.GatewayException;
import io.printer.connection.AppLogger;
import app.loyalty.AbstractPromoProvider;
import app.loyalty.PromoSource;
import app.loyalty.LoyaltyTicket;
import app.loyalty.LoyaltySession;
import app.loyalty.PrintListener;
import app.loyalty.PromoRules;
import app.loyalty.RuleException;
import app.loyalty.RuleService;
import app.loyalty.model.CardInfo;
import app.loyalty.model.PaymentException;
import app.loyalty.model.PosClient;
import app.loyalty.model.Voucher;
import pelnoza.PclCouponFactory;
import pelnoza.CouponResponse;
import app.loyalty3.PclPaymentException;
import app.pricing.DiscountSetting;
import app.pricing.DiscountFactory;
import app.session2.ReceiptState;
import app.db.result.Identifier;
import app.loyalty2.CompositeFilter;

import java.net.SocketTimeoutException;
import java.util.logging.Level;

public class PcLoyaltyHandler extends AbstractPromoProvider {

   /**
    * Client used for the card query in openChannel and passed into every handler built here.
    */
   protected PcLoyaltyClient service;
   protected PosClient customerData;
   /**
    * Never reassigned in this class, so every coupon handed to the basket carries the printer
    * number "0".
    */
   private int printerNumber = 0;
   protected boolean strict2;
   /**
    * Passed unchanged into every LoyaltyTransactionHandler this class builds.
    */
   private boolean useCache;
   private String sessionId;

   public PcLoyaltyHandler(PrintListener printState, PcLoyaltyClient service, RuleService client, PosClient customerData, CustomerService customerService, CardLookup cardLookup, boolean strict, boolean reverse, boolean useCache, int timeout, PrintListener displayId, AppLogger logger, boolean strict2) {
      // context, settings, basket, ruleItems, ruleSet, logger, customerInfo, reverse and strict
      // used below are not declared here and come from AbstractPromoProvider.
      super(printState, client, customerService, cardLookup, displayId, strict, reverse, logger, timeout);
      this.service = service;
      this.customerData = customerData;
      this.useCache = useCache;
      this.strict2 = strict2;
   }

   @Override
   public LoyaltySession openChannel(String customerId, boolean isForSale) {
      PromoRules[] noCouponRedeemRules = new PromoRules[0];
      PromoRules[] noPercentCouponRedeemRules = new PromoRules[0];
      // The card is built outside the try blocks, so an exception from CardFactory reaches the
      // caller instead of producing an error session.
      CustomerCard card = CardFactory.createCardByCode(customerId, this.customerInfo);
      Exception requestError = null;
      CardInfo cardData = null;
      PaymentException paymentError = null;
      boolean connectionFailed = false;

      try {
         // The inner catch takes PaymentException first, so only other failures reach the outer
         // handlers: gateway errors and socket timeouts mark the connection as failed, and
         // anything else is kept as requestError.
         try {
            cardData = this.service.queryCardInfo(card.getEncodedCode());
            Decimal cardDiscountLimit = cardData.getDiscount();
            Integer cardType = Integer.valueOf(cardData.getCardType());
            PromoRules[] applicableRules = new PromoRules[0];
            CalendarDate expiryDate = card.getExpiryDate();

            // On success the card's discount limit from the service becomes a RATE discount, and
            // rules are matched by the card type the service reported.
            return new LoyaltyTransactionHandler(card, DiscountFactory.createWithCondition(
                  DiscountSetting.DiscountType.RATE, cardDiscountLimit,
                  LoyaltyTicket.DiscountType.RABAT_KONTRAHENTA),
                  this.context, applicableRules, PromoRules.PromoMatchMode.BY_CARD_TYPE, cardType, true,
                  expiryDate, 1,
                  true, noCouponRedeemRules, noPercentCouponRedeemRules, this.logger,
                  this.service, this.ruleSet, this.customerData,
                  this.settings, this.basket, this.ruleItems,
                  this.reverse, this.strict, this.useCache, cardData);
         } catch (PaymentException e) {
            paymentError = e;
         }
      } catch (GatewayException | SocketTimeoutException e) {
         connectionFailed = true;
      } catch (Exception e) {
         requestError = e;
         requestError.getMessage();
      }

      // A payment error wins over every other outcome and yields an error session without a card
      // that matches all rules.
      if (paymentError != null) {
         return new LoyaltyTransactionHandler(this.settings,
               this.logger, this.ruleSet, this.basket, this.ruleItems,
               this.reverse, this.strict, paymentError,
               null, this.service,
               this.customerData, this.useCache, PromoRules.PromoMatchMode.ALL);
      }

      // the card still gets a session without the card data from the service
      if (connectionFailed || card.getDiscountValue() != -1 || card.isRecognized()) {
         // This fallback runs after a connection failure, or after any other non-payment failure
         // when the card has its own discount value or is recognized. cardData is non-null only if
         // queryCardInfo returned before a later step threw, and matching uses ALL with card type
         // -1 and a zero rate.
         try {
            return new LoyaltyTransactionHandler(card, DiscountFactory.createWithCondition(
                  DiscountSetting.DiscountType.RATE, Decimals.ZERO,
                  LoyaltyTicket.DiscountType.RABAT_KONTRAHENTA),
                  this.context, new PromoRules[0], PromoRules.PromoMatchMode.ALL,
                  Integer.valueOf(-1), true,
                  card.getExpiryDate(), -1,
                  false, noCouponRedeemRules, noPercentCouponRedeemRules, this.logger,
                  this.service, this.ruleSet,
                  this.customerData, this.settings, this.basket,
                  this.ruleItems, this.reverse, this.strict,
                  this.useCache, cardData);
         } catch (Exception e) {
            // A failure here is only logged, and control falls through to the error session below.
            this.logger.logWithCause(Level.SEVERE, e.getMessage(), e);
         }
      }

      // Last resort: an error session that matches no rules and carries requestError, which stays
      // null after a connection failure.
      return new LoyaltyTransactionHandler(this.settings,
            this.logger, this.ruleSet, this.basket, this.ruleItems,
            this.reverse, this.strict, requestError,
            null, this.service,
            this.customerData, this.useCache, PromoRules.PromoMatchMode.NONE);
   }

   @Override
   public void sendItems(Coupon[] showCouponInfo, int receiptId) throws CouponException {
       // An empty array returns before the basket is checked, so it never throws even when the
       // basket is disabled, and a null basket skips all coupons without error.
       if (showCouponInfo.length != 0) {
         if (this.basket != null) {
            if (this.basket.isEnabled()) {
               Coupon[] coupons = showCouponInfo;
               int count = showCouponInfo.length;
   
               for(int index = 0; index < count; ++index) {
                  Coupon c = coupons[index];
                  // an all-zero number is not printed
                  if (!c.getNumber().equalsIgnoreCase("0000000000000")) {
                     this.basket.applyCoupon(c, String.valueOf(this.printerNumber));
                     // The log wording depends on whether the coupon kind is kupon; receiptId is
                     // used only in this message.
                     this.logger.log(Level.INFO, "[PC-Loyalty] Wydruk " + (c.getKind() == Coupon.CouponKind.kupon ? "kuponu kwotowego o wartości " : "bonu kwotowego o wartości ") + c.getAmount() + " dla paragonu o numerze systemowym: " + receiptId);
                  }
               }
   
            } else {
               // Thrown before any coupon is applied when the basket is present but disabled.
               throw new CouponException(LoyaltyMessages.getInstance().getText("TPCLoyaltyService.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow"), false);
            }
         }
      }
   }

   @Override
   public LoyaltySession getResponse() {
      // Session without a card: null card and expiry date, zero RATE discount, card type -1, no
      // card data, and strict forced to true whatever the configured value.
      PromoRules[] noRules = new PromoRules[0];
      PromoRules[] noCouponRedeemRules = new PromoRules[0];
      PromoRules[] noPercentCouponRedeemRules = new PromoRules[0];
      return new LoyaltyTransactionHandler(null, DiscountFactory.createWithCondition(
            DiscountSetting.DiscountType.RATE, Decimals.ZERO, LoyaltyTicket.DiscountType.RABAT_KONTRAHENTA), 
            this.context, noRules, PromoRules.PromoMatchMode.ALL, Integer.valueOf(-1), true, 
            null, -1, false, noCouponRedeemRules, noPercentCouponRedeemRules, this.logger, 
            this.service, this.ruleSet, this.customerData, this.settings, 
            this.basket, this.ruleItems, this.reverse, true, this.useCache, 
            null);
   }

   @Override
   public void sendItemRange(Coupon[] coupons, int receiptId, int fiscalInvoice) throws CouponException {
       // As in sendItems, a null basket skips every coupon silently.
       if (coupons.length == 0 || basket == null) return;
       if (basket.isEnabled()) {
         for (Coupon c : coupons) {
            // Unlike sendItems, coupons whose amount is not positive are also skipped, so a
            // zero-value coupon is neither applied nor logged.
            if (!c.getNumber().equalsIgnoreCase("0000000000000") && c.getAmount().isPositive()) {
               basket.applyCoupon(c, String.valueOf(this.printerNumber));
               // receiptId and fiscalInvoice only shape this log line, and fiscalInvoice equal to
               // 31 switches the wording to a VAT invoice.
               logger.log(Level.INFO, "[PC-Loyalty] Wydruk kuponu " + (c.isReusable() ? " rabatowego " : " punktowego ") + " [" + "" + ( c.getValueType() == Coupon.ValueType.kwota? "Kwotowego" : "Procentowego") + "] o wartości: " + c.getAmount() + " dla " + (fiscalInvoice == 31 ? "faktury VAT" : "paragonu") + " o numerze systemowym: " + receiptId);
            } 
         }
       } else {
         throw new CouponException(LoyaltyMessages.getInstance().getText("TPCLoyaltyService.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow"), false);
       }
   }

   public PromoSource openLoyaltySession(LoyaltySession session, LoyaltyTicket trans) throws Exception {
      LoyaltyTransactionHandler handler = null;
      // This unwrapping is repeated in each session method below: a LoyaltyTransactionHandler is
      // used as is, and a CompositeFilter yields its value source. Any other session type, a null
      // session, or a composite without a value source leaves handler null.
      if (session instanceof LoyaltyTransactionHandler) {
         handler = (LoyaltyTransactionHandler)session;
      } else if (session instanceof CompositeFilter) {
         CompositeFilter composite = (CompositeFilter)session;
         if (composite.getValueSource() != null) {
            handler = composite.getValueSource();
         }
      }

      // Unlike the other session methods, a missing handler is an error here rather than a neutral
      // result.
      if (handler == null) {
         throw new Exception("Błąd tworzenia sesji lojalnościowej klienta");
      } else {
         return handler.applyPointsDiscount(trans);
      }
   }

   public ReceiptState getSessionData(LoyaltySession session) {
      LoyaltyTransactionHandler handler = null;
      if (session instanceof LoyaltyTransactionHandler) {
         handler = (LoyaltyTransactionHandler)session;
      } else if (session instanceof CompositeFilter) {
         CompositeFilter composite = (CompositeFilter)session;
         if (composite.getValueSource() != null) {
            handler = composite.getValueSource();
         }
      }

      // Null when the session has no handler, so callers must cope with a missing balance.
      return handler == null ? null : handler.getPointsBalance();
   }

   public CouponResponse createLoyaltyReceipt(LoyaltyTicket trans, LoyaltySession session, Voucher voucher) {
      LoyaltyTransactionHandler handler = null;
      if (session instanceof LoyaltyTransactionHandler) {
         handler = (LoyaltyTransactionHandler)session;
      } else if (session instanceof CompositeFilter) {
         CompositeFilter composite = (CompositeFilter)session;
         if (composite.getValueSource() != null) {
            handler = composite.getValueSource();
         }
      }

      return handler == null ? null : handler.addVoucher(trans, PclCouponFactory.createPaymentItem(voucher));
   }

   public LoyaltyTicket.Promotion[] getRebateTypes(LoyaltySession session) {
      LoyaltyTransactionHandler handler = null;
      if (session instanceof LoyaltyTransactionHandler) {
         handler = (LoyaltyTransactionHandler)session;
      } else if (session instanceof CompositeFilter) {
         CompositeFilter composite = (CompositeFilter)session;
         if (composite.getValueSource() != null) {
            handler = composite.getValueSource();
         }
      }

      // standardVouchers is read as a field of the handler, and a missing handler gives an empty
      // array.
      return handler == null ? new LoyaltyTicket.Promotion[0] : handler.standardVouchers;
   }

   public boolean isLoyaltyEnabled(LoyaltySession session) {
      LoyaltyTransactionHandler handler = null;
      if (session instanceof LoyaltyTransactionHandler) {
         handler = (LoyaltyTransactionHandler)session;
      } else if (session instanceof CompositeFilter) {
         CompositeFilter composite = (CompositeFilter)session;
         if (composite.getValueSource() != null) {
            handler = composite.getValueSource();
         }
      }

      // A missing handler is reported as disabled.
      return handler == null ? false : handler.isRateLinesEnabled();
   }

   /** The PC-Loyalty online client this handler talks through. */
   public PcLoyaltyClient getClient() {
      return service;
   }

   @Override
   public String getStatus() {
      return "PcLoyalty";
   }

   public boolean isTransactionOpen(LoyaltySession session) {
      LoyaltyTransactionHandler handler = null;
      if (session instanceof LoyaltyTransactionHandler) {
         handler = (LoyaltyTransactionHandler)session;
      } else if (session instanceof CompositeFilter) {
         CompositeFilter composite = (CompositeFilter)session;
         if (composite.getValueSource() != null) {
            handler = composite.getValueSource();
         }
      }

      // The session counts as open only when a handler exists and it has a points discount rule.
      return handler == null ? false : handler.hasPointsDiscountRule();
   }

   public void updateSession(LoyaltyTicket trans, LoyaltySession session) {
      LoyaltyTransactionHandler handler = null;
      if (session instanceof LoyaltyTransactionHandler) {
         handler = (LoyaltyTransactionHandler)session;
      } else if (session instanceof CompositeFilter) {
         CompositeFilter composite = (CompositeFilter)session;
         if (composite.getValueSource() != null) {
            handler = composite.getValueSource();
         }
      }

      // Without a handler the update is skipped silently.
      if (handler != null) {
         handler.resetItems(trans);
      }
   }

   public void storeResult(LoyaltyTicket trans, LoyaltySession session, Decimal startAmount, Decimal paidAmount, Identifier transactionId) throws RuleException {
      LoyaltyTransactionHandler handler = null;
      if (session instanceof LoyaltyTransactionHandler) {
         handler = (LoyaltyTransactionHandler)session;
      } else if (session instanceof CompositeFilter) {
         CompositeFilter vs = (CompositeFilter)session;
         if (vs.getValueSource() != null) {
            handler = vs.getValueSource();
         }
      }

      if (handler != null) {
         // The balance built from startAmount, paidAmount and transactionId is stored before
         // prepareReceipt runs, so the receipt is prepared while the handler already holds it.
         handler.setPointsBalance(new ReceiptState(startAmount, paidAmount, transactionId));
         handler.prepareReceipt(trans);
      }
   }

   public void closeSession(LoyaltyTicket trans, LoyaltySession session) {
      LoyaltyTransactionHandler handler = null;
      if (session instanceof LoyaltyTransactionHandler) {
         handler = (LoyaltyTransactionHandler)session;
      } else if (session instanceof CompositeFilter) {
         CompositeFilter vs = (CompositeFilter)session;
         if (vs.getValueSource() != null) {
            handler = vs.getValueSource();
         }
      }

      if (handler != null) {
         handler.endTransaction(trans);
      }
   }

   public Decimal calculateAmount(LoyaltyTicket trans, LoyaltySession session, Decimal amount) {
      LoyaltyTransactionHandler handler = null;
      if (session instanceof LoyaltyTransactionHandler) {
         handler = (LoyaltyTransactionHandler)session;
      } else if (session instanceof CompositeFilter) {
         CompositeFilter vs = (CompositeFilter)session;
         if (vs.getValueSource() != null) {
            handler = vs.getValueSource();
         }
      }

      // Zero is returned when no handler exists, so no points payment is computed.
      return handler == null ? Decimals.ZERO : handler.computePointsPayment(trans, amount);
   }

   @Override
   public void dispose() {
      // Stops the connection held by service, the same client handed to every session built here.
      this.service.connection.stop();
   }

   public void commit(LoyaltyTicket trans, LoyaltySession session, Decimal amount) throws PclPaymentException {
      LoyaltyTransactionHandler handler = null;
      if (session instanceof LoyaltyTransactionHandler) {
         handler = (LoyaltyTransactionHandler)session;
      } else if (session instanceof CompositeFilter) {
         CompositeFilter vs = (CompositeFilter)session;
         if (vs.getValueSource() != null) {
            handler = vs.getValueSource();
         }
      }

      // endTransaction runs before applyPointsPayment, the same call closeSession makes. A missing
      // handler makes commit do nothing, with no exception, even though it declares
      // PclPaymentException.
      if (handler != null) {
         handler.endTransaction(trans);
         handler.applyPointsPayment(trans, amount);
      }
   }

   @Override
   public void setFlag(String sessionId) {
      this.sessionId = sessionId;
   }
}
