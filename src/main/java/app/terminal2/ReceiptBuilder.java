/*
 * Turns a terminal response into card payment receipt data. The constructor seeds the receipt from
 * the transaction context. fillReceipt then walks the response's TLV fields, storing some values
 * directly and collecting others in locals that are combined after the loop. The fullData flag
 * decides which tags are applied, so the same response can be read in a partial pass or a full
 * pass. setFooter writes the RRN and must run after fillReceipt, which clears it.
 */
package app.terminal2;

import app.tlv.CardPaymentData;
import app.tlv.PaymentTerminal;
import tlv.Tlv;
import app.tlv.TransactionContext;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/** Buduje dane paragonu z odpowiedzi terminala. */
public class ReceiptBuilder {
    /**
     * Amount passed to the latest fillReceipt call; when it is null, tag 57100 is ignored.
     */
    Decimal amount;

    CardPaymentData receipt;

    ReceiptBuilder(TransactionContext tx)
    {
        receipt = new CardPaymentData();

        // Scales the DCC amount to whole minor units, so 12.34 becomes 1234; fillReceipt may
        // replace this value later.
        receipt.setAttempts(Integer.parseInt(tx.getDccAmount().multiply(Amounts.HUNDRED).formatWithDigits(0)));
        receipt.setStan(Integer.toString(tx.getBatchNumber()));
        receipt.setStatusCode(tx.getPinTries());
        receipt.setDevice(tx.getCard());
        receipt.setSequenceNumber(tx.getAttempts());
        // Sale and last-transaction operations are marked S, and every other operation R.
        receipt.setTransactionKind(tx.getOperationType() == TransactionContext.OperationType.CPD_Sale || tx.getOperationType() == TransactionContext.OperationType.CPD_LastTransaction ? "S" : "R");
    }

    PaymentTerminal.TransactionData getReceipt()
    {
        return receipt;
    }

    public void fillReceipt(TerminalLink.TerminalMessage answer, boolean fullData, Decimal amount)
    {
        this.amount = amount;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Decimal purchase = Amounts.ZERO;
        Decimal amountRest = Amounts.ZERO;
        Decimal amountBalance = Amounts.ZERO;
        String printText = "";
        String termNoFirst = "";
        String termNoSecond = "";
        String rateText = "";
        String currencyText = "";
        String firstCopyText = "";
        String secondCopyText = "";
        int decimals = 0;
        int type = 0;

        // Tags not listed in the switch are ignored, and a repeated tag overwrites the earlier
        // value because each case simply assigns.
        for(Tlv f : answer.fields)
        {
            switch (f.getTag()) {
                // These four tags are applied only when fullData is false. A read failure is
                // swallowed and leaves the receipt field or local unchanged.
                case 79:
                    if (!fullData)
                        try {
                            receipt.setCardScheme(f.getHex());
                        } catch (Exception e) {
                        }
                    break;
                case 80:
                    if (!fullData)
                        try {
                            receipt.setBatchNumber(f.getString());
                        } catch (Exception e) {
                        }
                    break;
                case 40742:
                    if (!fullData)
                        try {
                            printText = f.getHex();
                        } catch (Exception e) {
                        }
                    break;
                case 40743:
                    if (!fullData)
                        try {
                            type = f.getNumber();
                        } catch (Exception e) {
                        }
                    break;
                case 57090:
                    // Read in both passes; used after the loop to recompute the attempts value.
                    purchase = f.getAmount();
                    break;
                case 57091:
                    if (fullData) {
                        receipt.setResponseCode(f.getNumber());
                        receipt.setServiceFee(f.getNumber());
                    }
                    break;
                case 57092:
                    if (fullData) {
                        firstCopyText = f.getString();
                        // The combined format at the end of the method replaces this first line,
                        // so only firstCopyText survives from this tag.
                        receipt.setFirstLine(f.getString());
                    }
                    break;
                case 57095:
                    sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    if (fullData)
                        try {
                            receipt.setTransactionDate(sdf.parse(f.getHex()));
                        } catch (ParseException e) {
                        }
                    break;
                case 57096:
                    if (fullData)
                        receipt.setExpiryDate(Integer.toString(f.getNumber()));
                    break;
                case 57097:
                    if (fullData)
                        receipt.setAid(f.getString());
                    break;
                case 57100:
                    // The balance is taken only when an amount was passed in; otherwise
                    // amountBalance stays zero and the full purchase counts below.
                    if (amount != null) {
                        amountBalance = f.getAmount();
                        receipt.setAmount(f.getAmount());
                    }
                    break;
                case 57168:
                    if (fullData)
                        termNoFirst = f.getString();
                    break;
                case 57169:
                    if (fullData)
                        receipt.setTerminalId(f.getString());
                    break;
                case 57170:
                    if (fullData)
                        termNoSecond = f.getString();
                    break;
                case 57171:
                    // Captured in both passes for the combined first line, although the receipt's
                    // second line is set only in the full pass.
                    secondCopyText = f.getString();
                    if (fullData)
                        receipt.setSecondLine(f.getString());
                    break;
                case 57173:
                    if (fullData && receipt.getPaymentScheme().isEmpty())
                        receipt.setBatchNumber(f.getString());
                    break;
                case 57174:
                    if (fullData)
                        receipt.setMaskedPan(f.getString());
                    break;
                case 57176:
                    if (fullData)
                        receipt.setTerminalSerial(f.getString());
                    break;
                case 57232:
                    // Raw amount without a decimal point. It is scaled by the tag 57233 digit
                    // count after the loop, so the order of these two tags does not matter.
                    amountRest = Amounts.parse(f.getHex());
                    break;
                case 57233:
                    decimals = f.getNumber();
                    break;
                case 57234:
                    currencyText = f.getString();
                    receipt.setOperatorId(f.getString());
                    break;
                case 57235:
                    // Pierwsza cyfra to liczba miejsc dziesiętnych, reszta to wartość.
                    String cashbackStr = Integer.toString(f.getNumber());
                    // Example: the number 2150 gives the text 2150, 2 decimals and the digits 150,
                    // so cashback is 150 / 100 = 1.50 at scale 2.
                    int dec = Integer.parseInt(cashbackStr.substring(0, 1));
                    Decimal cashback = Amounts.parse(cashbackStr.substring(1,cashbackStr.length())).divideHalfUp(Amounts.fromDouble(Math.pow(10, dec)), dec);
                    receipt.setCashback(cashback);
                    break;
                case 57236:
                    receipt.setCardType("MARK-UP OVER THE ECB RATE**:");

                    // A trailing percent sign is dropped, so 3.5% is stored as 3.5.
                    if(f.getString().endsWith("%"))
                        receipt.setReceiptFooter(f.getString().substring(0, f.getString().length() - 1));
                    else
                        receipt.setReceiptFooter(f.getString());
                    break;
                case 57237:
                    try {
                        // Converts the date to dd.MM.yyyy for the conversion notices; if parsing
                        // fails, rateText stays empty.
                        rateText = DateUtils.parse("yyyyMMdd", f.getHex()).format2("dd.MM.yyyy");
                    } catch (Exception e) {
                    }
                    break;
            }
        }

        sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // Date and time are always set to the same fixed timestamp, whatever the response
            // contains.
            receipt.setDateTime(sdf.parse("20000101120000"));
        } catch (ParseException e) {
        }

