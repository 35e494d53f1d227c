/*
 * Converts java.time values into XMLGregorianCalendar and turns JSON into model objects with Gson,
 * using type adapters for XMLGregorianCalendar, LocalDateTime, IKsefContent and ArrayList. Each
 * method catches its own checked or parse failure, logs it at SEVERE through the shared prefixed
 * logger and returns null instead of throwing, so callers must check for null.
 */
package app.solsatra;

import android.annotation.SuppressLint;

import com.google.gson.GsonBuilder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import app.ui.AppContext;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import pl.com.galnolix.pcksef.shared.adapter.ArrayListOtherTypeAdapter;
import pl.com.galnolix.pcksef.shared.adapter.InterfaceKsefContentAdapter;
import pl.com.galnolix.pcksef.shared.adapter.LocalDateTimeTypeAdapter;
import pl.com.galnolix.pcksef.shared.adapter.XMLGregorianCalendarTypeAdapter;
import pl.com.galnolix.pcksef.shared.server.model.response.IKsefContent;

@SuppressLint("NewApi")
public class KsefXmlUtils {
    /**
     * Shared by every method here; wraps the application logger with the "KSF" prefix.
     */
    static AppLogger logger = Loggers.createPrefixed("KSF", AppContext.getLogger());

    public static XMLGregorianCalendar toXmlDate(LocalDate aFecha) {
        XMLGregorianCalendar date2 = null;
        try {
            // LocalDate.toString yields yyyy-MM-dd, so the result is a date with no time or zone
            // part; a null argument throws NullPointerException, which is not caught.
            date2 = DatatypeFactory.newInstance().newXMLGregorianCalendar(aFecha.toString());
        } catch (DatatypeConfigurationException ex) {
            logger.log(Level.SEVERE, "LocalDate2XMLGregorianCalendar - 1 arg.: " + ex);
        }
        return date2;
    }

    public static XMLGregorianCalendar toXmlDateTime(LocalDateTime aFecha, boolean api2) {
        XMLGregorianCalendar date2 = null;
        try {
            if (api2) {
                // Nanoseconds are dropped first so no fractional seconds appear; the value is read
                // in the system default zone and shifted to UTC, and Instant.toString adds a
                // trailing Z, so 10:30:00 in a UTC+2 zone becomes 08:30:00Z.
                date2 = DatatypeFactory.newInstance().newXMLGregorianCalendar(aFecha.withNano(0).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime().toInstant(ZoneOffset.UTC).toString());
            } else {
                // Converting to a zone and back to LocalDateTime leaves the value unchanged, so
                // this branch emits the local wall-clock time with no offset and no fraction.
                date2 = DatatypeFactory.newInstance().newXMLGregorianCalendar(aFecha.withNano(0).atZone(ZoneId.systemDefault()).toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            }
        } catch (DatatypeConfigurationException ex) {
            logger.log(Level.SEVERE, "LocalDate2XMLGregorianCalendar - 2 arg.: " + ex);
        }
        return date2;
    }

    public static <T> T fromJson(Class<T> type, String data, boolean apiV2) {
        try {
            // nullSafe makes a JSON null map to a null field without reaching the adapter; the
            // apiV2 flag is passed on so both API variants can be parsed.
            GsonBuilder gson = new GsonBuilder().registerTypeAdapter(XMLGregorianCalendar.class, new XMLGregorianCalendarTypeAdapter(apiV2).nullSafe());
            gson = gson.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeTypeAdapter().nullSafe());
            gson = gson.registerTypeAdapter(IKsefContent.class, new InterfaceKsefContentAdapter());
            gson = gson.registerTypeAdapter(ArrayList.class, new ArrayListOtherTypeAdapter());
            // A new Gson is built on each call; malformed JSON or any adapter exception ends in
            // the catch below and yields null.
            return gson.create().fromJson(data, type);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "convertJsonStringToObjectForPos: " + ex);
        }
        return null;
    }
}
