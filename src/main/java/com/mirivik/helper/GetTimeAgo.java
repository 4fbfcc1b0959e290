package com.mirivik.helper;

import android.app.Application;
import android.content.Context;

public class GetTimeAgo extends Application {

	private static final int SECOND_MILLIS = 1000;
	private static final int MINUTE_MILLIS = 60000;
	private static final int HOUR_MILLIS = 3600000;
	private static final int DAY_MILLIS = 86400000;
	
	
	/**
	 * Describes how long ago the given time was.
	 * @param time_stamp time in seconds or milliseconds
	 * @param mContext unused
	 * @return relative time text, or null for future or non-positive times
	 */
	public static String getTimeAgo(long time_stamp, Context mContext) {

		// Values below 10^12 are taken as seconds. For example, 1,500,000,000 becomes
		// 1,500,000,000,000 ms.
		if (time_stamp < 1000000000000L) {
			// if timestamp given in seconds, convert to millis
			time_stamp *= SECOND_MILLIS;
		}

		long now = System.currentTimeMillis();
		// Future and non-positive times return null, so callers must handle null.
		if (time_stamp > now || time_stamp <= 0) {
			return null;
		}
		// calculate difference in millis
		long diff = now - time_stamp;

		// Integer division rounds down: 125,000 ms gives "2 minutes ago", 3h59m gives "3 hours
		// ago", and anything from 50 to 119 minutes gives "an hour ago".
		if (diff < MINUTE_MILLIS) {
			return "just now";
		} else if (diff < 2 * MINUTE_MILLIS) {
			return "a minute ago";
		} else if (diff < 50 * MINUTE_MILLIS) {
			return diff / MINUTE_MILLIS + " minutes ago";
		} else if (diff < 2 * HOUR_MILLIS) {
			return "an hour ago";
		} else if (diff < 24 * HOUR_MILLIS) {
			return diff / HOUR_MILLIS + " hours ago";
		} else if (diff < 48 * HOUR_MILLIS) {
			return "yesterday";
		} else {
			return diff / DAY_MILLIS + " days ago";
			 
		}

	}

}
