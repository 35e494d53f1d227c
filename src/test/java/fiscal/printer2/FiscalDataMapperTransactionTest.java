package fiscal.printer2;

import static org.junit.Assert.assertEquals;

import app.db.result.MapStruct;
import app.tlv.CardPaymentData;
import app.tlv.PaymentTerminal;
import decimal.Amounts;
import decimal.Decimal;
import java.util.Date;
import org.junit.Test;

/**
 * A card transaction sent to a shared printer (RemoteFiscalPrinter -> FiscalCommandHandler) is
 * packed under the protocol's wire names and read back into CardPaymentData: every field must come
 * back under the getter it was packed from (a setter paired with the wrong wire name would move the
 * value to another line of the card slip).
 */
public class FiscalDataMapperTransactionTest {

    private static Decimal dec(String v) {
        return Amounts.parse(v);
    }

    private static void assertSame(Decimal expected, Decimal actual) {
        assertEquals(expected.format("0.00") + " != " + actual.format("0.00"), 0, expected.compareTo2(actual));
    }

    @Test
    public void transactionComesBackUnderTheSameGetters() {
        CardPaymentData sent = new CardPaymentData();
        sent.setTransactionKind("S");
        sent.setTransactionDate(new Date(1700000000000L));
        sent.setDateTime(new Date(1800000000000L));
        sent.setRrn("TID00001");
        sent.setCardholderName("MID000000000001");
        sent.setSequenceNumber(11);
        sent.setStatusCode(12);
        sent.setResponseCode(13);
        sent.setBatchNumber("VISA");
        sent.setCardScheme("CC");
        sent.setTerminalId("C");
        sent.setExpiryDate("************1234");
        sent.setAttempts(2500);
        sent.setPrintLine("PIN");
        sent.setOperatorId("A12345");
        sent.setMerchantId("S");
        sent.setFirstLine("ZAAKCEPTOWANO");
        sent.setAuthCode("00");
        sent.setTransactionType(3);
        sent.setServiceFee(14);
        sent.setCustomerCopyText("KASJER 1");
        sent.setTotalAmount(dec("1.50"));
        sent.setBalance(dec("6.10"));
        sent.setAmount(dec("4.0981"));
        sent.setAid("EUR");
        sent.setCashback(dec("0.12"));
        sent.setReceiptNumber("3.00");
        sent.setApplicationLabel("marza");
        sent.setCardType("DCC");
        sent.setReceiptFooter("oswiadczenie");
        sent.setStatusText("A0000000031010");
        sent.setTerminalSerial("TC01");
        sent.setErrorText("ATC02");
        sent.setCurrency("AAC03");
        sent.setMaskedPan("ARQC04");
        sent.setIssuerName("REF05");
        sent.setAcquirerName("USLUGA");
        sent.setSecondLine("MARKETING");
        sent.setStan("AUTH06");
        sent.setCardholderVerification(PaymentTerminal.TransactionData.CardholderVerification.values()[1]);
        sent.setDevice(FiscalDataMapper.parseShopSettings(new MapStruct()));

        PaymentTerminal.TransactionData got = FiscalDataMapper.parseTransaction(FiscalDataMapper.packTransaction(sent, false));

        assertEquals(sent.getLanguage(), got.getLanguage());
        assertEquals(sent.getTransactionDate().getTimeInMillis(), got.getTransactionDate().getTimeInMillis());
        assertEquals(sent.getDateTime().getTimeInMillis(), got.getDateTime().getTimeInMillis());
        assertEquals(sent.getReferenceNumber(), got.getReferenceNumber());
        assertEquals(sent.getCardholderName(), got.getCardholderName());
        assertEquals(sent.getSequenceNumber(), got.getSequenceNumber());
        assertEquals(sent.getStatusCode(), got.getStatusCode());
        assertEquals(sent.getOperationCode(), got.getOperationCode());
        assertEquals(sent.getPaymentScheme(), got.getPaymentScheme());
        assertEquals(sent.getCardBrand(), got.getCardBrand());
        assertEquals(sent.getTerminalId(), got.getTerminalId());
        assertEquals(sent.getCardExpiry(), got.getCardExpiry());
        assertEquals(sent.getReceiptCopies(), got.getReceiptCopies());
        assertEquals(sent.getAuthorizationMethod(), got.getAuthorizationMethod());
        assertEquals(sent.getOperator(), got.getOperator());
        assertEquals(sent.getDescription(), got.getDescription());
        assertEquals(sent.getMerchantName(), got.getMerchantName());
        assertEquals(sent.getAuthorizationCode(), got.getAuthorizationCode());
        assertEquals(sent.getTimeoutSeconds(), got.getTimeoutSeconds());
        assertEquals(sent.getRetryCount(), got.getRetryCount());
        assertEquals(sent.getMessage(), got.getMessage());
        assertSame(sent.getDccAmount(), got.getDccAmount());
        assertSame(sent.getTip(), got.getTip());
        assertSame(sent.getAmount(), got.getAmount());
        assertEquals(sent.getAid(), got.getAid());
        assertSame(sent.getCashback(), got.getCashback());
        assertEquals(sent.getReceiptNumber(), got.getReceiptNumber());
        assertEquals(sent.getTvr(), got.getTvr());
        assertEquals(sent.getCardName(), got.getCardName());
        assertEquals(sent.getSignature(), got.getSignature());
        assertEquals(sent.getAtc(), got.getAtc());
        assertEquals(sent.getResponseCode(), got.getResponseCode());
        assertEquals(sent.getErrorMessage(), got.getErrorMessage());
        assertEquals(sent.getCurrencyName(), got.getCurrencyName());
        assertEquals(sent.getCardNumberMasked(), got.getCardNumberMasked());
        assertEquals(sent.getIssuer(), got.getIssuer());
        assertEquals(sent.getProcessorName(), got.getProcessorName());
        assertEquals(sent.getMerchantAddress(), got.getMerchantAddress());
        assertEquals(sent.getInvoiceNumber(), got.getInvoiceNumber());
        assertEquals(sent.getVerificationMethod(), got.getVerificationMethod());
    }
}
