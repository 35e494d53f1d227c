/*
 * Plain JUnit checks of the JSON the Utils helpers write and read, with Gson parsing the output.
 * convertObjectToJsonString writes the invoice request under the schema's element names.
 * convertJsonStringToObjectForPos turns a reply into a ResponseMessage whose ksefContent takes the
 * subclass matching the key inside it: invoiceStatus gives KsefContentInvoiceStatus, exception
 * gives KsefContentException and upoXML gives KsefContentGetUPO. A reply with no ksefContent
 * leaves it null.
 */
package pl.com.galnolix.pcksef.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.Test;

import pl.com.galnolix.pcksef.shared.client.fa.schema.Faktura;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TFa;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TKodWaluty;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageValidateInvoice;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentException;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentGetUPO;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentInvoiceStatus;
import pl.com.galnolix.pcksef.shared.server.model.response.ResponseMassageException;
import pl.com.galnolix.pcksef.shared.server.model.response.ResponseMessage;

/**
 * The JSON the app exchanges with the PC-KSeF proxy: the invoice request goes out under the FA
 * schema's element names, and the proxy's replies come back as typed KSeF content.
 */
public class UtilsTest {

    @Test
    public void validateRequestCarriesTheInvoiceUnderTheSchemaNames() {
        TFa fa = new TFa();
        // valueOf takes the enum constant's name, here PLN.
        fa.setKodWaluty(TKodWaluty.valueOf("PLN"));
        // The scale matters: BigDecimal.equals compares scale as well as value, so the assert
        // below passes only if the JSON keeps 100.00 and not 100 or 100.0.
        fa.setP_13_1(new BigDecimal("100.00"));
        Faktura faktura = new Faktura();
        faktura.setFa(fa);
        RequestMessageValidateInvoice request = new RequestMessageValidateInvoice();
        request.setFaktura(faktura);

        // The output is parsed back with Gson, so the test checks names and values, not exact text
        // or key order.
        JsonObject json = JsonParser.parseString(Utils.convertObjectToJsonString(request)).getAsJsonObject();

        // The keys are the schema's element names, Faktura, Fa, KodWaluty and P_13_1, not Java's
        // camel-case property names.
        JsonObject faJson = json.getAsJsonObject("Faktura").getAsJsonObject("Fa");
        assertEquals("PLN", faJson.get("KodWaluty").getAsString());
        assertEquals(new BigDecimal("100.00"), faJson.get("P_13_1").getAsBigDecimal());
    }

    @Test
    public void invoiceStatusReplyGivesTheStatusCodeTheSendTaskPollsOn() {
        String reply = "{\"code\":200,\"timestamp\":\"2026-01-02T10:15:00\",\"content\":{\"message\":\"OK\","
                + "\"ksefContent\":{\"invoiceStatus\":{\"ksefNumber\":\"5260250274-20260102-ABC\","
                + "\"status\":{\"code\":\"200\",\"description\":\"Przyjęta\"}}}}}";

        // The result comes back untyped and is cast; the class argument names the type to build.
        ResponseMessage response = (ResponseMessage) Utils.convertJsonStringToObjectForPos(ResponseMessage.class, reply, false);

        // The invoiceStatus key inside ksefContent selects KsefContentInvoiceStatus.
        assertTrue(response.getContent().getKsefContent() instanceof KsefContentInvoiceStatus);
        KsefContentInvoiceStatus status = (KsefContentInvoiceStatus) response.getContent().getKsefContent();
        // The status code is the string "200", separate from the numeric top-level code.
        assertEquals("200", status.getInvoiceStatus().getStatus().getCode());
        assertEquals("5260250274-20260102-ABC", status.getInvoiceStatus().getKsefNumber());
        // The timestamp string becomes a date-time value, and its 10:15 gives hour 10.
        assertEquals(10, response.getTimestamp().getHour());
    }

    @Test
    public void rejectedValidationListsTheProxysErrors() {
        // Code 410, one entry in exceptions, and an empty exception object under ksefContent.
        String reply = "{\"code\":410,\"content\":{\"message\":\"Błąd walidacji\",\"details\":\"\","
                + "\"exceptions\":[{\"code\":\"21405\",\"description\":\"Brak NIP nabywcy\"}],"
                + "\"ksefContent\":{\"exception\":{}}}}";

        ResponseMessage response = (ResponseMessage) Utils.convertJsonStringToObjectForPos(ResponseMessage.class, reply, false);

        // getExceptions returns a raw ArrayList, so its entry is cast to ResponseMassageException.
        ArrayList exceptions = response.getContent().getExceptions();
        assertEquals(1, exceptions.size());
        ResponseMassageException ex = (ResponseMassageException) exceptions.get(0);
        assertEquals("21405", ex.getCode());
        assertEquals("Brak NIP nabywcy", ex.getDescription());
        // Even an empty exception object is enough to select KsefContentException.
        assertTrue(response.getContent().getKsefContent() instanceof KsefContentException);
    }

    @Test
    public void replyWithoutKsefContentLeavesItEmpty() {
        ResponseMessage response = (ResponseMessage) Utils.convertJsonStringToObjectForPos(ResponseMessage.class,
                "{\"code\":100,\"content\":{\"message\":\"test\"}}", false);

        // Without ksefContent in the JSON the field stays null, not an empty object, while message
        // is still read.
        assertNull(response.getContent().getKsefContent());
        assertEquals("test", response.getContent().getMessage());
    }

    @Test
    public void upoReplyKeepsTheRawXml() {
        // The JSON string holds escaped quotes inside the XML, so the Java literal escapes both
        // the backslash and the quote.
        ResponseMessage response = (ResponseMessage) Utils.convertJsonStringToObjectForPos(ResponseMessage.class,
                "{\"code\":200,\"content\":{\"ksefContent\":{\"upoXML\":\"<Potwierdzenie a=\\\"1\\\"/>\"}}}", false);

        // The XML comes back as a plain string with its quotes unescaped; it is not parsed.
        assertEquals("<Potwierdzenie a=\"1\"/>", ((KsefContentGetUPO) response.getContent().getKsefContent()).getUpoXML());
    }
}
