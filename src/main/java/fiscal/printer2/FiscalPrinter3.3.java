package fiscal.printer2;

import app.rules.OrderType;
import comm.CommException;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.Crc16;
import fiscal.text.StringUtils;
import item.Item;
import item.KitchenOrderException;
import model.Cashier;
import model.VatRate;

class FiscalPrinter3 extends AbstractFiscalPrinter {

    protected Decimal[] vatRates = new Decimal[7];

    protected class Param {

        protected final String name;
        protected final String value;

        protected Param(String name, int value) {
            this.name = name;
            this.value = String.valueOf(value);
        }

        protected Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        protected Param(String name, Decimal value, int scale) {
            this.name = name;
            this.value = value.formatWithDigits(scale);
        }

        protected Param(String name, boolean value) {
            this.name = name;
            this.value = value ? "1" : "0";
        }

        protected Param(String name, CalendarDate datetime, boolean date) {
            this.name = name;
            this.value = datetime.format2(date ? "yyyy-MM-dd" : "yyyy-MM-dd,HH:mm:ss");
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }


    protected class Frame {

        protected final String name;
        protected final Param[] params;

        protected Frame(String name, Param... params) {
            this.name = name;
            this.params = params;
        }

        // STX name TAB (param TAB)... #checksum ETX, the checksum taken over everything after STX
        protected byte[] encode() {
            StringBuilder sb = new StringBuilder();
            sb.append('\u0002');
            sb.append(name);
            sb.append('\t');
            for (Param param : params) {
                sb.append(param.name).append(param.value);
                sb.append('\t');
            }
            sb.append(String.format("#%04X", Crc16.compute(sb.substring(1))));
            sb.append('\u0003');
            return StringUtils.toBytes(sb.toString());
        }

        @Override
        public String toString() {
            return new String(encode(), 0).replaceAll("\u0002", "[STX]")
                    .replaceAll("\u0003", "[ETX]").replaceAll("\t", "[TAB]").replaceAll("\n", "[LF]");
        }
    }

