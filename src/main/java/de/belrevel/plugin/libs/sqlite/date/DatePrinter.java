package de.belrevel.plugin.libs.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats epoch milliseconds, Date and Calendar values into strings. The StringBuffer overloads
 * append to the given buffer and return it. The Object overload also takes a FieldPosition.
 * Pattern, time zone and locale are fixed per printer and can be read through the getters.
 */
public interface DatePrinter {
	/**
	 * <p>
	 * Formats a millisecond {@code long} value.
	 * </p>
	 * 
	 * @param millis the epoch time in UTC
	 * @return the formatted time string
	 */
	String format(long millis);
	
	/**
	 * Formats a {@link Date}.
	 * 
	 * @param date the time value to be formatted
	 * @return the formatted time string
	 */
	String format(Date date);
	
	/**
	 * Formats a {@link Calendar}.
	 * 
	 * @param calendar the calendar to format
	 * @return the formatted time string
	 */
	String format(Calendar calendar);
	
	/**
	 * Formats the object.
	 *
	 * @param millis The epoch time in UTC.
	 * @param buf The buffer to format the result into.
	 * @return The modified {@link StringBuffer} value.
	 */
 StringBuffer format(long millis, StringBuffer buf);
	
	/**
	 * Formats the object.
	 *
	 * @param obj The object to format.
	 * @param buf The {@link StringBuffer} value to format the result into.
	 *
	 * @return The modified {@link StringBuffer} value.
	 */
  StringBuffer format(Date obj, StringBuffer buf);
	
	/**
	 * Formats the object.
	 *
	 * @param obj The object to format.
	 * @param buf The {@link StringBuffer} value to format the result into.
	 *
	 * @return The modified {@link StringBuffer} value.
	 */
  StringBuffer format(Calendar obj, StringBuffer buf);
	
	/**
	 * Gets the pattern used by this formatter.
	 *
	 * @return the pattern
	 */
 String getPattern();
	
	/**
	 * Gets the time zone used by this formatter.
	 * 
	 * @return the time zone
	 */
 TimeZone getTimeZone();
	
	/**
	 * Gets the locale used by this formatter.
	 *
	 * @return the locale
	 */
 Locale getLocale();
	
	/**
	 * Formats the object.
	 *
	 * @param obj The object to format.
	 * @param toAppendTo The {@link StringBuffer} value to format the result into.
	 * @param fieldPosition A position to include the format.
	 *
	 * @return The modified {@link StringBuffer} value.
	 */
  StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition fieldPosition);
	
}
