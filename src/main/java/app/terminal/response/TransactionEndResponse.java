/*
 * Decodes a trEnd reply that ends a card transaction: parts 2 to 4 give type, result and sequence
 * number, and part 5 holds a comma-separated list of at least 32 details mapped by position onto
 * the fields. Money arrives in minor units and is divided by 100; unparseable numbers fall back to
 * defaults and a bad date to the current time. The parsed values feed a daily report entry through
 * buildReport and receipt data through the inner ReceiptFields view, which reads these fields
 * directly and combines them with a TransactionContext from the caller.
 */
package app.terminal.response;

import app.tlv.DailyReport;
import app.tlv.PaymentTerminal;
import app.tlv.TransactionContext;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

import java.util.GregorianCalendar;

class TransactionEndResponse {

   final TransactionType transactionType;
   final TransactionResult result;
   final int sequenceNumber;

   final String terminalId;
   final String ownerName;
   final String authCode;
   final String referenceNumber;
   final CalendarDate transactionDate;
   final String cardNumber;
   final String transactionMode;
   final String terminalSerial;
   final String merchantAddress;
   final String merchantNumber;
   final Decimal totalAmount;
   final String authMethodCode;
   final String responseText;
   final String printLine;
   final String receiptFooter;
   final int receiptCopies;
   final String operatorId;
   final String cashierId;
   final String cashierName;
   final String shopName;
   final String shopAddress;
   final String shopCity;
   final int statusFlags;
   final String customerNote;
   final String extraInfo;
   final Decimal tipAmount;
   final String balanceAmount;
   final String extraFlag;
   final String signatureText;
   final Decimal surchargeAmount;
   final Decimal feeAmount;
   final int loyaltyPoints;
   final String loyaltyText;