    @Override
    public void printKitchenOrder(Item item) throws KitchenOrderException {
        try {
            beginForm(3, 0);
            try {
                printFormText1(3, 0, "", "");
                printFormText1(3, 0, "", toPrinterCharset("   ZAMÓWIENIE KUCHENNE    "));
                printFormText1(3, 0, "", "");
                boolean orderAllSeats = true;
                if (item.getPrinterNumber() != -1) {
                    orderAllSeats = false;
                }
                printFormText1(3, 0, "", "Kasa: " + (!orderAllSeats ? "" + item.getSeatNumber() : "Kuchnia"));
                printFormText1(3, 0, "", "Dok.: " + item.getDescriptionText());
                printFormText1(3, 0, "", "Czas: " + item.getKitchenTime().format2("HH:mm:ss"));
                if (item.getProductInfo() == OrderType.EAT_IN) {
                    printFormText1(3, 0, "", toPrinterCharset("Na miejscu"));
                } else if (item.getProductInfo() == OrderType.TAKEAWAY) {
                    printFormText1(3, 0, "", toPrinterCharset("Na wynos"));
                } else if ((item.getParentUuid() != null) && (item.getParentUuid().length() > 0)) {
                    if (item.getParentUuid().toLowerCase().equals("customerpickup")) {
                        printFormText1(3, 0, "", toPrinterCharset("Odbiór własny"));
                    } else {
                        printFormText1(3, 0, "", toPrinterCharset("Kierowca: " + item.getParentUuid()));
                    }
                }
                if ((item.getDescription2() != null) && item.getDescription2().length() > 0) {
                    printFormText1(3, 0, "", toPrinterCharset("Numer pagera: " + item.getDescription2()));
                }
                printFormText1(3, 0, "", "");
                printFormText1(3, 0, "", !orderAllSeats
                        ? (toPrinterCharset("Zlecenie nr ") + item.getDescription1())
                        : toPrinterCharset("Wszystkie zamówienia"));
                if ((item.getComments() != null) && (item.getComments().length() > 0) && !item.getComments().equals(
                        "-1")) {
                    printFormText1(3, 0, "", "Stolik nr " + item.getComments());
                }
                printFormText1(3, 0, "", ((item.getDescription5() != null) && (item.getDescription5()
                        .length() > 0))
                        ? toPrinterCharset(item.getDescription5()) : "");
                boolean isRemove = false;
                if (item.isDeleted()) {
                    isRemove = true;
                    printFormText1(3, 0, "", "Anulowano");
                }
                if (!item.isDeleted() && item.isFinalized()) {
                    printFormText1(3, 0, "",
                            toPrinterCharset("Zaktualizowano nr stolika"));
                }
                if (item.isChanged() && !item.isDeleted()) {
                    printFormText1(3, 0, "", toPrinterCharset("Nastąpiły zmiany"));
                }
                if (item.isFormulaItem()) {
                    printFormText1(3, 0, "", toPrinterCharset("Przerwa w łączności"));
                }

                printFormText1(3, 0, "", "");
                printFormText1(3, 0, "---", StringUtils.padTo("", 26, 26, '-'));
                printFormText1(3, 0, "---",
                        toPrinterCharset(" PRODUKT          | ILOŚĆ "));
                printFormText1(3, 0, "---", StringUtils.padTo("", 26, 26, '-'));
                item.clearChanges();
                int lastGroup = 0;
                for (int i = 0; i < item.getPriority(); i++) {
                    boolean isInItem = false;
                    for (int j = 0; j < item.getItems().length; j++) {
                        if (item.getItem(i).getGroupKey() != null) {
                            if (item.getItem(i).getGroupKey().equals(item.getItems()[j].getGroupKey())) {
                                isInItem = true;
                            }
                        }
                    }
                    String[] modifiers = item.getItem(i).getModifiers();
                    final int group = item.getItem(i).getSortOrder();
                    String itemName = toPrinterCharset(item.getItem(i).getName());
                    if (item.getItem(i).isSubItem()) {
                        if (!isInItem) {
                            itemName = "# " + itemName;
                        }
                    }
                    if (item.getItem(i).isCancelled()) {
                        itemName = "-" + itemName;
                    } else if (item.getItem(i).isStorno()) {
                        itemName = "-" + itemName;
                    }
                    String itemPriceS = "";
                    String itemPriceStatus = "";
                    if (item.getItem(i).getPrice() != null) {
                        if ((item.getItem(i).isPromotional() && "Normal".equals(item.getItem(i).getPriceType())) || isRemove) {
                            itemPriceS = "anu.";
                        } else {
                            if (!isInItem) {
                                if (item.getItem(i).getItemId() != -6) {
                                    Decimal itemPrice = item.getItem(i).getPrice();
                                    if (item.isChanged()) {
                                        itemPriceStatus = itemPrice.isPositive() ? "+" : "-";
                                        if (itemPrice.isNegative()) {
                                            itemPrice = itemPrice.negate();
                                        }
                                    }
                                    itemPriceS = itemPrice.format("0.00");
                                }
                            } else {
                                itemPriceS = "wyk.";
                            }
                        }
                    }
                    if (group != lastGroup) {
                        if (group != 0) {
                            if (group == 999) {
                                if (lastGroup != 0) {
                                    String header = StringUtils.center("-", 26, ' ');
                                    printFormText1(3, 0, "", header);
                                }
                            } else {
                                String header = StringUtils.center("- " + group + " -", 26, ' ');
                                printFormText1(3, 0, "", header);
                            }
                        }
                    }
                    String itemNameS = StringUtils.padTo(itemName.trim(), 18, 18, ' ');
                    itemPriceStatus = " " + itemPriceStatus;
                    itemNameS += itemPriceStatus + StringUtils.padLeft(itemPriceS, 8 - itemPriceStatus.length(), ' ');
                    printFormText1(3, 0, "", toPrinterCharset(itemNameS));
                    String note = item.getItem(i).getNote();
                    if (note != null) {
                        if (note.length() > 0) {
                            String[] rawNote = StringUtils.wrapLines(note, 22);
                            String spacer = "  - ";
                            for (int j = 0; j < rawNote.length; j++) {
                                rawNote[j] = rawNote[j].replaceAll("(\\r|\\n)", "");
                                rawNote[j] = spacer + toPrinterCharset(rawNote[j]);
                                rawNote[j] = StringUtils.padTo(rawNote[j], 26, 26, ' ');
                                printFormText1(3, 0, "", rawNote[j]);
                                spacer = "    ";
                            }
                        }
                    }
                    if (!item.getItem(i).isStorno()) {
                        if (modifiers != null) {
                            for (int j = 0; j < modifiers.length; j++) {
                                itemName = "  * " + toPrinterCharset(modifiers[j].replaceAll("(\\r|\\n)", ""));
                                itemName = StringUtils.padTo(itemName, 26, 26, ' ');
                                printFormText1(3, 0, "", itemName);
                            }
                        }
                    }
                    lastGroup = group;
                }
                printFormText1(3, 0, "---", StringUtils.padTo("", 26, 26, '-'));
                if ((item.getDescription4() != null) && (item.getDescription4().length() > 0)) {
                    if (item.isMelviLixItem()) {
                        printFormText1(3, 0, "", "# Komentarz");
                    } else {
                        printFormText1(3, 0, "", "Komentarz");
                    }
                    String[] lines = StringUtils.wrapLines(toPrinterCharset(item.getDescription4()), 26);
                    for (String s : lines) {
                        printFormText1(3, 0, "", s);
                    }
                }
                printFormText1(3, 0, "", "");
            } finally {
                endForm(3);
            }
        } catch (PrinterException e) { throw new KitchenOrderException("Błąd podczas wydruku zamówienia kuchennego", e); }
    }

