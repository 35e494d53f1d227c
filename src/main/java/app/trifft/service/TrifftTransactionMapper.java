/*
 * Builds the Order sent as a Trifft transaction, either from a stored record (fromJson) or from a
 * live receipt (fromReceipt). Money is sent as integer hundredths, so 12.34 becomes 1234. Returned
 * lines are dropped, and a fractional quantity becomes a quantity of 1 with the amount and unit
 * appended to the item name. Coupon codes come from an optional stored table, or from the rate
 * descriptions on the receipt's sale documents. Errors while reading items, coupons, ids or card
 * data are logged and swallowed, so an order is still returned with whatever was gathered.
 */
package app.trifft.service;

import decimal.Amounts;
import decimal.Decimal;
import datetime.DateUtils;
import document.display.DocumentManager;
import io.printer.connection.AppLogger;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.session2.Rate;
import app.session2.SaleDocument;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import model.MemberResponse;
import model.Order;
import model.OrderItem;

public class TrifftTransactionMapper {

    private static ArrayList<OrderItem> buildItems(DocumentManager doc) {
        ArrayList<OrderItem> items = new ArrayList<>();
        for (int i = 0; i < doc.getItemCount(); i++) {
            // Each line has its own try, so a failing line is left out while the remaining lines
            // are still mapped.
            try {
                if (!doc.isLineReturned(i)) {
                    OrderItem item = new OrderItem();
                    item.setName(doc.getLineName(i));
                    item.setType("standard");
                    // The value from getLineOriginalPrice is used as the quantity. A whole value
                    // such as 3 becomes qty 3. A value such as 1.5 with label kg becomes qty 1,
                    // with the name suffixed " 1.500kg".
                    if (doc.getLineOriginalPrice(i).isInteger()) {
                        item.setQty(doc.getLineOriginalPrice(i).intValue());
                    } else {
                        item.setQty(1);
                        item.setName(item.getName() + " " + doc.getLineOriginalPrice(i).format("0.000") + doc.getLineLabel(i));
                    }
                    // The unit price is the rounded line value divided by that quantity value,
                    // rounded half up to 2 decimals, then scaled to hundredths. For example, 10.00
                    // / 4 = 2.50 gives 250.
                    item.setPrice(doc.getLineValueRounded(i).divideHalfUp(doc.getLineOriginalPrice(i), 2).multiply(Amounts.HUNDRED).intValue());
                    item.setSku(doc.getLineLabel(i));
                    items.add(item);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return items;
    }

    private static ArrayList<OrderItem> buildItemsFromJson(Table items, AppLogger logger) {
        ArrayList<OrderItem> out = new ArrayList<>();
        // One try wraps the whole loop, so the first failing row stops the mapping. Only the rows
        // before it are returned.
        try {
            for (int i = 0; i < items.getCount(); i++) {
                Struct item = (Struct) items.getRow(i);
                if (!item.getBoolean("isReturn")) {
                    OrderItem orderItem = new OrderItem();
                    Decimal qty = Amounts.parse(item.getString("quantity"));
                    String sku = item.getString("usedProductBarcode");
                    Decimal price = Amounts.parse(item.getString("price"));
                    orderItem.setName(item.getString("ProductName"));
                    orderItem.setType("standard");
                    if (qty.isInteger()) {
                        orderItem.setQty(qty.intValue());
                    } else {
                        orderItem.setQty(1);
                        orderItem.setName(orderItem.getName() + " " + qty.format("0.000") + item.getString("unitName"));
                    }
                    // The stored price is scaled as is, so "3.99" gives 399. It is not divided by
                    // the quantity, unlike the receipt path.
                    orderItem.setPrice(price.multiply(Amounts.HUNDRED).intValue());
                    orderItem.setSku(sku);
                    out.add(orderItem);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.WARNING, ex.getMessage());
        }
        return out;
    }

    public static Order fromJson(Struct data, TrifftGateway cardService, AppLogger logger) throws UdrException {
        Order order = new Order();
        order.setId(data.getString("TransactionUUID"));
        order.setType("standard");
        // The creation date is sent in Unix seconds: epoch milliseconds divided by 1000.
        order.setCreatedAt(DateUtils.fromDate(data.getDate("creationDate")).toDate().getTime() / 1000L);
        order.setMemberIdType("CardID");
        order.setMemberId(data.getString("cardNumber"));
        order.setCurrency("PLN");
        order.setVenueIdType(cardService.getReceiptId());
        order.setVenueId(cardService.getPosId());
        order.setItems(buildItemsFromJson(data.getTable("receiptItems"), logger));
        order.setAmount(Amounts.fromDecimal(data.getBigDecimal("totalBrutto")).multiply(Amounts.HUNDRED).intValue());
        ArrayList<String> coupons = new ArrayList<>();
        // The coupon table is optional. Both the field's presence and its value are checked, null
        // rows are skipped and each row is cast to a String code.
        if (data.hasField("trifftCouponUdrTable")) {
            if (data.getValue2("trifftCouponUdrTable") != null) {
                Table discounts = data.getTable("trifftCouponUdrTable");
                for (int j = 0; j < discounts.getCount(); j++) {
                    Object coded = discounts.getRow(j);
                    if (coded != null) {
                        coupons.add((String) coded);
                    }
                }
            }
        }
        order.setCoupons(coupons);
        // Both ids are read in one try. A failure reading posId therefore also leaves receiptId
        // unset, while the rest of the order is still returned.
        try {
            order.setCount(data.getInteger("posId"));
            order.setLimit(data.getInteger("receiptId"));
        } catch (Exception udrException) {
            udrException.printStackTrace();
            logger.log(Level.WARNING, udrException.getMessage());
        }
        return order;
    }

    public static Order fromReceipt(DocumentManager doc, TrifftGateway cardService, AppLogger logger, MemberResponse info) {
        Order order = new Order();
        order.setId(doc.getReceiptUuid().toString());
        order.setType("standard");
        order.setCreatedAt(doc.getReceiptDate().toDate().getTime() / 1000L);
        order.setMemberIdType("CardID");
        String cardId = null;
        try {
            cardId = doc.getAddress();
            // The card is attached only when the service knows it and, unless already verified, confirms it.
            if (cardId == null || cardId.isEmpty() || !cardService.hasValue(cardId)) {
                cardId = null;
            } else if (info == null || info.getRequestId() == null || !info.getRequestId().equalsIgnoreCase(cardId)) {
                info = cardService.fetchCardInfo(cardId);
                if (info == null) cardId = null;
                else if (!info.isSuccess()) cardId = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.WARNING, ex.getMessage());
        }
        order.setMemberId(cardId);
        // The total includes the rounding difference. For example, 19.99 plus 0.01 gives 20.00,
        // sent as 2000.
        order.setAmount(doc.getReceiptTotal().add2(doc.getRoundingDifference()).multiply(Amounts.HUNDRED).intValue());
        order.setCurrency("PLN");
        order.setVenueIdType(cardService.getReceiptId());
        order.setVenueId(cardService.getPosId());
        order.setItems(buildItems(doc));

        // Codes are gathered across all sale documents into a set, so a code used on several
        // documents is sent once. The order of the resulting list is not fixed. A failure while
        // reading keeps the codes gathered up to that point.
        HashSet<String> couponSet = new HashSet<>();
        try {
            ArrayList<SaleDocument> bills = doc.getSaleDocuments();
            if (bills != null) {
                for (SaleDocument o : bills) {
                    List<Rate> rates = o.getRates();
                    if (rates == null) continue;
                    for (Rate rate : rates) {
                        String code = rate.getDescription();
                        if (code != null && !code.isEmpty()) {
                            couponSet.add(code);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Blad podczas tworzenia listy kuponow TRIFFT dla transakcji");
            logger.log(Level.WARNING, e.getMessage());
            e.printStackTrace();
        }
        order.setCoupons(new ArrayList<>(couponSet));
        return order;
    }

}
