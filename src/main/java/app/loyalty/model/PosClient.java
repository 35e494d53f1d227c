/*
 * Declares the operations of a point-of-sale loyalty client: sending a transaction, requesting,
 * fetching and confirming items and ids, reading status and settings, and managing the session
 * key, flags and connection. The interface fixes no call order or threading of its own.
 */
package app.loyalty.model;

import java.util.ArrayList;

import app.coupon.api.Coupon;
import app.db.PosDatabase.ToggleHolder;
import app.db.result.Cursor2;
import app.loyalty.AbstractRule;
import app.loyalty.PromoRules;
import datetime.CalendarDate;
import decimal.Decimal;
import document.display.DocumentManager;

public interface PosClient {
    void reset();
    ArrayList<Integer> getIds();
    void sendTransaction(int firstNumber, int secondNumber, Decimal firstValue, CalendarDate date, Decimal secondValue);
    void closeConnection();
    void setSessionKey(String sessionKey);
    void requestItems(Integer[] ids);
    PromoRules[] getItems(Integer n);
    Cursor2 getRequest();
    Decimal getStatus();
    ArrayList<Integer> getPendingIds();
    void confirmIds(Integer[] ids);
    void setFlags(boolean firstFlag, boolean secondFlag);
    ToggleHolder getSettings();
    String formatMessage(DocumentManager documentManager);
    /**
     * fetchResult is the only method here declaring a checked exception, so its callers must catch
     * or propagate RuleException.
     */
    Decimal fetchResult() throws RuleException;
    /**
     * setListener takes, and getListener returns, a CalendarDate value.
     */
    void setListener(CalendarDate date);
    Coupon processItem(LoyaltyRule loyaltyRule, AbstractRule.SourceType sourceType);
    CalendarDate getListener();
}
