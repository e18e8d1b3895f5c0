/*
 * Turns playback times and byte counts into display text. Positions in milliseconds are cut to
 * whole seconds and then share one "m:ss" or "h:mm:ss" formatter with durations. Sizes use
 * Android's short file-size format inside a caller's pattern. Progress values are reduced to KiB
 * so they fit in an int.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
	public static String formatPosition(int millis) {
		// Truncates to whole seconds: 65999 ms gives 65 s, which formats as "1:05".
		return format(millis / 1000);
	}

	/** A duration in seconds, in the same format as formatPosition. */
	public static String formatDuration(int seconds) {
		return format(seconds);
	}

	/** Fills format's two %s with the byte counts as short file sizes ("1.2 MB"). */
	public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
		return String.format(format,
				Formatter.formatShortFileSize(context, progressBytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	/**
	 * Single-value form for a pattern with one %s, used when the total size is not known.
	 */
	public static String formatProgress(Context context, long progressBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, progressBytes));
	}

	/** A byte count on a KiB scale, small enough for ProgressBar's int max and progress. */
	public static int formatBytes(long bytes) {
		// Integer division truncates: 50000 bytes gives 48. The int holds counts up to about 2
		// TiB.
		return (int) (bytes / 1024);
	}

	private static String format(int totalSeconds) {
		// Example: 3723 s gives hours 1, minutes 62 % 60 = 2 and seconds 3, so the result is
		// "1:02:03".
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		// Under an hour the minutes are not padded: 605 s gives "10:05". Locale.US keeps the
		// digits ASCII in every locale.
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
