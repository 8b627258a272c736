/*
 * Formats dates for display, either as elapsed time in the largest whole unit with plural
 * resources or as an absolute date through a per-pattern DateFormatHolder.
 */
package com.elsanor.utils;

import android.content.Context;
import android.content.res.Resources;

import com.elsanor.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

	public static String getRelativeTime(Context applicationContext, Date postDate, DateFormatHolder fullDateFormat) {

		if (applicationContext == null || postDate == null || fullDateFormat == null)
			return "";

		Resources resources = applicationContext.getResources();
		long now = System.currentTimeMillis();

		// Integer division truncates each unit: 90 minutes ago gives 5400 s, 90 min, 1 h and 0
		// days, so the hours branch is used with 1.
		int timeDiffSecs = (int) ((now - postDate.getTime()) / 1000);
		int timeDiffMins = (int) (timeDiffSecs / 60L);
		int timeDiffHours = (int) (timeDiffMins / 60L);
		int timeDiffDays = (int) (timeDiffHours / 24L);

		String resultDate;
		// Exactly 30 days still shows relative text; 31 or more switches to the full date from a
		// freshly built format.
		if (timeDiffDays > 30) {
			// if the post was too many days ago, display full date
			Date date = new Date();
			date.setTime(postDate.getTime());
			resultDate = fullDateFormat.createFormat().format(date);
		} else {
			// if the post was a few days ago, then display in relative time
			if (timeDiffDays > 0) {
				resultDate = timeDiffDays + " " + resources.getQuantityString(R.plurals.date_days, timeDiffDays);
			}
			else if (timeDiffHours > 0) {
				resultDate = timeDiffHours + " " + resources.getQuantityString(R.plurals.date_hours, timeDiffHours);
			}
			else if (timeDiffMins > 0) {
				resultDate = timeDiffMins + " " + resources.getQuantityString(R.plurals.date_minutes, timeDiffMins);
			}
			else {
				// A future post gives negative differences that fall through to here and print as
				// 0 seconds.
				if (timeDiffSecs < 0)
					timeDiffSecs = 0;
				resultDate = timeDiffSecs + " " + resources.getQuantityString(R.plurals.date_seconds, timeDiffSecs);
			}
		}

		return resultDate;
	}
	
	public static String formatAbsoluteDate(Date date, DateFormatHolder format) {
		if (date == null || format == null) return "";

		return format.createFormat().format(date);
	}

	/**
	 * Each thread gets its own SimpleDateFormat for the pattern via initialValue, as
	 * SimpleDateFormat is not thread-safe.
	 */
	public static class DateFormatHolder extends ThreadLocal<SimpleDateFormat> {

		private String pattern;

		public DateFormatHolder(String pattern) {
			this.pattern = pattern;
		}

		@Override
		protected SimpleDateFormat initialValue() {
			return createFormat();
		}

		protected SimpleDateFormat createFormat() {
			return new SimpleDateFormat(pattern);
		}
	}
}
