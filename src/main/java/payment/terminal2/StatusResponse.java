/*
 * Parses a terminal status packet: field 2 is a hexadecimal status code, field 3 an optional
 * message and field 4 an optional comma-separated detail list. The detail getters read the list
 * only when it has at least five entries; otherwise they return neutral defaults (empty text, zero
 * count, level 1).
 */
package payment.terminal2;

import fiscal.text.StringUtils;

class StatusResponse {

   private final String[] fields;
   private final TerminalStatus status;
   private final String message;
   private final String[] details;

   StatusResponse(String[] fields) throws TerminalIOException {
      if (fields.length < 3)
         throw new TerminalIOException("Nieprawidłowa ilośc pól w pakiecie trStatus");

      this.fields = fields;

      int status;

      try {
         // Radix 16, so "1A" gives 26; unparsable text becomes -1, which is still passed to
         // TerminalStatus.fromCode.
         status = Integer.parseInt(fields[2], 16);
      }
      catch (NumberFormatException e) {
         status = -1;
      }

      this.status = TerminalStatus.fromCode(status);
      message = this.fields.length >= 4 ? this.fields[3] : "";

      if (this.fields.length >= 5)
         details = StringUtils.split(this.fields[4], ",");
      else
         details = new String[0];
   }

   String getMessage() {
      return message;
   }

   TerminalStatus getStatus() {
      return status;
   }

   boolean hasDetails() {
      // True only when the list has at least five entries and also has either a count of two or
      // more or a non-empty code.
      return details.length >= 5 && (getDetailCount() >= 2 || getDetailCode().length() > 0);
   }

   String getDetailCode() {
      if (details.length >= 5)
         return details[2];
      else
         return "";
   }

   int getDetailCount() {
      if (details.length >= 5)
         return StringUtils.parseIntOr(details[3], 0);
      else
         return 0;
   }

   int getDetailLevel() {
      if (details.length >= 5)
         return StringUtils.parseIntOr(details[1], 1);
      else
         return 1;
   }

   /*
    * With exactly five detail fields the last one holds text in the Windows encoding;
    * with more, the fields from the fifth on are joined with ';'.
    */
   String getDetailText() {
      if (details.length == 5)
         return StringUtils.decode(details[4], StringUtils.Encoding.WINDOWS, StringUtils.Encoding.UTF8);
      else if (details.length > 5) {
         String result = "";
         for (int i = 4; i < details.length; i++)
            result += details[i] + ";";

         // Drops the ';' left after the last entry, so seven entries a to g give "e;f;g".
         result = result.substring(0, result.length() - 1);

         return result;
      }
      else
         return "";
   }
}
