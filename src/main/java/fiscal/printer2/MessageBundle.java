/*
 * Supplies localized printer labels through one lazily created shared instance bound to a single
 * resource bundle name.
 */
package fiscal.printer2;

import app.text.LocalizedText;

public class MessageBundle extends LocalizedText {
   private static MessageBundle instance = null;

   private MessageBundle() {
   }

   public static MessageBundle getInstance() {
      if (instance == null) {
         instance = new MessageBundle();
      }

      // Runs on every call, not only at creation.
      instance.loadBundle();
      return instance;
   }

   @Override
   public String getBundleName() {
      return "pl.com.galnolix.fiscalprinter.messages";
   }
}
