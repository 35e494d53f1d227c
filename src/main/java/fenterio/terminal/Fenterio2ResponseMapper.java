/*
 * Builds a card-payment record from a transaction context and then overwrites its fields from a
 * terminal response. The constructor seeds values from the context; setAmountDue must be called
 * before applyPacket for the final cashback scaling to take place. applyPacket maps tags in a
 * first pass, applies the contactless label in a second pass, then sets a fixed timestamp, the
 * scaled cashback, the issuer text and the acquirer name.
 */
package fenterio.terminal;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.tlv.CardPaymentData;
import app.tlv.PaymentTerminal;
import app.tlv.TransactionContext;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

public class Fenterio2ResponseMapper {
    CardPaymentData receipt;

    Fenterio2ResponseMapper(TransactionContext context) {
        this.receipt = new CardPaymentData();
        // Example: a context amount of 12.34 times 100, formatted with no digits, gives 1234.
        this.receipt.setAttempts(Integer.parseInt(context.getDccAmount().multiply(Amounts.HUNDRED).formatWithDigits(0)));
        this.receipt.setStan(Integer.toString(context.getBatchNumber()));
        this.receipt.setStatusCode(context.getPinTries());
        this.receipt.setDevice(context.getCard());
        this.receipt.setSequenceNumber(context.getAttempts());
        // Sale gives "S"; every other operation type gives "R". Tag 0x20009 can later override
        // this.
        this.receipt.setTransactionKind(context.getOperationType() == TransactionContext.OperationType.CPD_Sale ? "S" : "R");
    }

    PaymentTerminal.TransactionData getReceipt() {
        return receipt;
    }

    public void setAmountDue(Decimal amount) {
        receipt.setAmount(amount);
    }

