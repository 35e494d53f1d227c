/*
 * Parses a terminal's transaction-end packet into final fields. Field 5 is a comma-separated list
 * of at least 32 details, and its amounts arrive in hundredths. Date and time are rebuilt into a
 * timestamp, which falls back to the current time, and an optional trailing hex string is decoded
 * into TLV tags. buildRecord turns the parsed values into a daily report entry. receiptFor wraps
 * them in ReceiptAdapter, which answers receipt queries from these fields, the found tags and a
 * caller's context. The channel code "P" or "B", the result and merchantId decide which receipt
 * messages carry receiptLine.
 */
package payment.terminal2;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import app.tlv.DailyReport;
import app.tlv.PaymentTerminal.TransactionData;
import app.tlv.TransactionContext;
import tlv.Tlv;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

class TransactionResponse {

   final TransactionType transactionType;
   final TransactionResult result;
   final int traceNumber;
   final String merchantId;
   final String terminalId;
   final String referenceNumber;
   final String accountLabel;
   final CalendarDate timestamp;
   final String authCode;
   final String channel;
   final String footer;
   final String cardScheme;
   final String maskedPan;
   final Decimal amount;
   final String authIndicator;
   final String responseText;
   final String receiptLine;
   final String secondLine;
   final int maxRetries;
   final String retryCode;
   final String applicationLabel;
   final String applicationId;
   final String terminalCapability;
   final String tvrValue;
   final String cryptogram;
   /**
    * Holds details[23] read as hexadecimal.
    */
   final int statusFlags;
   final String customerMessage;
   final String supplementaryText;
   final Decimal cashbackAmount;
   final String exchangeRate;
   final String headerText;
   final String footerText;
   final Decimal totalAmount;
   final Decimal surchargeAmount;
   final int flags;
   final String tlvData;
   /**
    * Holds the decoded tags, or an empty array when there is no TLV entry; both constructor
    * branches assign an array, so it is never null.
    */
   final Tlv[] tags;

   /**
    * Indexes 0 and 1 are never read; indexes 2 to 4 are type, result and trace number, and index 5
    * holds the details.
    */
   TransactionResponse(String[] fields) throws TerminalIOException {

      if (fields.length < 6)
         throw new TerminalIOException("Nieprawidłowy pakiet odpowiedzi \"trEnd\" przysłany przez terminal");

      // Unparsable codes become -1 before the lookup instead of throwing.
      transactionType = TransactionType.fromCode(StringUtils.parseIntOr(fields[2], -1));
      result = TransactionResult.fromCode(StringUtils.parseIntOr(fields[3], -1));
      traceNumber = StringUtils.parseIntOr(fields[4], -1);

      // The limit -1 keeps trailing empty entries, so blank fields at the end still count toward
      // the 32 required below.
      String[] details = fields[5].split(",", -1);

      if (details.length < 32)
         throw new TerminalIOException("Nieprawidłowy pakiet odpowiedzi \"trEnd.details\" przysłany przez terminal");

      merchantId = details[0];
      terminalId = details[1];
      referenceNumber = details[2];
      accountLabel = details[3];

      String date = details[4];
      String time = details[5];

      CalendarDate parsedDate;

      try {

         // The date and time are rebuilt into the same 17-character compact form used for
         // reconciliation. Strings too short for the substrings fall back to the current time.
         if (date.length() < 10 || time.length() < 8)
            throw new DateException();

         StringBuilder b = new StringBuilder();

         b.append(date.substring(0, 4));
         b.append(date.substring(5, 7));
         b.append(date.substring(8, 10));
         b.append(time.substring(0, 2));
         b.append(time.substring(3, 5));
         b.append(time.substring(6, 8));
         b.append("000");

         parsedDate = DateUtils.parseCompact(b.toString());
      }
      catch (DateException e) {
         parsedDate = DateUtils.now();
      }

      timestamp = parsedDate;

      authCode = details[6];
      channel = details[7];
      footer = details[8];
      cardScheme = details[9];
      maskedPan = details[10];

      Decimal decAmount;

      try {
         // Dividing by 100 with half-up rounding to two places turns "1250" into 12.50;
         // non-numeric text yields zero.
         decAmount = Amounts.parse(details[11]).divideHalfUp(Amounts.HUNDRED, 2);
      }
      catch (NumberFormatException e) {
         decAmount = Amounts.ZERO;
      }

      amount = decAmount;
      authIndicator = details[12];
      responseText = details[13];
      receiptLine = details[14];
      secondLine = details[15];

      maxRetries = StringUtils.parseIntOr(details[16], 0);

      retryCode = details[17];
      applicationLabel = details[18];
      applicationId = details[19];
      terminalCapability = details[20];
      tvrValue = details[21];
      cryptogram = details[22];

      int tempStatusFlags;

      try {
         // Read as hexadecimal, so "1F" gives 31; anything unparsable gives 0.
         tempStatusFlags = Integer.valueOf(details[23], 16);
      }
      catch (NumberFormatException e) {
         tempStatusFlags = 0;
      }

      statusFlags = tempStatusFlags;

      if (details.length > 24)
         customerMessage = details[24];
      else
         customerMessage = "";

      if (details.length > 25)
         supplementaryText = details[25];
      else
         supplementaryText = "";

      Decimal tempCashbackAmount;
      try {
         // Any exception, not only a number format error, falls back to zero here and for the next
         // two amounts.
         tempCashbackAmount = Amounts.parse(details[26]).divideHalfUp(Amounts.HUNDRED, 2);
      }
      catch (Exception e) {
         tempCashbackAmount = Amounts.ZERO;
      }
      cashbackAmount = tempCashbackAmount;

      if (details.length > 27)
         exchangeRate = details[27];
      else
         exchangeRate = "";

      if (details.length > 28)
         headerText = details[28];
      else
         headerText = "";

      if (details.length > 29)
         footerText = details[29];
      else
         footerText = "";

      Decimal tempTotalAmount;
      try {
         tempTotalAmount = Amounts.parse(details[30]).divideHalfUp(Amounts.HUNDRED, 2);
      }
      catch (Exception e) {
         tempTotalAmount = Amounts.ZERO;
      }
      totalAmount = tempTotalAmount;

      Decimal tempSurchargeAmount;
      try {
         tempSurchargeAmount = Amounts.parse(details[31]).divideHalfUp(Amounts.HUNDRED, 2);
      }
      catch (Exception e) {
         tempSurchargeAmount = Amounts.ZERO;
      }
      surchargeAmount = tempSurchargeAmount;

      // Read as a decimal integer, unlike the hexadecimal statusFlags.
      if (details.length > 32)
         flags = StringUtils.parseIntOr(details[32], 0);
      else
         flags = 0;

      // The TLV text is decoded once here, so findTag only scans the stored array.
      if (details.length > 33) {
         tlvData = details[33];
         tags = parseTags(tlvData);
      }
      else {
         tlvData = "";
         tags = new Tlv[0];
      }
   }

