/*
 * Converts XMLGregorianCalendar values to and from their XML lexical text, optionally rewriting
 * them through a UTC-aware helper before writing.
 */
package pl.com.galnolix.pcksef.shared.adapter;

import com.google.gson.TypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import pl.com.galnolix.pcksef.shared.Utils;

public class XMLGregorianCalendarTypeAdapter extends TypeAdapter<XMLGregorianCalendar> {

	private boolean useUTCTimeZone;

	public XMLGregorianCalendarTypeAdapter(boolean useUTCTimeZone) {
		this.useUTCTimeZone = useUTCTimeZone;
	}

	@Override
	public XMLGregorianCalendar read(JsonReader jsonReader) {

		try {
			try {
				String strCalendar = jsonReader.nextString();
				return DatatypeFactory.newInstance().newXMLGregorianCalendar(strCalendar);

			} catch (DatatypeConfigurationException e) {
				e.printStackTrace();
			}
		}catch (Exception exc){// jak nie poprawny to wstaw dzień początku roku
			try {
				String strCalendar = "1900-01-01";// musi zawsze być poprawna data, ale nie ma czasu
				return DatatypeFactory.newInstance().newXMLGregorianCalendar(strCalendar);
			} catch (DatatypeConfigurationException e) {
				e.printStackTrace();
			}
		}
		// Reached only when a DatatypeFactory cannot be created: the trace is printed and null
		// returned.
		return null;
	}

	@Override
	public void write(JsonWriter jsonWriter, XMLGregorianCalendar aXMLGregorianCalendar) throws IOException {
		if (aXMLGregorianCalendar == null) {
			jsonWriter.nullValue();
		} else {

			if (useUTCTimeZone){
				// The conversion keeps the wall-clock fields in the calendar's own offset and
				// drops the offset, and the helper then rebuilds the value using the flag.
				LocalDateTime localDateTime = aXMLGregorianCalendar.toGregorianCalendar().toZonedDateTime().toLocalDateTime();
				aXMLGregorianCalendar = Utils.LocalDateTime2XMLGregorianCalendar(localDateTime, useUTCTimeZone);
			}
			jsonWriter.value(aXMLGregorianCalendar.toXMLFormat());
		}

	}
}
