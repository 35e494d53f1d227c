/*
 * Feeds hand-written server XML through the same SAX handler the client uses and checks how each
 * answer type maps the resulting tree. The result block becomes an error code and a message. The
 * body gives a voucher, a coupon or points info only when the matching element is present.
 */
package app.loyalty.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import app.xml.XmlHandlerFactory;
import decimal.Amounts;
import json.JsonNode;
import xml.LicenseXmlHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A PC-Loyalty server answer to a voucher request, read the way OnlineTransactionClient reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VoucherResponseTest {

    /**
     * Parses the string as UTF-8 bytes with a namespace-aware SAX parser. The handler collects the
     * elements into a JsonNode tree whose root, the whole packet, is what fromResponse and parse
     * take.
     */
    private static JsonNode parse(String xml) throws Exception {
        LicenseXmlHandler handler = new XmlHandlerFactory().createHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        return handler.getRoot();
    }

    @Test
    public void issuedVoucherIsReadFromAnOkAnswer() throws Exception {
        // An OK answer (code 0) with a voucher carrying a nominal value, a validity range and the
        // applied rule as attributes of ruleAppl.
        JsonNode answer = parse("<packet><result><code>0</code><message></message></result><body><voucher>"
                + "<code>BON123</code><nom>25.50</nom>"
                + "<validFrom>2026-12-01 00:00:00.000</validFrom><validTo>2026-12-31 23:59:59.000</validTo>"
                + "<ruleAppl id=\"R7\" name=\"Bon urodzinowy\" type=\"3\" pointsBefore=\"120\" pointsAfter=\"20\"/>"
                + "</voucher></body></packet>");

        VoucherResponse response = VoucherResponse.fromResponse(answer);

        assertEquals(ResultCode.ErrorCode.OK, response.getResult().getErrorCode());
        Voucher voucher = response.getVoucher();
        assertEquals("BON123", voucher.getCode());
        assertEquals(0, voucher.getNominal().compareTo2(Amounts.parse("25.50")));
        assertNotNull(voucher.getValidTo());
        // Rule values come from ruleAppl's attributes, not from child elements; type is read as a
        // number and pointsAfter as an amount.
        assertEquals("R7", voucher.getRule().getId());
        assertEquals(3, voucher.getRule().getType());
        assertEquals(0, voucher.getRule().getPointsAfter().compareTo2(Amounts.parse("20")));
    }

    @Test
    public void refusedRequestCarriesTheServerCodeAndNoVoucher() throws Exception {
        // A refusal has an empty body; the numeric code maps to the card-blocked error and the
        // message text is kept as sent.
        JsonNode answer = parse("<packet><result><code>13</code><message>Karta zablokowana</message></result>"
                + "<body/></packet>");

        VoucherResponse response = VoucherResponse.fromResponse(answer);

        assertEquals(ResultCode.ErrorCode.BLADKARTY_KARTAZABLOKOWANA, response.getResult().getErrorCode());
        assertEquals("Karta zablokowana", response.getResult().getMessage());
        assertNull(response.getVoucher());
    }

    @Test
    public void receiptAnswerWithOnlyACouponHasNoPointsInfo() throws Exception {
        // A receipt answer whose body has a coupon but no points elements, so parse leaves the
        // points info null instead of building zero balances.
        JsonNode answer = parse("<packet><result><code>0</code><message></message></result><body>"
                + "<cardCode>2900000000017</cardCode><cardType>ZLOTA</cardType><accountActive>1</accountActive><coupon>"
                + "<code>KUP1</code><nom>5.00</nom><ruleAppl id=\"9\" name=\"Kupon\"/>"
                + "</coupon></body></packet>");

        ReceiptResult result = ReceiptResult.parse(answer);

        assertEquals(ResultCode.ErrorCode.OK, result.getResult().getErrorCode());
        assertNull(result.getPointsInfo());
        assertNotNull(result.getCoupon());
    }

    @Test
    public void voucherWithoutValidityDatesHasNoDates() throws Exception {
        // A voucher missing validFrom and validTo yields null dates rather than a default value or
        // a parse error.
        JsonNode answer = parse("<packet><result><code>0</code><message></message></result><body><voucher>"
                + "<code>BON124</code><nom>10.00</nom><ruleAppl id=\"R8\" type=\"3\"/>"
                + "</voucher></body></packet>");

        Voucher voucher = VoucherResponse.fromResponse(answer).getVoucher();

        assertEquals("BON124", voucher.getCode());
        assertNull(voucher.getValidFrom());
        assertNull(voucher.getValidTo());
    }
}