   /**
    * Gives an empty array when the text has no words. Otherwise it converts the whole string to
    * bytes and reads tags from offset 0 until the data runs out.
    */
   private Tlv[] parseTags(String tlvData) {
      List<Tlv> result = new ArrayList<Tlv>();

      String[] words = StringUtils.splitWords(tlvData);

      if (words.length > 0) {
         byte[] data = StringUtils.hexToBytes(tlvData);

         // each parsed tag tells how far to move to the next one
         int offset = 0;
         while (offset < data.length) {
            Tlv tag = Tlv.parse(data, offset);
            result.add(tag);
            int step = tag.getValue().length;
            // A tag with an empty value would leave the offset unchanged, so the loop stops there
            // instead of parsing the same position forever.
            if (step <= 0)
               break;
            offset += step;
         }
      }

      return result.toArray(new Tlv[result.size()]);
   }

   /**
    * Scans tags in order and returns the first one with the given code, or null; each caller in
    * ReceiptAdapter checks for null and falls back to empty text or accountLabel.
    */
   private Tlv findTag(int tag) {
      for (Tlv t : tags) {
         if (t.getTag() == tag)
            return t;
      }

      return null;
   }

   /**
    * Each call creates a new adapter bound to this response and the given context.
    */
   TransactionData receiptFor(TransactionContext context) {
      return new ReceiptAdapter(context);
   }

   enum AuthMethod {
      am_PIN, am_Signature, am_NoAuthorization,
   }

   public Decimal getAmount() {
      // without a cashback amount the total amount is taken off the base amount
      if (cashbackAmount.isZero())
         return amount.subtract(totalAmount);
      else
         return cashbackAmount;
   }

