/*
 * Reads and writes LocalDateTime as text, accepting values with or without seconds and always
 * writing seconds.
 */
package pl.com.galnolix.pcksef.shared.adapter;

import com.google.gson.TypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LocalDateTimeTypeAdapter extends TypeAdapter<LocalDateTime> {

	@Override
	public LocalDateTime read(JsonReader jsonReader) throws IOException {

        String strReaded = jsonReader.nextString();
        try {
            // Tried first with seconds. A value without seconds fails here and is retried with the
            // minute pattern, giving zero seconds. A fraction or a zone suffix fails both
            // patterns, and the second exception propagates.
            return LocalDateTime.parse(strReaded, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        }catch (Exception exc){
            return LocalDateTime.parse(strReaded, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"));
        }

	}

	@Override
	public void write(JsonWriter jsonWriter, LocalDateTime aLocalDate)
			throws IOException {

		if (aLocalDate == null) {
			jsonWriter.nullValue();
		} else {
            String value = aLocalDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
            jsonWriter.value(value);

		}

	}
}
