package de.belrevel.plugin.libs.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Interface for date parsers.
 * 
 */
public interface DateParser {
	
	/**
	 * Parse a {@link String} to produce a {@link Date}.
	 * 
	 * @param source A {@link String} to parse to a {@link Date}
	 * @return A {@link Date} parsed from the string
	 * @throws ParseException Cannot parse string
	 */
	public abstract Date parse(String source) throws ParseException;
	
	/**
	 * Parse a {@link String} to produce a {@link Date}.
	 * 
	 * @param source A {@link String} to parse to a {@link Date}
	 * @param pos A {@link ParsePosition} to parse to a {@link Date}
	 * @return A {@link Date} parsed from the string
	 */
	public abstract Date parse(String source, ParsePosition pos);
	
	
	/**
	 * Gets the pattern used by this parser.
	 */
	public abstract String getPattern();
	
	/**
	 * Gets the time zone used by this parser.
	 */
	public abstract TimeZone getTimeZone();
	
	/**
	 * Gets the locale used by this parser.
	 */
	public abstract Locale getLocale();
	
	/**
	 * Variant of parse(String) that returns Object and may throw ParseException.
	 */
	public abstract Object parseObject( String source) throws ParseException;
	
	
	/**
	 * Variant taking a ParsePosition; it declares no checked exception.
	 */
	public abstract Object parseObject( String source, ParsePosition pos);
	
}