    public void applyPacket(Fenterio2Packet response) {
        // Power of ten used for the final cashback division; tags 0x2002D or 0x3000B replace it,
        // and the last one in the packet wins.
        int digits = 6;
        for (TlvBlock tlv : response.getItems()) {
            // This tag is applied without the error suppression used for the other tags
            if (tlv.getTagValue() == 0x20023) {
                receipt.setPrintLine(tlv.asString());
                continue;
            }
            // A tag that fails to convert is skipped silently, leaving its field as it was, and
            // the loop moves on.
            try {
                switch (tlv.getTagValue()) {
                    case 0x10002:
                        receipt.setMerchantId(Integer.toString(tlv.asParsedInt()));
                        break;
                    case 0x10008:
                        receipt.setTerminalId(Integer.toString(tlv.asParsedInt()));
                        break;
                    case 0x1000A:
                        // Example: "1250" becomes 12.50.
                        receipt.setBalance(Amounts.parse(tlv.asLatin2String()).divideHalfUp(Amounts.HUNDRED, 2));
                        break;
                    case 0x20001:
                        receipt.setAttempts(Amounts.parse(tlv.asLatin2String()).toInteger());
                        break;
                    case 0x20009:
                        if (tlv.asBigIntegerValue() == 1) {
                            receipt.setTransactionKind("R");
                        } else {
                            receipt.setTransactionKind("S");
                        }
                        break;
                    case 0x20011:
                        receipt.setBatchNumber(tlv.asWindowsString());
                        break;
                    case 0x20012:
                        String pan = tlv.asWindowsString();
                        // Keeps the last four characters and pads left with '*' to the original
                        // length: "1234567890123456" becomes "************3456"; four characters
                        // or fewer stay as they are.
                        if (pan.length() > 4)
                            pan = StringUtils.padLeft(pan.substring(pan.length() - 4, pan.length()), pan.length(), '*');
                        receipt.setMaskedPan(pan);
                        break;
                    case 0x20015:
                        receipt.setCardScheme(tlv.asWindowsString());
                        break;
                    case 0x20016:
                        receipt.setCardholderName(tlv.asLatin2String());
                        break;
                    case 0x20017:
                        receipt.setCurrency(StringUtils.currencyName(tlv.asParsedInt()));
                        break;
                    case 0x2001F:
                        receipt.setAid(tlv.asString());
                        break;
                    case 0x20025:
                        receipt.setStatusCode(tlv.asParsedInt());
                        break;
                    case 0x2002B:
                        // Example: 2599 becomes 25.99. Tag 0x3000D writes the same field, so the
                        // later tag in the packet wins.
                        receipt.setTotalAmount(Amounts.fromInt(tlv.asParsedInt()).divideHalfUp(Amounts.HUNDRED, 2));
                        break;
                    case 0x2002C:
                        // Stored without scaling; the step after both passes replaces it whenever
                        // a non-zero amount was set.
                        receipt.setCashback(Amounts.fromInt(tlv.asParsedInt()));
                        break;
                    case 0x2002D:
                    case 0x3000B:
                        digits = tlv.asBigIntegerValue();
                        break;
                    case 0x2002E:
                        // Example: 500 becomes "5.00".
                        receipt.setReceiptFooter(Amounts.fromInt(tlv.asParsedInt()).divideHalfUp(Amounts.HUNDRED, 2).format("0.00"));
                        break;
                    case 0x2008A:
                        receipt.setCardholderVerification(PaymentTerminal.TransactionData.CardholderVerification.BLIK);
                        // The masked PAN field receives the tag's number as plain digits.
                        receipt.setMaskedPan(Integer.toString(tlv.asParsedInt()));
                        break;
                    case 0x2008B:
                        receipt.setTerminalSerial(tlv.asWindowsString());
                        break;
                    case 0x2009C:
                        if (tlv.asParsedInt() == 1) {
                            receipt.setCardType("Mark-Up:");
                        } else {
                            receipt.setCardType("Mark-Up above ECB Rate:");
                        }
                        break;
                    case 0x30002:
                        receipt.setCashback(Amounts.fromInt(tlv.asParsedInt()));
                        break;
                    case 0x30008:
                        receipt.setReceiptFooter(Amounts.fromInt(tlv.asParsedInt()).divideHalfUp(Amounts.HUNDRED, 2).format("0.00"));
                        break;
                    case 0x3000D:
                        receipt.setTotalAmount(Amounts.fromInt(tlv.asParsedInt()).divideHalfUp(Amounts.HUNDRED, 2));
                        break;
                }
            } catch (Exception e) {
            }
        }

        // Runs after every other tag has been applied, so this batch-number write wins over tag
        // 0x20011 whatever their order in the packet.
        for (TlvBlock tlv : response.getItems()) {
            switch (tlv.getTagValue()) {
                case 0x2000F:
                    try {
                        if (tlv.asParsedInt() == 4) {
                            String name = receipt.getPaymentScheme();
                            // String concatenation turns a null scheme into the text "null".
                            receipt.setBatchNumber(name + " Contactless");
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }

        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // Every record gets the same timestamp parsed from a constant, not one taken from the
            // packet.
            this.receipt.setDateTime(f.parse("20000101120000"));
        } catch (ParseException e) {
        }

        try {
            // Example: amount 150 with digits 2 gives 1.5, kept to 10 decimals; a null or zero
            // amount leaves the tag-derived cashback.
            if (receipt.getAmount() != null && !receipt.getAmount().isZero())
                receipt.setCashback(receipt.getAmount().divideHalfUp(Amounts.fromDouble(Math.pow(10.0, digits)), 10));
        } catch (Exception ex) {
        }

        // The issuer text is added only for a non-empty AID, which fills the currency slot of the
        // template.
        if (receipt.getAid() != null && receipt.getAid().length() > 0) {
            String issuer = String.format("I have been offered a choice of currencies and have chosen to accept DCC and pay in %s at today's exchange rate.\nDCC presented by Fenterio Merchant Services\nFenterio Merchant Services receive Foreign Exchange Transaction Services from US Bank.", receipt.getAid());
            receipt.setIssuerName(issuer);
        }


        receipt.setAcquirerName("Fenterio");
    }
}
