/*
 * Rewrites timestamp strings from one format to another, reading them as UTC and writing them in
 * the device's default time zone.
 */
package library.draw;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DrawRoomUtil {

	public static final SimpleDateFormat SDF_YYYYMMDDHHMMSS_SLASH = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	public static final SimpleDateFormat SDF_YYYYMMDDHHMMSS_HIFUN = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Both formats, including the shared static ones, are left with the zones set here. Empty or
	 * unparsable input gives an empty string; on a device nine hours ahead of UTC, hour 00 comes
	 * out as hour 09.
	 */
	public static String convertTimezone(String dateString, SimpleDateFormat sdfIn,
			SimpleDateFormat sdfOut) {
		sdfIn.setTimeZone(TimeZone.getDefault());
		sdfOut.setTimeZone(TimeZone.getDefault());
		try {
			if (!TextUtils.isEmpty(dateString)) {
				sdfIn.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = sdfIn.parse(dateString);
				sdfOut.setTimeZone(TimeZone.getDefault());
				return sdfOut.format(date);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}

}
