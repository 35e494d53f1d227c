/*
 * Static helpers used across the shared code: random alphanumeric strings, date conversions
 * between java.time, Date and XMLGregorianCalendar, Gson JSON mapping, literal string replacement
 * and stack-trace text. Each JSON method builds a fresh Gson per call with the same
 * XMLGregorianCalendar and LocalDateTime adapters, so dates are read and written the same way.
 * Only the parsing variants add the IKsefContent adapter. The XMLGregorianCalendar converters
 * print the stack trace and return null when no DatatypeFactory can be created.
 */
package pl.com.galnolix.pcksef.shared;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ExclusionStrategy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import pl.com.galnolix.pcksef.shared.adapter.ArrayListOtherTypeAdapter;
import pl.com.galnolix.pcksef.shared.adapter.InterfaceKsefContentAdapter;
import pl.com.galnolix.pcksef.shared.adapter.LocalDateTimeTypeAdapter;
import pl.com.galnolix.pcksef.shared.adapter.XMLGregorianCalendarTypeAdapter;
import pl.com.galnolix.pcksef.shared.server.model.response.IKsefContent;

public class Utils {
    /**
     * Draws each character uniformly from the 62 letters and digits using SecureRandom. A length
     * of 0 or less gives an empty string.
     */
    public static String generateRandomAlphanumericString(int length) {
        String characters = "";
        characters += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        characters += "abcdefghijklmnopqrstuvwxyz";
        characters += "0123456789";

        StringBuilder sb = new StringBuilder();
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            sb.append(characters.charAt(random.nextInt(characters.length())));
        }
        return sb.toString();
    }

    /**
     * Null or empty input maps to the Unix epoch. Any other text must be an ISO-8601 date-time
     * with an offset, otherwise DateTimeParseException is thrown. The offset is honoured, so the
     * resulting instant does not depend on the system zone.
     */
    public static Date DataString2Date(String data) {
        OffsetDateTime inlineData = null;
        if (data == null || data.isEmpty())
            inlineData = OffsetDateTime.parse("1970-01-01T00:00:00.0000000+00:00");
        else
            inlineData = OffsetDateTime.parse(data);

        return Date.from(inlineData.toInstant());
    }

    /**
     * Builds the calendar from LocalDate.toString, the ISO yyyy-MM-dd form, so the result carries
     * date fields only, with no time or zone. A null date throws NullPointerException.
     */
    public static XMLGregorianCalendar LocalDate2XMLGregorianCalendar(LocalDate date) {
        XMLGregorianCalendar xmlResult = null;
        try {
            String str = date.toString();
            DatatypeFactory df = DatatypeFactory.newInstance();
            XMLGregorianCalendar cal = df.newXMLGregorianCalendar(str);
            xmlResult = cal;
        } catch (DatatypeConfigurationException e) {
            e.printStackTrace();
        }
        return xmlResult;
    }

    public static XMLGregorianCalendar LocalDateTime2XMLGregorianCalendar(LocalDateTime date, boolean withZoneUTC) {
        XMLGregorianCalendar xmlResult = null;
        try {
            // Zeroing the nanoseconds keeps any fraction of a second out of both strings below.
            date = date.withNano(0);
            // With UTC requested, the value is read as system-zone local time and shifted to UTC,
            // and Instant.toString adds a Z suffix, so the calendar has zero offset. Example:
            // 10:00 local in a +02:00 zone becomes 08:00Z.
            if (withZoneUTC) {
                String str = date.atZone(ZoneId.systemDefault())
                        .withZoneSameInstant(ZoneOffset.UTC)
                        .toLocalDateTime()
                        .toInstant(ZoneOffset.UTC)
                        .toString();
                DatatypeFactory df = DatatypeFactory.newInstance();
                XMLGregorianCalendar cal = df.newXMLGregorianCalendar(str);
                xmlResult = cal;
            } else {
                // Without UTC, the local value passes through the system zone unchanged and the
                // calendar gets no zone. The one exception is a time inside a daylight-saving gap,
                // which moves forward by the length of the gap.
                String str = date.atZone(ZoneId.systemDefault()).toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                DatatypeFactory df = DatatypeFactory.newInstance();
                XMLGregorianCalendar cal = df.newXMLGregorianCalendar(str);
                xmlResult = cal;
            }
        } catch (DatatypeConfigurationException e) {
            e.printStackTrace();
        }
        return xmlResult;
    }

    /**
     * nullSafe lets a JSON null become a Java null for the two date types without reaching their
     * adapters; the IKsefContent adapter is registered without it. Malformed JSON surfaces as a
     * Gson exception.
     */
    public static Object convertJsonStringToObject(Class modelObject, String jsonString) {
        Gson gs = new GsonBuilder()
                .registerTypeAdapter(XMLGregorianCalendar.class, new XMLGregorianCalendarTypeAdapter(false).nullSafe())
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeTypeAdapter().nullSafe())
                .registerTypeAdapter(IKsefContent.class, new InterfaceKsefContentAdapter())
                .create();

        return gs.fromJson(jsonString, modelObject);
    }

    /**
     * Adds one caller-supplied adapter for classAdapter. Gson accepts it only if it is a
     * serializer, a deserializer, an instance creator or a TypeAdapter; anything else makes
     * registration throw IllegalArgumentException.
     */
    public static Object convertJsonStringToObject(Class modelObject, String jsonString, Class classAdapter, Object typeAdapter) {
        Gson gs = new GsonBuilder()
                .registerTypeAdapter(XMLGregorianCalendar.class, new XMLGregorianCalendarTypeAdapter(false).nullSafe())
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeTypeAdapter().nullSafe())
                .registerTypeAdapter(IKsefContent.class, new InterfaceKsefContentAdapter())
                .registerTypeAdapter(classAdapter, typeAdapter)
                .create();

        return gs.fromJson(jsonString, modelObject);
    }

    /**
     * Same as the two-argument form, except that utcnormalize is passed to the
     * XMLGregorianCalendar adapter in place of false.
     */
    public static Object convertJsonStringToObject(Class modelObject, String jsonString, boolean utcnormalize) {
        Gson gs = new GsonBuilder()
                .registerTypeAdapter(XMLGregorianCalendar.class, new XMLGregorianCalendarTypeAdapter(utcnormalize).nullSafe())
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeTypeAdapter().nullSafe())
                .registerTypeAdapter(IKsefContent.class, new InterfaceKsefContentAdapter())
                .create();

        return gs.fromJson(jsonString, modelObject);
    }

    /**
     * Same as the utcnormalize variant, plus ArrayListOtherTypeAdapter registered for ArrayList.
     */
    public static Object convertJsonStringToObjectForPos(Class modelObject, String jsonString, boolean utcnormalize) {
        Gson gs = new GsonBuilder()
                .registerTypeAdapter(XMLGregorianCalendar.class, new XMLGregorianCalendarTypeAdapter(utcnormalize).nullSafe())
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeTypeAdapter().nullSafe())
                .registerTypeAdapter(IKsefContent.class, new InterfaceKsefContentAdapter())
                .registerTypeAdapter(ArrayList.class, new ArrayListOtherTypeAdapter())
                .create();

        return gs.fromJson(jsonString, modelObject);
    }

    /**
     * Uses the same date adapters as parsing but has no IKsefContent adapter. With Gson's
     * defaults, null fields are left out of the output.
     */
    public static String convertObjectToJsonString(Object modelObject) {
        Gson gs = new GsonBuilder()
                .registerTypeAdapter(XMLGregorianCalendar.class, new XMLGregorianCalendarTypeAdapter(false).nullSafe())
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeTypeAdapter().nullSafe())
                .create();

        return gs.toJson(modelObject);
    }

    /**
     * Fields and classes that the strategy rejects are left out of the output.
     */
    public static String convertObjectToJsonString(Object modelObject, ExclusionStrategy policy) {
        Gson gs = new GsonBuilder()
                .registerTypeAdapter(XMLGregorianCalendar.class, new XMLGregorianCalendarTypeAdapter(false).nullSafe())
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeTypeAdapter().nullSafe())
                .setExclusionStrategies(policy)
                .create();

        return gs.toJson(modelObject);
    }

    /**
     * Replaces every occurrence literally, not as a regular expression. A null textContent throws
     * NullPointerException.
     */
    public static String replaceString(String textContent, String oldChar, String newChar) {
        return textContent.replace(oldChar, newChar);
    }

    public static String replaceCharacter(String textContent, char oldChar, char newChar) {
        return textContent.replace(oldChar, newChar);
    }

    /**
     * Returns the full trace exactly as printStackTrace prints it, including any chained causes.
     */
    public static String getPrintStackTrack(Exception ex) {
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }
}