   TransactionEndResponse(String[] parts) throws PaymentException {

      // Indices 2 to 5 are read unconditionally, so six parts is the minimum.
      if (parts.length < 6) {
         throw new PaymentException("Nieprawidłowy pakiet odpowiedzi \"trEnd\" przysłany przez terminal");
      }

      // Non-numeric type and result codes become -1 before the enum lookup.
      this.transactionType = TransactionType.fromCode(StringUtils.parseIntOrDefault(parts[2], -1));
      this.result = TransactionResult.fromCode(StringUtils.parseIntOrDefault(parts[3], -1));
      this.sequenceNumber = StringUtils.parseIntOrDefault(parts[4], -1);

      // The -1 limit keeps trailing empty entries, so "a,," yields three details rather than one,
      // which matters for the 32-entry check.
      String[] details = parts[5].split(",", -1);

      // Entries 0 to 31 are read below without their own bounds checks, so this check guards them;
      // only entries 32 and 33 can be absent.
      if (details.length < 32) {
         throw new PaymentException("Nieprawidłowy pakiet odpowiedzi \"trEnd.details\" przysłany przez terminal");
      }

      this.terminalId = details[0];
      this.ownerName = details[1];
      this.authCode = details[2];
      this.referenceNumber = details[3];

      CalendarDate parsedDate;
      String rawDate = details[4];
      String rawTime = details[5];

      // Fixed-position cut: date characters 0-3, 5-6, 8-9 and time characters 0-1, 3-4, 6-7 build
      // yyyyMMddHHmmss plus 000 milliseconds; a short value or any parse exception falls back to
      // DateUtils.now().
      if (rawDate.length() < 10 || rawTime.length() < 8) {
         parsedDate = DateUtils.now();
      } else {
         StringBuilder sb = new StringBuilder();
         sb.append(rawDate.substring(0, 4)); // rok
         sb.append(rawDate.substring(5, 7)); // miesiąc
         sb.append(rawDate.substring(8, 10)); // dzień
         sb.append(rawTime.substring(0, 2)); // godzina
         sb.append(rawTime.substring(3, 5)); // minuta
         sb.append(rawTime.substring(6, 8)); // sekunda
         sb.append("000"); // milisekundy

         try {
            parsedDate = DateUtils.parseCompact(sb.toString());
         } catch (Exception e) {
            parsedDate = DateUtils.now();
         }
      }

      this.transactionDate = parsedDate;
      this.cardNumber = details[6];
      this.transactionMode = details[7];
      this.terminalSerial = details[8];
      this.merchantAddress = details[9];
      this.merchantNumber = details[10];

      Decimal amount = decimal.Amounts.ZERO;
      try {
         // Minor units to major with two decimals, rounding half up: "12345" becomes 123.45. A
         // NumberFormatException leaves zero.
         amount = Amounts.parse(details[11]).divideHalfUp(Amounts.HUNDRED, 2);// kwota w groszach
      } catch (NumberFormatException e) {
         // ignorowane, amount pozostaje 0
      }

      this.totalAmount = amount;
      this.authMethodCode = details[12];
      this.responseText = details[13];
      this.printLine = details[14];
      this.receiptFooter = details[15];

      this.receiptCopies = StringUtils.parseIntOrDefault(details[16], 0);

      this.operatorId = details[17];
      this.cashierId = details[18];
      this.cashierName = details[19];
      this.shopName = details[20];
      this.shopAddress = details[21];
      this.shopCity = details[22];

      int flag = 0;
      try {
         // Flags are hexadecimal: "1F" gives 31; an unparseable value leaves 0.
         flag = Integer.valueOf(details[23], 16);
      } catch (NumberFormatException e) {
         // ignorowane
      }
      this.statusFlags = flag;

      this.customerNote = details.length > 24 ? details[24] : "";
      this.extraInfo = details.length > 25 ? details[25] : "";

      Decimal tip = decimal.Amounts.ZERO;
      try {
         // Tip, surcharge and fee use the same divide-by-100 conversion, but any exception, not
         // only a number format error, leaves zero.
         tip = Amounts.parse(details[26]).divideHalfUp(Amounts.HUNDRED, 2);
      } catch (Exception e) {
         // ignorowane
      }
      this.tipAmount = tip;

      this.balanceAmount = details.length > 27 ? details[27] : "";
      this.extraFlag = details.length > 28 ? details[28] : "";
      this.signatureText = details.length > 29 ? details[29] : "";

      Decimal surcharge = decimal.Amounts.ZERO;
      try {
         surcharge = Amounts.parse(details[30]).divideHalfUp(Amounts.HUNDRED, 2);
      } catch (Exception e) {
         // ignorowane
      }
      this.surchargeAmount = surcharge;

      Decimal fee = decimal.Amounts.ZERO;
      try {
         fee = Amounts.parse(details[31]).divideHalfUp(Amounts.HUNDRED, 2);
      } catch (Exception e) {
         // ignorowane
      }
      this.feeAmount = fee;

      // Loyalty points default to 0 when the entry is absent or not numeric.
      this.loyaltyPoints = details.length > 32 ? StringUtils.parseIntOrDefault(details[32], 0) : 0;
      this.loyaltyText = details.length > 33 ? details[33] : "";
   }

   /**
    * Each call returns a new view bound to the given context; the view holds no copies and reads
    * this response's fields directly.
    */
   PaymentTerminal.TransactionData createReceiptData(TransactionContext context) {
      return new ReceiptFields(context);
   }

   /**
    * With no tip the effective amount is total minus surcharge, e.g. total 50.00 and surcharge
    * 5.00 give 45.00; with a tip the tip amount alone is returned.
    */
   public Decimal getEffectiveAmount() {
      return tipAmount.isZero() ? totalAmount.subtract(surchargeAmount) : tipAmount;
   }

