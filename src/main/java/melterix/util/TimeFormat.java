/*
 * Converts tenths of a second or whole seconds into clock-style strings and their parts. The
 * format methods drop tenths by integer division and pass whole seconds to formatDurationForced,
 * which splits them with hoursOf, minutesOf and secondsOf into two-digit fields.
 */
package melterix.util;

import java.util.Locale;

/**
 * Helpers for converting times in seconds or tenths of a second to and from
 * "HH:MM:SS" style strings and their parts.
 */
public class TimeFormat {

	public static int defaultValue = 100;

	public TimeFormat() {
	}

	/**
	 * For example, 1 h 2 min 3 s 4 tenths gives 36000 + 1200 + 30 + 4 = 37234; fields are not
	 * range-checked, so 90 minutes simply adds 54000.
	 */
	public static int toTenths(int hours, int minutes, int seconds, int tenths) {
		return (hours * 3600 * 10) + (minutes * 60 * 10) + (seconds * 10) + tenths;
	}

	public static String formatTime(int time) {
		if (time == 0)
			return "00:00";
		else
			return formatDuration(time / 10);
	}

	/**
	 * For example, 37234 gives "01:02:03" plus ".4"; 5 gives "00:00" plus ".5", that is "00:00.5".
	 */
	public static String formatTimeWithTenths(int time) {
		if (time == 0)
			return "00:00.0";
		else
			return formatDuration(time / 10) + "." + time % 10;
	}

	public static int hoursOf(int totalSeconds) {
		if (totalSeconds > 3599)
			return totalSeconds / 3600;
		else
			return 0;
	}

	public static int minutesOf(int totalSeconds) {
		if (totalSeconds > 59)
			return (totalSeconds % 3600) / 60;
		else
			return 0;
	}

	public static int secondsOf(int totalSeconds) {
		return totalSeconds % 60;
	}

	public static String formatDuration(int totalSeconds) {

		return formatDurationForced(totalSeconds, false);

	}

	/**
	 * Anything under one second returns "00:00" even when forceHours is set; otherwise hours
	 * appear only when non-zero or forced.
	 */
	public static String formatDurationForced(int totalSeconds, boolean forceHours) {

		if (totalSeconds < 1)
			return "00:00";

		int hours, minutes, seconds;
		hours = hoursOf(totalSeconds);
		minutes = minutesOf(totalSeconds);
		seconds = secondsOf(totalSeconds);

		String hoursStr = String.format(Locale.US, "%02d", hours);
		String minutesStr = String.format(Locale.US, "%02d", minutes);
		String secondsStr = String.format(Locale.US, "%02d", seconds);

		StringBuilder strBuilder = null;

		if (hours <= 0 && !forceHours) {
			strBuilder = new StringBuilder();
		} else {
			strBuilder = new StringBuilder();
			strBuilder.append(hoursStr);
			strBuilder.append(":");
		}

		strBuilder.append(minutesStr);
		strBuilder.append(":");
		strBuilder.append(secondsStr);

		return strBuilder.toString();

	}

	public static int hoursOfTenths(int totalTenths) {
		int totalSeconds = 0;

		// Zero or negative tenths count as zero seconds, so this helper and the next two return 0
		// for them.
		if (totalTenths > 0)
			totalSeconds = totalTenths / 10;

		if (totalSeconds > 3599)
			return totalSeconds / 3600;
		else
			return 0;
	}

	public static int minutesOfTenths(int totalTenths) {
		int totalSeconds = 0;

		if (totalTenths > 0)
			totalSeconds = totalTenths / 10;

		if (totalSeconds > 59)
			return (totalSeconds % 3600) / 60;
		else
			return 0;
	}

	public static int tenthOf(int totalTenths) {

		return totalTenths % 10;

	}

	public static int secondsOfTenths(int totalTenths) {

		int totalSeconds = 0;

		if (totalTenths > 0)
			totalSeconds = totalTenths / 10;

		return totalSeconds % 60;

	}

}