        if (fullData) {
            // The merchant id joins the two terminal number parts; for example, 1234 and 5678 give
            // 12345678.
            receipt.setMerchantId(termNoFirst + termNoSecond);
        }

        if (!purchase.isZero())
            receipt.setAttempts(Integer.parseInt(purchase.subtract(amountBalance).multiply(Amounts.HUNDRED).formatWithDigits(0)));
        if (!amountRest.isZero()) {
            // Example: a raw value of 12345 with 2 decimals gives a balance of 123.45. The two
            // notices embed the formatted rate date and the currency text, and the total amount is
            // reset to zero.
            receipt.setBalance(amountRest.divideHalfUp(Amounts.fromDouble(Math.pow(10, decimals)), decimals));
            receipt.setIssuerName(String.format("* THIS CURRENCY CONVERSION SERVICE IS PROVIDED BY Polskie eP\u0142atno\u015bci Sp. z o.o. AT %s.\n\n" +
                            "** MARK-UP IS SHOWN AS A %% AGAINST THE EXCHANGE RATE PUBLISHED BY THE EUROPEAN CENTRAL BANK FOR REFERENCE ONLY.\n\n" +
                            "I ACCEPT THAT I HAVE BEEN GIVEN A CHOICE OF CURRENCIES FOR PAYMENT. I ACCEPT THE CONVERSION RATE. THE FINAL AMOUNT CURRENCY IS \"%s\".",
                    rateText, currencyText));
            receipt.setAcquirerName(String.format("Polskie eP\u0142atno\u015bci SA at %s", rateText));
            receipt.setTotalAmount(Amounts.ZERO);
        }


        // Always overwrites the first line with first(second)(terminal parts). In a partial pass,
        // firstCopyText and the terminal parts stay empty, so the result is (second)().
        receipt.setFirstLine(String.format("%s(%s)(%s%s)", firstCopyText, secondCopyText, termNoFirst, termNoSecond));

        if (printText.length() > 0) {
            // The print text goes to one of three receipt fields, chosen by the tag 40743 value:
            // 40, 80 or anything else.
            if(type == 40)
                receipt.setPrintLine(printText);
            else if(type == 80)
                receipt.setCurrency(printText);
            else
                receipt.setErrorText(printText);
        }

        // These fields are cleared on every call, which is why setFooter must follow fillReceipt.
        receipt.setTransactionType(0);
        receipt.setAuthCode("");
        receipt.setRrn("");
        receipt.setCardholderName("");
    }

    public void setFooter(String footer) {
        receipt.setRrn(footer);
    }
}
