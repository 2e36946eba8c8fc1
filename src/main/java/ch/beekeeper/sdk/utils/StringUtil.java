/*
 * Static string helpers: reading a stream into text, a device ID cached in memory and stored in
 * SharedPreferences, hex and Base64 encoding, relative-time tokens, and conversion between the
 * device's local date format and yyyy-MM-dd. getUniqueDeviceID and invalidateUniqueDeviceID are
 * both synchronized on the class and share the uniqueID cache, so the cached and stored ID change
 * together.
 */
package ch.beekeeper.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class StringUtil {

	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

	private static String uniqueID = null;

	private static String backendDateFormat = "yyyy-MM-dd";

	public static String makeString(InputStream is) {
		if (is == null) {
			return null;
		}
		// The reader uses the platform default charset, and every line gets a trailing newline, so
		// an empty stream yields an empty string.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return sb.toString();
	}

	public synchronized static String getUniqueDeviceID(Context context) {
		// The memory cache is checked first, then the stored preference; a new ID is generated
		// only when neither holds one.
		if (uniqueID == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString();
				// Removing the dashes leaves 32 hex characters.
				uniqueID = uniqueID.replace("-", "");
				// Commit the edits!
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				// commit writes synchronously, so the ID is stored before it is returned.
				editor.commit();

			}
		}
		return uniqueID;
	}
	
	public synchronized static void invalidateUniqueDeviceID(Context context) {
		// Clearing both the cache and the stored value makes the next getUniqueDeviceID call
		// generate a fresh ID.
		uniqueID = null;
		context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE).edit().remove(PREF_UNIQUE_ID).commit();
	}

	public static String byteArrayToHexString(byte b[]) {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1; for
			// example, byte 0x0a becomes 0x10a, then "10a", then "0a", and byte -1 becomes 0x1ff,
			// then "ff".
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	/**
	 * Base 64 encode a String Use Base64.decode to decode it
	 */
	public static String base64(String string) {
		// getBytes uses the platform default charset, and NO_WRAP keeps the output on a single
		// line.
		return Base64.encodeToString(string.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Formats the time passed since a point in time in milliseconds to something readable
	 * 
	 * @param date the point in time in milliseconds
	 * @return a string representation of the time passed
	 */
	public static String formatTimeSince(long date) {
		long diff = System.currentTimeMillis() - date;
		// A point in time that lies in the future yields an empty string.
		if (diff < 0) {
			return "";
		}

		// smaller then 1 minute (show seconds)
		if (diff < DateUtils.MINUTE_IN_MILLIS) {
			// Each result is a number plus a placeholder token (%s, %m-, %m+, %h-, %h+ or %d) for
			// the caller to replace with a unit word; for example, 90 seconds gives 90000 / 60000
			// = 1, so "1 %m-", and 0 ms gives "0 %s".
			return diff / DateUtils.SECOND_IN_MILLIS + " %s";
		}
		// smaller then 1 hour (show minutes), singular "%m-", plural "%m+"
		else if (diff < DateUtils.HOUR_IN_MILLIS) {
			diff = diff / DateUtils.MINUTE_IN_MILLIS;
			return diff + (diff == 1 ? " %m-" : " %m+");
		}
		// smaller then 2 days (show hours), singular "%h-", plural "%h+"
		else if (diff < 2 * DateUtils.DAY_IN_MILLIS) {
			// Hours run up to 47; for example, 30 hours gives "30 %h+", while 50 hours falls
			// through to days as 50 / 24 = 2, giving "2 %d".
			diff = diff / DateUtils.HOUR_IN_MILLIS;
			return diff + (diff == 1 ? " %h-" : " %h+");
		}
		// older then 2 days (show days)
		else {
			return diff / DateUtils.DAY_IN_MILLIS + " %d";
		}
	}

	public static String localFromDate(Calendar calendar, Context ctx) {
		java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(ctx);
		return df.format(calendar.getTime());
	}

	public static Calendar dateFromLocal(String localDate, Context ctx) {
		java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(ctx);
		Calendar cal = Calendar.getInstance();

		try {
			// A parse failure leaves the calendar at the current time, so bad input quietly yields
			// now.
			cal.setTime(df.parse(localDate));
		} catch (ParseException e) {
		}
		return cal;
	}

	@SuppressLint("SimpleDateFormat")
	public static String convertDateToLocal(String date, Context ctx) {
		if (date != null) {
			SimpleDateFormat fromServerDateFormat = new SimpleDateFormat(backendDateFormat);
			java.text.DateFormat toLocalformat = android.text.format.DateFormat.getDateFormat(ctx);
			try {
				// Input that is not in yyyy-MM-dd form yields an empty string, as does null.
				Date fromDate = fromServerDateFormat.parse(date);
				return toLocalformat.format(fromDate);
			} catch (ParseException e) {
			}
		}
		return "";
	}

	@SuppressLint("SimpleDateFormat")
	public static String convertDateToBackend(String date, Context ctx) {
		if (date != null) {
			SimpleDateFormat toServerDateFormat = new SimpleDateFormat(backendDateFormat);
			java.text.DateFormat fromLocalformat = android.text.format.DateFormat.getDateFormat(ctx);
			try {
				// This is the reverse of convertDateToLocal: it parses the device's date format
				// and writes yyyy-MM-dd, while unparsable or null input yields an empty string.
				Date fromDate = fromLocalformat.parse(date);
				return toServerDateFormat.format(fromDate);
			} catch (ParseException e) {
			}
		}
		return "";
	}

}