   /**
    * Applies the same amount rule as getEffectiveAmount; when a tip is present the full total is
    * recorded as the DCC amount, otherwise the DCC amount is zero.
    */
   DailyReport.Transaction buildReport() {
      DailyReport.Transaction r = new DailyReport.Transaction();
      Decimal dccAmount;
      if (tipAmount.isZero()) {
         r.setAmount(totalAmount.subtract(surchargeAmount));
         dccAmount = decimal.Amounts.ZERO;
      } else {
         r.setAmount(tipAmount);
         dccAmount = totalAmount;
      }
      r.setDccAmount(dccAmount);
      r.setCardName(cardNumber);
      r.setCardNumber(referenceNumber);
      r.setCashBackAmount(surchargeAmount);
      r.setCurrencyName(customerNote);
      r.setDate(transactionDate);
      r.setTransactionNumber(String.valueOf(sequenceNumber));
      r.setAuthorizationCode(terminalId);
      r.setCardReadMethod(transactionMode);
      r.setAuthorizationMethod(authMethodCode);
      DailyReport.TransactionType t;
      // Only the purchase reversal, refund and refund reversal types get their own report type;
      // every other value is reported as a sale.
      switch (this.transactionType) {
         case tt129_ResersalPurchase:
            t = DailyReport.TransactionType.SALE_CANCEL;
            break;
         case tt06_Refund:
            t = DailyReport.TransactionType.REFUND;
            break;
         case tt134_ResersalRefund:
            t = DailyReport.TransactionType.REFUND_CANCEL;
            break;
         default:
            t = DailyReport.TransactionType.SALE;
            break;
      }
      r.setType(t);
      return r;
   }

   AuthMethod getAuthMethod() {
      // Codes are compared exactly and case-sensitively; any other code, including an empty one,
      // means no cardholder authorization.
      if (authMethodCode.equals("@")) {
         return AuthMethod.am_Signature;
      } else if (authMethodCode.equals("A")) {
         return AuthMethod.am_PIN;
      } else {
         return AuthMethod.am_NoAuthorization;
      }
   }

   enum AuthMethod {
      am_PIN,
      am_Signature,
      am_NoAuthorization
   }

   public TransactionType getTransactionType() {
      return this.transactionType;
   }

   /**
    * Mode "B" is the same test that selects the batch branches in the receipt view below.
    */
   boolean isBatchMode() {
      return this.transactionMode.equals("B");
   }

   /**
    * Maps parsed response fields and context values onto the receipt interface; several getters
    * route the same printLine to different slots depending on transaction mode and result.
    */
   private class ReceiptFields implements PaymentTerminal.TransactionData {

      private final TransactionContext transactionContext;

      private ReceiptFields(TransactionContext transactionContext) {
         this.transactionContext = transactionContext;
      }

      @Override
      public String getCardName() {
         return "ElbeVik";
      }

      @Override
      public Decimal getAmount() {
         // Falls back to one, not zero, when balanceAmount fails to parse with a
         // NumberFormatException.
         try {
            return Amounts.parse(balanceAmount);
         } catch (NumberFormatException e) {
            return decimal.Amounts.ONE;
         }
      }

      @Override
      public FiscalSettings getCard() {
         return transactionContext.getCard();
      }

      @Override
      public String getCardNumberMasked() {
         // In batch mode an accepted transaction puts printLine here only when terminalId is
         // non-empty (getResponseCode takes it otherwise), and a refused one always does; every
         // other case gives an empty string.
         if (transactionMode.equals("B")) {
            if (result == TransactionResult.tr00_Accepted) {
               if (!terminalId.isEmpty()) {
                  return printLine;
               } else {
                  return "";
               }
            } else if (result == TransactionResult.tr01_Refused) {
               return printLine;
            }
         }
         return "";
      }

      @Override
      public int getStatusCode() {
         return 0;
      }

      @Override
      public int getOperationCode() {
         return 0;
      }

      @Override
      public String getAuthorizationCode() {
         // Exposes the result enum's current numeric code as text.
         return String.valueOf(result.getCurrentCode());
      }

      @Override
      public String getReceiptNumber() {
         return Amounts.parse("3").format("0.00");
      }

      @Override
      public String getTerminalId() {
         return transactionMode;
      }

      @Override
      public Decimal getDccAmount() {
         return surchargeAmount;
      }

      @Override
      public String getMerchantName() {
         return "";
      }

      @Override
      public String getCardExpiry() {
         return referenceNumber;
      }

      @Override
      public String getAuthorizationMethod() {
         return authMethodCode;
      }

