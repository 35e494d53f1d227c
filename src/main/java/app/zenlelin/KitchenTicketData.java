/*
 * Builds every value a kitchen-ticket template needs from an Item and ReceiptSettings, once, in
 * the constructor, and then answers the template engine's lookups from that snapshot. Table cells
 * are stored in a map under keys of the form prefix_row_column, and single values under
 * prefix_column. formatValue and resolveValue read those keys, while measureHeight reports how
 * many rows each section has, using counters the constructor advances as it writes rows. Comment
 * text and the large order number are kept as separate line arrays rather than map entries. Any
 * key that was never written reads back as an empty string.
 */
package app.zenlelin;

import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal.text.StringUtils;
import app.print.template.TemplateContext;
import decimal.Decimal;
import item.Item;

import java.util.HashMap;

/**
 * Dane szablonu wydruku zlecenia kuchennego: nagłówek dokumentu, pozycje, komentarz i numer zamówienia.
 */
class KitchenTicketData implements TemplateContext {


    /**
     * Section prefixes are matched case-insensitively in measureHeight, and the same strings start
     * every map key written below.
     */
    private String generalPrefix = "ds_General";
    private String docInfoPrefix = "ds_DocInfo";
    private String docInfo2Prefix = "ds_DocInfo2";
    private String itemsPrefix = "ds_Items";
    private String itemsHeaderPrefix = "ds_Items_Header";
    private String kitchenCommentHeaderPrefix = "ds_Kitchen_Comment_Header";
    private String kitchenCommentContentPrefix = "ds_Kitchen_Comment_Content";
    private String kitchenCommentFooterPrefix = "ds_Kitchen_Comment_Footer";
    private String kitchenOrderNumberPrefix = "ds_Kitchen_Order_Number_Content";

    /**
     * Holds every template value. A key missing here, such as the price column of a modifier row,
     * is returned as an empty string.
     */
    private HashMap<String, String> values = new HashMap<>();

    /**
     * Row counters for the item table and the document info table. Each equals the next free row
     * index while the constructor runs and the row total afterwards.
     */
    private int productCount = 0;
    private int infoCount = 0;
    private int commentRowCount = 0;

    String[] commentLines;
    String[] orderNumberLines;

