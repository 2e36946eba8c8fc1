package ch.beekeeper.sdk.utils;

import ch.ubique.libs.gson.JsonDeserializationContext;
import ch.ubique.libs.gson.JsonDeserializer;
import ch.ubique.libs.gson.JsonElement;
import ch.ubique.libs.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The backend's dates: ISO 8601 in UTC to the second, e.g. 2014-06-30T14:05:09 (anything after the seconds, such as
 * a fraction or a "Z", is ignored when parsing).
 */
public class DateDeserializer implements JsonDeserializer<Date> {

	private static SimpleDateFormat createFormat() {
		// SimpleDateFormat is not thread safe: one per use
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * @return the date in the backend's format, as used in query values (before=, after=)
	 */
	public static String formatDate(Date date) {
		return createFormat().format(date);
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		try {
			return createFormat().parse(json.getAsString());
		} catch (ParseException e) {
			throw new JsonParseException(e);
		}
	}
}