      @Override
      public String getResponseCode() {
         // In mode P an accepted transaction gets printLine; in batch mode an accepted one gets it
         // only with an empty terminalId, the complement of getCardNumberMasked.
         if (transactionMode.equals("P")) {
            if (result == TransactionResult.tr00_Accepted) {
               return printLine;
            } else {
               return "";
            }
         } else if (transactionMode.equals("B") && result == TransactionResult.tr00_Accepted) {
            if (terminalId.isEmpty()) {
               return printLine;
            }
         }
         return "";
      }

      @Override
      public GregorianCalendar getTransactionDate() {
         return transactionDate.toCalendar();
      }

      @Override
      public String getProcessorName() {
         return "ElbeVik";
      }

      @Override
      public String getOperator() {
         return terminalId + "(" + merchantNumber + ")";
      }

      @Override
      public int getSequenceNumber() {
         return sequenceNumber;
      }

      @Override
      public int getRetryCount() {
         return transactionContext.getAttempts();
      }

      @Override
      public int getTimeoutSeconds() {
         return transactionContext.getPinTries();
      }

      @Override
      public int getReceiptCopies() {
         // Returns the effective amount in minor units: total 50.00 with surcharge 5.00 and no tip
         // gives 4500.
         Decimal realAmount = tipAmount.isZero() ? totalAmount.subtract(surchargeAmount) : tipAmount;
         return realAmount.multiply(Amounts.HUNDRED).intValue();
      }

      @Override
      public String getCurrencyName() {
         // Mode P with a refusal, or batch mode with no connection, carries printLine here; all
         // other combinations return an empty string.
         if (transactionMode.equals("P")) {
            if (result == TransactionResult.tr01_Refused) {
               return printLine;
            } else {
               return "";
            }
         } else if (transactionMode.equals("B") && result == TransactionResult.tr02_NoConection) {
            return printLine;
         }
         return "";
      }

      @Override
      public String getMessage() {
         return transactionContext.getCurrencyCode();
      }

      @Override
      public String getInvoiceNumber() {
         return "";
      }

      @Override
      public String getPaymentScheme() {
         return cardNumber;
      }

      @Override
      public String getCardBrand() {
         return "";
      }

      @Override
      public String getIssuer() {
         return "";
      }

      @Override
      public String getCardholderName() {
         return authCode;
      }

      @Override
      public GregorianCalendar getDateTime() {
         try {
            return DateUtils.ofDate(2000, 1, 1).toCalendar();
         } catch (DateException e) {
            return null;
         }
      }

      @Override
      public String getMerchantAddress() {
         return "";
      }

      @Override
      public String getDescription() {
         return merchantNumber;
      }

      @Override
      public Decimal getTip() {
         // The full total fills the tip slot only when a tip amount exists; otherwise zero is
         // returned.
         return tipAmount.isZero() ? Amounts.ZERO : totalAmount;
      }

      @Override
      public CardholderVerification getVerificationMethod() {
         // Same code mapping as getAuthMethod, expressed in the receipt interface's verification
         // enum.
         if (authMethodCode.equals("@")) {
            return CardholderVerification.SIGNATURE;
         } else if (authMethodCode.equals("A")) {
            return CardholderVerification.PIN;
         } else {
            return CardholderVerification.UNKNOWN;
         }
      }

      @Override
      public String getReferenceNumber() {
         return terminalSerial;
      }

      @Override
      public String getLanguage() {
         // A sale maps to S, a refund to R, and any other operation type to a dash.
         switch (transactionContext.getOperationType()) {
           case CPD_Sale:
              return "S";
           case CPD_Refund:
              return "R";
           default:
              return "-";
         }
      }

      @Override
      public String getSignature() {
         return signatureText;
      }

      @Override
      public String getAid() {
         return customerNote;
      }

      @Override
      public String getAtc() {
         // In batch mode the footer is withheld whenever getResponseCode or getCurrencyName
         // returned non-empty text; otherwise receiptFooter is returned.
         if (transactionMode.equals("B")) {
            if (getResponseCode().length() > 0 || getCurrencyName().length() > 0) {
               return "";
            }
         }
         return receiptFooter;
      }

      @Override
      public String getTvr() {
         return "";
      }

      @Override
      public Decimal getCashback() {
         return decimal.Amounts.ZERO;
      }

      @Override
      public String getErrorMessage() {
         return "";
      }
   }
}
