/*
 * Turns a feed date string into a Date by trying a fixed list of patterns in order and taking the
 * first one that consumes the whole text.
 */
package com.mivorio.dev459376.app704211;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in podcast feeds: RFC 822 (RSS pubDate) and ISO 8601.
 */
public final class DateParser {
	/**
	 * Tried in order; the whole text must match. "yy" also takes four-digit years as they are, and
	 * "Z" also takes zone names such as GMT or EST. Lenient parsing lets a wrong day name pass.
	 */
	private static final String[] PATTERNS = {
		"EEE, d MMM yy HH:mm:ss Z",
		"EEE, d MMM yy HH:mm Z",
		"d MMM yy HH:mm:ss Z",
		"d MMM yy HH:mm Z",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mmXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm",
		"yyyy-MM-dd",
	};

	private DateParser() {
	}

	/** Returns null when the text is null or matches none of the formats. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		// RFC 822 allows "UT", which SimpleDateFormat does not know.
		if (s.endsWith(" UT")) {
			// "Tue, 10 Jun 2003 04:00:00 UT" loses its last two characters, keeps the space and
			// becomes "Tue, 10 Jun 2003 04:00:00 GMT".
			s = s.substring(0, s.length() - 2) + "GMT";
		}
		for (String pattern : PATTERNS) {
			// A new formatter for each pattern and call keeps no shared state, since
			// SimpleDateFormat is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			// parse with a ParsePosition returns null instead of throwing; the index check rejects
			// a prefix match, so any trailing text makes that pattern fail.
			if (date != null && position.getIndex() == s.length()) {
				return date;
			}
		}
		return null;
	}
}
