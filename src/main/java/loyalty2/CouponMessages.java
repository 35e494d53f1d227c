/*
 * Builds Polish warning texts about coupons and hands each finished text to a PrintListener under
 * the title "Uwaga". showCouponErrors turns three sets of codes into up to three sentences shown
 * in one message, and showUnusedCoupons reports the codes the online service did not use. Neither
 * method prints anything when its sets are empty.
 */
package loyalty2;

import app.loyalty.PrintListener;
import fiscal.text.StringUtils;

import java.util.HashSet;
import java.util.Iterator;

public class CouponMessages {

   public static void showCouponErrors( HashSet<String> invalidCoupons, HashSet<String> notAcceptedCoupons, HashSet<String> toBeDropped, PrintListener windowId) {
      String invalidList = "";
      String rejectedList = "";
      String droppedList = "";
      // HashSet gives no fixed iteration order, so the codes may appear in any order within each
      // sentence.
      Iterator inv = invalidCoupons.iterator();

      String s;
      while(inv.hasNext()) {
         invalidList = invalidList + (String)inv.next() + ", ";
      }

      // Every code is followed by ", ", so cutting two characters drops the final separator:
      // {"A","B"} gives "A, B, " and then "A, B".
      if (invalidList.length() > 0) {
         invalidList = "Wprowadzono nieprawidłowe numery kuponów: " + invalidList.substring(0, invalidList.length() - 2) + ".";
      }

      inv = notAcceptedCoupons.iterator();

      while(inv.hasNext()) {
         rejectedList = rejectedList + (String)inv.next() + ", ";
      }

      if (rejectedList.length() > 0) {
         rejectedList = "Serwis lojalnościowy PC-L nie zaakceptował nastepujących kuponów: " + rejectedList.substring(0, rejectedList.length() - 2) + ". ";
         // The singular or plural sentence is chosen by the set size, so one rejected code gives
         // the singular form.
         rejectedList += (notAcceptedCoupons.size() == 1 ? "Kupon został już zrealizowany lub przeterminowany.\n" : "Kupony zostały już zrealizowane lub są przeterminowane. \n");
      }

      inv = toBeDropped.iterator();

      while(inv.hasNext()) {
         droppedList = droppedList + (String)inv.next() + ", ";
      }

      if (droppedList.length() > 0) {
         droppedList = "W oparciu o kryterium priorytetu, odrzucone zostaną następujące kupony: " + droppedList.substring(0, droppedList.length() - 2) + ".";
      }

      // Only one onPrint call is made; a non-empty invalid or rejected sentence is followed by a
      // line break, and the dropped sentence comes last with none.
      if (invalidList.length() > 0 || rejectedList.length() > 0 || droppedList.length() > 0) {
         if (invalidList.length() > 0) {
            s = invalidList + "\n";
         } else {
            s = invalidList;
         }

         if (rejectedList.length() > 0) {
            s += rejectedList + "\n";
         } else {
            s += rejectedList;
         }

         s += droppedList;
         windowId.onPrint("Uwaga", s);
      }

   }

   public static void showUnusedCoupons(HashSet<String> unused, PrintListener windowId) {
      String noCouponMessage = "";

      String couponCode;
      // The update clause runs after the body, so the appended code is the one the body may have
      // reformatted.
      for(Iterator iterator = unused.iterator(); iterator.hasNext(); noCouponMessage = noCouponMessage + couponCode + ", ") {
         couponCode = (String)iterator.next();
         // Only codes of exactly twelve characters go through StringUtils.formatCode; codes of any
         // other length are listed unchanged.
         if (couponCode.length() == 12) {
            couponCode = StringUtils.formatCode(couponCode.substring(0, 12));
         }
      }

      if (noCouponMessage.length() > 0) {
         noCouponMessage = noCouponMessage.substring(0, noCouponMessage.length() - 2);
         // The singular or plural lead-in is chosen by unused.size().
         noCouponMessage = (unused.size() == 1 ? "Serwis lojalnościowy PC-Loyalty online nie wykorzystał następującego kuponu: " : "Serwis lojalnościowy PC-Loyalty online nie wykorzystał następujących kuponów: ") + noCouponMessage + ".";
         windowId.onPrint("Uwaga", noCouponMessage);
      }

   }
}