   /**
    * Splits the amount the same way getAmount does. Without cashback, amount 20.00 and totalAmount
    * 5.00 give an entry amount of 15.00 and a DCC amount of zero; with cashback, cashbackAmount
    * becomes the entry amount and amount the DCC amount.
    */
   DailyReport.Transaction buildRecord() {
      DailyReport.Transaction transaction = new DailyReport.Transaction();

      Decimal amount2;
      Decimal dccAmount;

      if (cashbackAmount.isZero()) {
         amount2 = amount.subtract(totalAmount);
         dccAmount = Amounts.ZERO;
      }
      else {
         amount2 = cashbackAmount;
         dccAmount = amount;
      }

      transaction.setAmount(amount2);
      transaction.setDccAmount(dccAmount);

      transaction.setCardName(authCode);
      transaction.setCardNumber(accountLabel);

      transaction.setCashBackAmount(totalAmount);
      transaction.setCurrencyName(customerMessage);

      transaction.setDate(timestamp);
      transaction.setTransactionNumber(String.valueOf(traceNumber));
      transaction.setAuthorizationCode(merchantId);
      transaction.setCardReadMethod(channel);

      transaction.setAuthorizationMethod(authIndicator);

      DailyReport.TransactionType type;

      // Purchases and cashbacks count as sales and their reversals as sale cancellations; refunds
      // and their reversals map likewise, and any other type becomes UNKNOWN.
      switch (transactionType) {
      case tt01_Purchase:
      case tt03_Cashback:
         type = DailyReport.TransactionType.SALE;
         break;
      case tt06_Refund:
         type = DailyReport.TransactionType.REFUND;
         break;
      case tt129_ResersalPurchase:
      case tt131_ResersalCashBack:
         type = DailyReport.TransactionType.SALE_CANCEL;
         break;
      case tt134_ResersalRefund:
         type = DailyReport.TransactionType.REFUND_CANCEL;
         break;
      default:
         type = DailyReport.TransactionType.UNKNOWN;
         break;
      }

      transaction.setType(type);

      return transaction;
   }

   /**
    * Only "@" and "A" are recognised; any other indicator, including an empty one, means no
    * authorization.
    */
   AuthMethod getAuthMethod() {
      if (authIndicator.equals("@"))
         return AuthMethod.am_Signature;
      else if (authIndicator.equals("A"))
         return AuthMethod.am_PIN;
      else
         return AuthMethod.am_NoAuthorization;
   }

   public TransactionType getTransactionType() {
      return transactionType;
   }

   boolean isContactless() {
      if (channel.equals("B"))
         return true;
      return false;
   }

   /**
    * Non-static, so it reads the enclosing response's fields directly. The context supplies
    * attempts, PIN tries, currency, operation type and fiscal settings.
    */
   private class ReceiptAdapter implements TransactionData {

      private final TransactionContext context;

      private ReceiptAdapter(TransactionContext context) {
         this.context = context;
      }

      @Override
      public String getAcquirerName() {
         return "eService";
      }
      
      @Override
      public String getDccProviderName() {
        return "eService";
      }
      

      @Override
      public String getMerchantLabel() {
         return merchantId + "(" + maskedPan + ")";
      }

      @Override
      public int getTraceNumber() {
         return traceNumber;
      }

      @Override
      public int getAttemptCount() {
         return context.getAttempts();
      }

      @Override
      public int getPinTryCount() {
         return context.getPinTries();
      }

      /**
       * Uses the same amount choice as getAmount, scaled to cents: 15.00 times 100 gives 1500, and
       * intValue drops any fraction below a cent.
       */
      @Override
      public int getAmountInCents() {
         Decimal am = null;
         if (cashbackAmount.isZero())
            am = amount.subtract(totalAmount);
         else
            am = cashbackAmount;

         return am.multiply(Amounts.HUNDRED).intValue();
      }

      @Override
      public String getDeclineMessage() {
         // receiptLine counts as decline text only for channel "P" with a refused result or
         // channel "B" with no connection.
         if (channel.equals("P")) {
            if (result == TransactionResult.tr01_Refused)
               return receiptLine;
         }
         else if (channel.equals("B")) {
            if (result == TransactionResult.tr02_NoConection)
               return receiptLine;
         }

         return "";
      }

      @Override
      public String getCurrency() {
         return context.getCurrencyCode();
      }

      @Override
      public String getCardholderName() {
         return "";
      }

      @Override
      public String getAuthCode() {
         return authCode;
      }

      @Override
      public String getMerchantName() {
         return "";
      }

      @Override
      public String getTerminalAppName() {
         // Reads the name from tag df01 when the details carried it.
         Tlv terminalAppTag = findTag(0xdf01);

         if (terminalAppTag != null)
            return terminalAppTag.getString();
         else
            return "";
      }

      @Override
      public String getReferenceNumber() {
         return referenceNumber;
      }

      @Override
      public GregorianCalendar getExpiryDate() {
         try {
            return DateUtils.ofDate(2000, 1, 1).toCalendar();
         }
         catch (DateException e) {
            return null;
         }
      }

      @Override
      public String getMerchantAddress() {
         return "";
      }

      @Override
      public String getMaskedPan() {
         return maskedPan;
      }

      @Override
      public Decimal getDccAmount() {
         if (!cashbackAmount.isZero())
            return amount;
         else
            return Amounts.ZERO;
      }

      @Override
      public CardholderVerification getVerification() {
         // The indicator is checked before the channel, so a channel "B" transaction with
         // indicator "A" reports PIN, not contactless.
         if (authIndicator.equals("@"))
            return CardholderVerification.SIGNATURE;
         else if (authIndicator.equals("A"))
            return CardholderVerification.PIN;
         else if (channel.equals("B"))
            return CardholderVerification.CONTACTLESS;
         else
            return CardholderVerification.UNKNOWN;
      }