    protected Response readReply(Frame request, int timeout) throws PrinterException {
        Response response;
        ensureConnected();
        int oldTimeout = context.getState();
        context.setTimeout(timeout);
        try {
            int cnt = 0;
            while (true) {
                try {
                    log("PC:", request.toString(), 0);
                    context.sendBytes(request.encode(), true);
                    byte ch = 0;
                    StringBuilder line = new StringBuilder();
                    while (true) {
                        try {
                            ch = context.get();
                        } catch (Exception ignored) {
                        }
                        if (context.getLastResult() == 0) {
                            break;
                        }
                        if (ch == 2) {
                            line.setLength(0);
                        }
                        line.append((char) ch);
                        if (ch == 0x03) {
                            return new Response(StringUtils.toBytes(line.toString()));
                        }
                    }
                    log("DF:", line.toString(), 0);
                    log("DF:", Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
                    if (!recoverConnection()) {
                        throw new ProtocolException2(ProtocolError.PROTO_99_UNKNOWN);
                    }
                    response = new Response();
                    break;
                } catch (ProtocolException2 e) {
                    if (++cnt >= 3) {
                        throw new PrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e.getDetail(), e);
                    }
                }
            }
            return response;
        } catch (CommException e) {
            throw new PrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
        } catch (ErrorReplyException e) {
            if (e.getCode() == 0x9CA || e.getCode() == 0x80E) {
                sendCommand(new Frame("prncancel"));
            }
            throw new PrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), e.getError(), e);
        } finally {
            context.setTimeout(oldTimeout);
        }
    }

    @Override
    public void login(Cashier user, String password) throws PrinterException {
        String name = StringUtils.truncate(toPrinterCharset(getCashierName(user)), 32);
        Param na = new Param("na", name);
        Param nk = new Param("nk", StringUtils.truncate(password, 8));
        Param dr = new Param("dr", printCashierLogins);
        Frame frame = new Frame("login", na, nk, dr);
        sendCommand(frame);
    }

    protected Response readReplyWaiting(Frame request, int timeout) throws PrinterException {
        ensureConnected();
        int oldTimeout = context.getState();
        context.setTimeout(timeout);
        try {
            try {
                log("PC:", request.toString(), 0);
                context.sendBytes(request.encode(), true);
                byte ch;
                StringBuilder line = new StringBuilder();
                while (true) {
                    ch = context.get();
                    if (context.getLastResult() == 0) {
                        // no reply: fail unless the printer reports itself busy, then wait until it is free
                        Response r = sendQuery("sdev");
                        if ((r.findField("ds").asDecimal("ds").intValue() != 0) || r.findField("qe").isTrue("qe")) {
                            recoverConnection();
                            log("DF:", line.toString(), 0);
                            log("DF:", Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
                            throw new ProtocolException2(ProtocolError.PROTO_99_UNKNOWN);
                        }
                        while (r.findField("ds").asDecimal("ds").intValue() == 0 && !r.findField("qe").isTrue("qe")) {
                            log("DF:", Messages.getInstance().getString("TFiscalPrinterCombo101.Drukarka_zajeta,_wydluzono_czas_oczekiwania_o_5_sekund"), 0);
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            r = sendQuery("sdev");
                        }
                        try {
                            context.setTimeout(500);
                            ch = context.get();
                            if ((context.getLastResult() == 0) || (ch != 2)) {
                                return null;
                            }
                        } catch (Exception ignored) {
                            return null;
                        }
                    }
                    if (ch == 2) {
                        line.setLength(0);
                    }
                    line.append((char) ch);
                    if (ch == 0x03) {
                        return new Response(StringUtils.toBytes(line.toString()));
                    }
                }
            } catch (ProtocolException2 e) {
                throw new PrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"),
                        e.getDetail(), e);
            }
        } catch (CommException e) {
            throw new PrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"),
                    e);
        } catch (ErrorReplyException e) {
            throw new PrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"),
                    e.getError(), e);
        } finally {
            context.setTimeout(oldTimeout);
        }
    }

    protected int findVatRateIndex(VatRate vat) throws PrinterException {
        if (vatRates[0] == null) {
            throw new PrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Lista_stawek_VAT_nie_zostala_sciagnieta_z_drukarki"));
        }
        for (int i = 0; i < vatRates.length; i++) {
            if (vat.isAny() && vatRates[i].equals(Amounts.fromInt(100))) {
                return i;
            }
            if (!vat.isAny() && vat.getValue().equals(vatRates[i])) {
                return i;
            }
        }
        throw new PrinterException(Messages.getInstance().getString("TFiscalPrinterCombo101.Niezdefiniowana_stawka_VAT"));
    }
}