    KitchenTicketData(Item item, ReceiptSettings settings) {
        // A printer number of -1 marks a ticket for the whole kitchen. The position then shows a
        // fixed kitchen label and the info line is replaced by an all-orders label.
        boolean zenleLinAll = item.getPrinterNumber() == -1;
        // getComments() may be null, which is treated as no comments, as in the table text below.
        this.commentRowCount = item.getComments() != null && item.getComments().length() > 0 ? 1 : 0;
        // Header values are stored without a row index, so the template reads them through
        // resolveValue rather than formatValue.
        values.put(docInfo2Prefix + "_uf_dokid", item.getIdentifier().toString());
        values.put(docInfo2Prefix + "_uf_name", "" + item.getDescriptionText());
        values.put(generalPrefix + "_uf_pos", zenleLinAll == false ? ("" + item.getSeatNumber()) : "Kuchnia");
        values.put(generalPrefix + "_uf_time", "" + item.getKitchenTime().format2("HH:mm:ss"));
        values.put(generalPrefix + "_uf_date", "" + item.getKitchenTime().format2("dd.MM.yyyy"));
        CalendarDate d = DateUtils.now();
        values.put(generalPrefix + "_uf_printtime", "" + d.format2("HH:mm:ss"));
        values.put(generalPrefix + "_uf_printdate", "" + d.format2("dd.MM.yyyy"));
        // The comment header text gets a "## " prefix when the item reports isMelviLixItem.
        if (item.isMelviLixItem()) {
            values.put(kitchenCommentHeaderPrefix + "_uf_Kitchen_Comment_Header", "## KOMENTARZ");
        } else {
            values.put(kitchenCommentHeaderPrefix + "_uf_Kitchen_Comment_Header", "KOMENTARZ");
        }
        // The first info row is always written, and a non-empty comment is appended to it with a
        // table label. For example, comment "7" gives the order text followed by "   Stolik nr 7".
        String info = "ZAMÓWIENIE: " + item.getDescription1();
        info = zenleLinAll ? "[Wszystkie zamówienia]" : info;
        String comment = item.getComments();
        String commentText = (comment != null && comment.length() > 0) ? ("   Stolik nr " + comment) : "";
        values.put(docInfoPrefix + "_" + this.infoCount + "_if_info", info + commentText);
        infoCount++;
        // The following info rows are optional and are written in this order, each taking the next
        // row index: description 5, a cancellation notice, a change notice (only when not also
        // deleted) and a connection-break notice.
        info = item.getDescription5();
        if (null != info && info.length() > 0) {
            values.put(docInfoPrefix + "_" + this.infoCount + "_if_info", info);
            infoCount++;
        }
        // cancelled forces every product row below to show the cancellation quantity text.
        boolean cancelled = false;
        if (item.isDeleted()) {
            values.put(docInfoPrefix + "_" + this.infoCount + "_if_info", "ANULOWANO !!!");
            infoCount++;
            cancelled = true;
        }
        if (item.isChanged() && !item.isDeleted()) {
            values.put(docInfoPrefix + "_" + this.infoCount + "_if_info", "Nastąpiły zmiany !!!");
            infoCount++;
        }
        if (item.isFormulaItem()) {
            values.put(docInfoPrefix + "_" + this.infoCount + "_if_info", "Przerwa w łączności !!!");
            infoCount++;
        }
        productCount = 0;
        String lastSeat = "";
        // The loop bound is getPriority() and each pass reads getItem(i). One product can produce
        // several table rows, so productCount grows independently of i.
        for (int i = 0; i < item.getPriority(); i++) {
            boolean print_totals = false;
            // print_totals becomes true when any entry of getItems() has the same description 1 as
            // the current product. A null description 1 never matches.
            for (int j = 0; j < item.getItems().length; j++) {
                if (item.getItem(i).getDescription1() != null && item.getItem(i).getDescription1().equals(item.getItems()[j].getDescription1())) {
                    print_totals = true;
                }
            }
            String[] modifiers = item.getItem(i).getGastroComments();
            String productName = item.getItem(i).getName();
            // Changed products get a "## " prefix unless print_totals is set. A "-" is then put in
            // front for formula items, or for MelviLix items when settings are enabled. For
            // example, a changed formula item "Soup" becomes "-## Soup".
            productName = item.getItem(i).isChanged() && !print_totals ? ("## " + productName) : productName;
            if (item.getItem(i).isFormulaItem()) {
                productName = "-" + productName;
            } else if (item.getItem(i).isMelviLixItem() && settings.isEnabled()) {
                productName = "-" + productName;
            }
            // The productDescN locals are not in getter order: 2 comes from description 3, 3 from
            // description 4 and 4 from description 2. Both the switch and the DescriptionN columns
            // below use these locals.
            String productPrice = item.getItem(i).getPrice().format("0.00");
            String productDesc1 = item.getItem(i).getDescription1();
            String productDesc2 = item.getItem(i).getDescription3();
            String productDesc3 = item.getItem(i).getDescription4();
            String productDesc4 = item.getItem(i).getDescription2();
            String productDesc5 = item.getItem(i).getDescription5();
            // An item order of 999 yields an empty sort order, which prints a plain dashed
            // separator.
            String sortOrder = item.getItem(i).getItemOrder() == 999 ? "" : String.valueOf(item.getItem(i).getItemOrder());
            String daniaDodatkowe = item.getItem(i).getCommentsToItem();
            boolean subItem = item.getItem(i).isMelviLixItem();
            String quantityText = "";
            String quantityShort = "";
            String quantityShortWithSign = "";
            String quantitySign = "";
            Decimal quantity = item.getItem(i).getQuantity();
            // The quantity branches are checked in order: cancellation, print_totals, a blank
            // quantity for item id -6 or comment-only changes, weighed dishes, and otherwise the
            // number itself. quantitySign is set only in the last branch, and
            // quantityShortWithSign only in the first, second and last.
            if (quantity != null) {
                if ((item.getItem(i).isStorno() && "Normal".equals(item.getItem(i).getStornoType())) || cancelled) {
                    quantityText = "Anulowano !";
                    quantityShort = "Anul.";
                    quantityShortWithSign = quantityShort;
                } else if (print_totals) {
                    quantityText = "Wykonano !";
                    quantityShort = "Wyk.";
                    quantityShortWithSign = quantityShort;
                } else if (item.getItem(i).getItemId() == -6 || item.getItem(i).isChangedOnlyGastroComment()) {
                    quantityText = "";
                    quantityShort = "";
                } else if (item.getItem(i).isDishByWeight()) {
                    quantityText = "Wazone";
                    quantityShort = "Waz.";
                } else {
                    quantity = item.getItem(i).getQuantity();
                    String sign = "";
                    // For fiscal settings on a changed item, the sign is split from the value: a
                    // quantity of -2 gives sign "-" and quantityText "-2.000", while 3 gives
                    // "+3.000". A comment-only change blanks the quantity instead.
                    if (settings.isFiscal() && item.isChanged()) {
                        if (!item.getItem(i).isChangedOnlyGastroComment()) {
                            sign = quantity.isPositive() ? "+" : "-";
                            quantity = quantity.isNegative() ? quantity.negate() : quantity;
                        } else {
                            sign = "";
                            quantity = null;
                        }
                    }
                    quantityText = quantity == null ? "" : String.format("%s%s", sign, quantity.format("0.000"));
                    quantityShort = quantity == null ? "" : quantity.formatWithDigits(3);
                    // The sign and short quantity are joined by a space, so an empty sign leaves a
                    // leading space.
                    quantityShortWithSign = String.format("%s %s", sign, quantityShort);
                    quantitySign = sign;
                }
            }
            productName = productName.trim();
            // Names longer than 256 characters keep their first 255 and gain "...", so a
            // 300-character name ends up 258 characters long.
            productName = productName.length() > 256 ? (productName.substring(0, 255).concat("...")) : productName;
            String productOrderLong = "";
            // Separator text is produced when a non-sub-item's sort order differs from the
            // previous separator. Because lastSeat starts empty, a first product with order 999
            // gets none. Orders 1, 1, 2 give separators on the first and third products.
            if (!subItem && false == sortOrder.equals(lastSeat)) {
                productOrderLong = sortOrder.length() == 0 ? "--------------------" : String.format("--------- %s ---------", sortOrder);
                lastSeat = sortOrder;
            }

            String productDescription;
            // Chooses which description is printed as an indented extra row. An unknown type
            // prints none.
            switch (settings.getDescriptionType()) {
                case DESCRIPTION_1:
                    productDescription = productDesc1;
                    break;
                case DESCRIPTION_2:
                    productDescription = productDesc2;
                    break;
                case DESCRIPTION_3:
                    productDescription = productDesc3;
                    break;
                case DESCRIPTION_4:
                    productDescription = productDesc4;
                    break;
                case DESCRIPTION_5:
                    productDescription = productDesc5;
                    break;
                default:
                    productDescription = "";

            }

            // With paper cutting on, the name is wrapped to settings.getCopies() characters and
            // each wrapped line becomes its own row. Quantity, sort order and separator go only on
            // the first line, and the five description columns only on the last. A name wrapped
            // into 3 lines therefore uses rows n to n+2.
            if (settings.isCutPaper()) {
                String[] productNameWrapped = StringUtils.wrapText(productName, settings.getCopies());
                for (int j = 0; j < productNameWrapped.length; j++) {
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Name", productNameWrapped[j]);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Quantity", j > 0 ? "" : quantityText);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantityShort", j > 0 ? "" : quantityShort);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantitySign", j > 0 ? "" : quantitySign);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantityShortWithSign", j > 0 ? "" : quantityShortWithSign);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Price", productPrice);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description1", j != productNameWrapped.length - 1 ? "" : productDesc1);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description2", j != productNameWrapped.length - 1 ? "" : productDesc2);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description3", j != productNameWrapped.length - 1 ? "" : productDesc3);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description4", j != productNameWrapped.length - 1 ? "" : productDesc4);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description5", j != productNameWrapped.length - 1 ? "" : productDesc5);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_item_order", j > 0 ? "" : sortOrder);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_OrderLong", j > 0 ? "" : productOrderLong);
                    productCount++;
                }
                if (productDescription != null && productDescription.length() > 0) {
                    String wordWrapFormat = "    %s";
                    // The description is wrapped four characters narrower because every line is
                    // indented by four: the first with "  - " and the rest with four spaces.
                    productNameWrapped = StringUtils.wrapText(productDescription, settings.getCopies() - 4);
                    for (int j = 0; j < productNameWrapped.length; j++) {
                        values.put(itemsPrefix + "_" + this.productCount + "_if_product_Name", j == 0 ? ("  - " + productNameWrapped[j]) : String.format(wordWrapFormat, productNameWrapped[j]));
                        values.put(itemsPrefix + "_" + this.productCount + "_if_product_Quantity", "");
                        values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantityShort", "");
                        values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantitySign", "");
                        values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantityShortWithSign", "");
                        values.put(itemsPrefix + "_" + this.productCount + "_if_product_Price", productPrice);
                        values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description1", "");
                        values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description2", "");
                        values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description3", "");
                        values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description4", "");
                        values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description5", "");
                        values.put(itemsPrefix + "_" + this.productCount + "_if_item_order", "");
                        values.put(itemsPrefix + "_" + this.productCount + "_if_product_OrderLong", "");
                        productCount++;
                    }
                }

            } else {
                // Without paper cutting each product takes exactly one row, plus one unwrapped
                // description row when a description was chosen.
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_Name", productName);
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_Quantity", quantityText);
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantityShort", quantityShort);
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantitySign", quantitySign);
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantityShortWithSign", quantityShortWithSign);
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_Price", productPrice);
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description1", productDesc1);
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description2", productDesc2);
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description3", productDesc3);
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description4", productDesc4);
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description5", productDesc5);
                values.put(itemsPrefix + "_" + this.productCount + "_if_item_order", sortOrder);
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_OrderLong", productOrderLong);
                productCount++;
                if (productDescription != null && productDescription.length() > 0) {
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Name", "  - " + productDescription);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Quantity", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantityShort", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantitySign", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantityShortWithSign", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Price", productPrice);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description1", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description2", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description3", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description4", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Description5", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_item_order", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_OrderLong", "");
                    productCount++;
                }
            }

            // Extra-dish and modifier rows set only the name and quantity columns, so their other
            // columns read as empty through the map lookup.
            if (daniaDodatkowe != null && daniaDodatkowe.length() > 0) {
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_Name", "  * " + daniaDodatkowe);
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_Quantity", "");
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantityShort", "");
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantitySign", "");
                values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantityShortWithSign", "");
                productCount++;
            }

            // Modifiers are skipped for MelviLix items. Each remaining modifier takes one row
            // prefixed "  * ".
            if (!item.getItem(i).isMelviLixItem() && modifiers != null) {
                for (int j = 0; j < modifiers.length; j++) {
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Name", "  * " + modifiers[j]);
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_Quantity", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantityShort", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantitySign", "");
                    values.put(itemsPrefix + "_" + this.productCount + "_if_product_QuantityShortWithSign", "");
                    productCount++;

                }

            }

        }
        // Comment lines are wrapped to the print width and drive the heights of the comment header
        // and comment content sections.
        commentLines = StringUtils.wrapText(item.getDescription4(), settings.getPrintWidth());
        String orderNumberValue = item.getDescription1();
        orderNumberLines = new String[0];
        // A large order number is printed only for values of at most 3 characters that are
        // matched by numericPattern and that parse to a positive integer. Otherwise no lines are
        // produced.
        if (orderNumberValue != null && orderNumberValue.length() <= 3 && StringUtils.matches(orderNumberValue, StringUtils.numericPattern)) {
            // Values such as "0" or "000" parse to 0 and are rejected by the positive check,
            // leaving the array empty.
            int orderNoNumeric = StringUtils.parseIntOrDefault(orderNumberValue, 0);
            if (orderNoNumeric > 0)
                orderNumberLines = StringUtils.padNumber(orderNoNumeric, 3, 5);
        }
    }


    @Override
    public boolean isKnown(String variableName) {
        // Every variable name is reported as known, so the template never rejects a lookup, and
        // unknown keys simply resolve to empty text.
        return true;
    }

    @Override
    public String formatValue(String prefix, int row, int col, String columnName) {
        // The two line-array columns are served by row index. A row past the array end falls
        // through to the map lookup, which yields an empty string.
        if (columnName.equals("uf_Kitchen_Comment_Content_Lines") && row < commentLines.length)
            return commentLines[row];
        if (columnName.equals("uf_Kitchen_Order_Number_Lines") && row < orderNumberLines.length)
            return orderNumberLines[row];
        String key = prefix + "_" + row + "_" + columnName;
        String result = values.get(key);
        return result == null ? "" : result;

    }

    @Override
    public int measureWidth(String prefix) {
        // Every section is a single column, so col is ignored in formatValue.
        return 1;
    }

    @Override
    public int measureHeight(String prefix) {
        // Fixed sections report a height of 1, and the item and info tables report their counters.
        // DocInfo2 reports 1 only when a comment exists, the comment header 1 only when comment
        // lines exist, and an unmatched prefix 1.
        if (prefix.compareToIgnoreCase(this.generalPrefix) == 0)
            return 1;
        else if (prefix.compareToIgnoreCase(this.docInfoPrefix) == 0) {
            return this.infoCount;
        } else if (prefix.compareToIgnoreCase(this.docInfo2Prefix) == 0) {
            return commentRowCount;
        } else if (prefix.compareToIgnoreCase(this.itemsHeaderPrefix) == 0) {
            return 1;
        } else if (prefix.compareToIgnoreCase(this.itemsPrefix) == 0) {
            return this.productCount;
        } else if (prefix.compareToIgnoreCase(this.kitchenCommentHeaderPrefix) == 0) {
            return commentLines.length == 0 ? 0 : 1;
        } else if (prefix.compareToIgnoreCase(this.kitchenCommentContentPrefix) == 0) {
            return commentLines.length;
        } else if (prefix.compareToIgnoreCase(this.kitchenCommentFooterPrefix) == 0) {
            return 1;
        } else if (prefix.compareToIgnoreCase(this.kitchenOrderNumberPrefix) == 0) {
            return orderNumberLines.length;
        }

        return 1;
    }

    @Override
    public String resolveValue(String prefix, String columnName) {
        // Reads single values stored without a row index. For example, prefix ds_General and
        // column uf_time give the key ds_General_uf_time.
        String key = prefix + "_" + columnName;
        String result = values.get(key);
        return result == null ? "" : result;
    }
}