      @Override
      public String getFooter() {
         return footer;
      }

      @Override
      public String getOperationCode() {
         // Sale maps to "S", refund to "R" and any other operation to "-".
         switch (context.getOperationType()) {
         case CPD_Sale:
            return "S";
         case CPD_Refund:
            return "R";
         default:
            return "-";
         }
      }

      @Override
      public String getDccReceiptText() {
         // Builds the text from the header, then the footer only when it is not blank. A fixed
         // exchange-rate note follows with the transaction date in ISO form (%tF). Tags df16 and
         // df17 are added last when present, each after a blank line.
         String result = headerText + "\n";

         if (footerText.trim().length() > 0)
            result += "\n" + footerText + "\n";

         result += "\nExchange rate is based on eService\n";
         result += "as at DATE: " + String.format("%1$tF", getTransactionDate());

         Tlv tag57 = findTag(0xdf16);
         if (tag57 != null)
            result += "\n\n" + tag57.getString();

         Tlv tag58 = findTag(0xdf17);
         if (tag58 != null)
            result += "\n\n" + tag58.getString();

         return result;
      }

      @Override
      public String getCustomerMessage() {
         return customerMessage;
      }

      @Override
      public String getSecondLine() {
         // For channel "B" the second line comes back empty whenever getApprovalMessage or
         // getDeclineMessage returns text.
         if (channel.equals("B"))
         {
            if ((getApprovalMessage().length() > 0) || (getDeclineMessage().length() > 0))
               return "";
         }

         return secondLine;
      }

      @Override
      public String getTagLabel() {
         Tlv terminalAppTag = findTag(0xdf15);

         if (terminalAppTag != null)
            return terminalAppTag.getString() + ":";
         else
            return "";
      }

      @Override
      public Decimal getCommissionAmount() {
         return Amounts.ZERO;
      }

      @Override
      public String getDccNote() {
         return "";
      }

      @Override
      public String getHostMessage() {
         // For channel "B", accepted results go here when merchantId is non-empty and to
         // getApprovalMessage when it is empty. Refused results always go here.
         if (channel.equals("B")) {
            if (result == TransactionResult.tr00_Accepted) {
               if (!merchantId.isEmpty())
                  return receiptLine;
            }
            else if (result == TransactionResult.tr01_Refused) {
               return receiptLine;
            }
         }

         return "";
      }

      @Override
      public int getTipAmount() {
         return 0;
      }

      @Override
      public int getFeeAmount() {
         return 0;
      }

      @Override
      public String getResultCode() {
         // Returns the result's raw code as decimal text.
         return String.valueOf(result.getRawCode());
      }

      @Override
      public String getDccAmountText() {
         // Tag df14 holds a number as text, which is reformatted with two decimal digits.
         Tlv terminalAppTag = findTag(0xdf14);

         if (terminalAppTag != null)
            return Amounts.parse(terminalAppTag.getString()).formatWithDigits(2);
         else
            return "";
      }

      @Override
      public String getChannel() {
         return channel;
      }

      @Override
      public Decimal getTotalAmount() {
         return totalAmount;
      }

      @Override
      public String getAdditionalText() {
         return "";
      }

      @Override
      public String getMaskedCardNumber() {
         Tlv tag4F = findTag(0xdf02);

         if (tag4F != null) {
            String maskedAppId = tag4F.getString();
            // A nine-character value keeps its last six characters behind "***", so "ABC123456"
            // becomes "***123456". Other lengths are returned unchanged, and without tag df02
            // accountLabel is used.
            if (maskedAppId.length() == 9)
               maskedAppId = "***" + maskedAppId.substring(3, maskedAppId.length());
            return maskedAppId;
         }
         else
            return accountLabel;
      }

      @Override
      public String getAuthIndicator() {
         return authIndicator;
      }

      @Override
      public String getApprovalMessage() {
         // receiptLine is the approval text for channel "P" when accepted, or for channel "B" when
         // accepted with an empty merchantId.
         if (channel.equals("P")) {
            if (result == TransactionResult.tr00_Accepted)
               return receiptLine;
         }
         else if (channel.equals("B")) {
            if (result == TransactionResult.tr00_Accepted) {
               if (merchantId.isEmpty())
                  return receiptLine;
            }
         }

         return "";
      }

      @Override
      public GregorianCalendar getTransactionDate() {
         return timestamp.toCalendar();
      }

      @Override
      public FiscalSettings getFiscalSettings() {
         return context.getCard();
      }

      @Override
      public Decimal getExchangeRate() {
         try {
            // Text that Amounts.parse rejects with NumberFormatException yields a rate of one.
            return Amounts.parse(exchangeRate);
         }
         catch (NumberFormatException e) {
            return Amounts.ONE;
         }
      }
   }
}
