/*
 * Wraps a trStatus terminal reply: field 2 is read as a hexadecimal status code, field 3 as the
 * message and field 4 as a comma-separated detail list whose entries the getters read by position.
 */
package app.terminal.response;

import fiscal.text.StringUtils;

/**
 * Reprezentuje odpowiedź trStatus od terminala.
 */
class StatusResponse {

   private final String[] rawFields;
   private final TerminalStatus status;
   private final String message;
   private final String[] details;

   StatusResponse(String[] fields) throws PaymentException {
      if (fields.length < 3) {
         throw new PaymentException("Nieprawidłowa ilośc pól w pakiecie trStatus");
      }
      this.rawFields = fields;

      int statusCode;
      try {
         // Hexadecimal parse, so "1A" gives 26; anything unparseable becomes -1 and is still
         // passed to TerminalStatus.fromCode.
         statusCode = Integer.parseInt(fields[2], 16);
      } catch (NumberFormatException e) {
         statusCode = -1;
      }

      this.status = TerminalStatus.fromCode(statusCode);
      this.message = rawFields.length >= 4 ? rawFields[3] : "";

      // Parsowanie szczegółów
      if (rawFields.length >= 5) {
         this.details = StringUtils.split(rawFields[4], ",");
      } else {
         this.details = new String[0];
      }
   }

   String getMessage() {
      return message;
   }

   TerminalStatus getStatus() {
      return status;
   }

   /**
    * True only with a full detail list and either at least two retries or a non-empty detail code.
    */
   boolean hasExtendedInfo() {
      return details.length >= 5 && (getRetryCount() >= 2 || getDetailCode().length() > 0);
   }

   /**
    * kod błędu ze szczegółów statusu.
    */
   String getDetailCode() {
      // Each detail getter needs at least five entries and otherwise returns its default; entry 0
      // is not read by any getter.
      if (details.length < 5) {
         return "";
      }
      return details[2];
   }

   /**
    * ilość prób połączenia.
    */
   int getRetryCount() {
      if (details.length < 5) {
         return 0;
      }
      return StringUtils.parseIntOrDefault(details[3], 0);
   }

   /**
    * wersja szczegółów statusu, domyślnie 1.
    */
   int getDetailVersion() {
      if (details.length < 5) {
         return 1;
      }
      return StringUtils.parseIntOrDefault(details[1], 1);
   }

   String getDetailText() {
      if (details.length < 5) {
         return "";
      }
      // The detail text is re-encoded from the Windows to the UTF-8 encoding before it is
      // returned.
      return StringUtils.convert(details[4], StringUtils.Encoding.WINDOWS, StringUtils.Encoding.UTF8);
   }
}
