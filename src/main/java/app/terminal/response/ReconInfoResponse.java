/*
 * Parses one split trReconInfo terminal reply into fixed reconciliation data: amount, debit and
 * credit counts, merchant, time, status and up to four text lines. Fewer than 11 fields throws
 * PaymentException; unreadable numbers become zero and an unusable date or time becomes the
 * current moment.
 */
package app.terminal.response;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

class ReconInfoResponse {

   final Decimal amount;
   final int debitCount;
   final int creditCount;
   final String merchantId;
   final String merchantName;
   final CalendarDate reconDate;
   final int reconStatus;
   final String reconMessage;

   final String reconLine2;
   final String reconLine3;
   final String reconLine4;

   public ReconInfoResponse(String[] fields) throws PaymentException {

      // Indices up to 10 are read unconditionally below, so 11 fields is the minimum; fields 0 and
      // 1 are not read.
      if (fields.length < 11) {
         throw new PaymentException("Nieprawidłowy pakiet odpowiedzi \"trReconInfo\" przysłany przez terminal");
      }

      Decimal amount = Amounts.ZERO;
      try {
         // A NumberFormatException leaves the amount at zero instead of rejecting the packet.
         amount = Amounts.parse(fields[2]);
      } catch (NumberFormatException e) {}

      this.amount = amount;
      this.debitCount = StringUtils.parseIntOrDefault(fields[3], 0);
      this.creditCount = StringUtils.parseIntOrDefault(fields[4], 0);
      this.merchantId = fields[5];
      this.merchantName = fields[6];

      CalendarDate reconDate;
      String rawDate = fields[7];
      String rawTime = fields[8];
      // Fixed positions are cut: date characters 0-3, 5-6, 8-9 and time characters 0-1, 3-4, 6-7
      // form yyyyMMddHHmmss plus 000 milliseconds, skipping separators unchecked; short input or a
      // parse failure gives the current time.
      if (rawDate.length() < 10 || rawTime.length() < 8) {
         reconDate = DateUtils.now();
      } else {
         StringBuilder sb = new StringBuilder();
         sb.append(rawDate.substring(0, 4)); //rok
         sb.append(rawDate.substring(5, 7)); //miesiac
         sb.append(rawDate.substring(8, 10)); //dzien
         sb.append(rawTime.substring(0, 2)); //godzina
         sb.append(rawTime.substring(3, 5)); //minuty
         sb.append(rawTime.substring(6, 8)); //sekundy
         sb.append("000");
         try {
            reconDate = DateUtils.parseCompact(sb.toString());
         } catch (Exception e) {
            reconDate = DateUtils.now();
         }
      }
      this.reconDate = reconDate;

      this.reconStatus = StringUtils.parseIntOrDefault(fields[9], 0);

      this.reconMessage = fields.length >= 11 ? fields[10] : "";

      this.reconLine2 = fields.length >= 12 ? fields[11] : "";
      this.reconLine3 = fields.length >= 13 ? fields[12] : "";
      this.reconLine4 = fields.length >= 14 ? fields[13] : "";
   }

}
