/*
 * Turns the split fields of a terminal's reconciliation reply into read-only values: an amount,
 * counts, identifiers, a timestamp and host text lines. A numeric or date field that fails to
 * parse gets a default (zero, or the current time) instead of stopping the parse. Only an array of
 * fewer than 11 fields raises TerminalIOException.
 */
package payment.terminal2;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

class ReconciliationInfo {

   final Decimal amount;
   final int batchCount;
   final int transactionCount;
   final String batchId;
   final String reconTime;
   final CalendarDate reconDate;
   final int batchTotal;
   final String hostMessage;
   final String hostNote;
   final String hostExtra;
   final String hostFooter;

   /**
    * Indexes 0 and 1 are never read; the payload starts at index 2.
    */
   public ReconciliationInfo(String[] fields) throws TerminalIOException {
      if (fields.length < 11)
         throw new TerminalIOException("Nieprawidłowy pakiet odpowiedzi \"trReconInfo\" przysłany przez terminal");

      Decimal decAmount;

      try {
         decAmount = Amounts.parse(fields[2]);
      }
      catch (NumberFormatException e) {
         decAmount = Amounts.ZERO;
      }

      amount = decAmount;
      batchCount = StringUtils.parseIntOr(fields[3], 0);
      transactionCount = StringUtils.parseIntOr(fields[4], 0);
      batchId = fields[5];
      reconTime = fields[6];
      
      String date = fields[7];
      String time = fields[8];

      CalendarDate parsedDate;

      try {

         // Checking the lengths first keeps substring from throwing, and short input takes the
         // same current-time fallback as a date the parser rejects.
         if (date.length() < 10 || time.length() < 8)
            throw new DateException();

         StringBuilder b = new StringBuilder();

         // Digits are taken from fixed positions, skipping the separators at date positions 4 and
         // 7 and time positions 2 and 5. Three zeros are then appended, so parseCompact receives
         // 17 characters.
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

      reconDate = parsedDate;
      
      batchTotal = StringUtils.parseIntOr(fields[9], 0);

      if (fields.length >= 11)
         hostMessage = fields[10];
      else
         hostMessage = "";

      if (fields.length >= 12)
         hostNote = fields[11];
      else
         hostNote = "";

      if (fields.length >= 13)
         hostExtra = fields[12];
      else
         hostExtra = "";

      if (fields.length >= 14)
         hostFooter = fields[13];
      else
         hostFooter = "";
   }
}
