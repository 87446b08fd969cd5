package org.swift.common.cli;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's CLI framework (org.swift.common.cli), written from the project's callers:
 * reads the dates a user gives (--dateFormat, else yyyy-MM-dd[ HH:mm[:ss]]) and those the server sends,
 * and writes them in the form asked for.
 */
public class DateFormatHelper
{
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE = "yyyy-MM-dd";
	private static final String[] INPUT = { DATE_TIME, "yyyy-MM-dd HH:mm", DATE };
	private static final String[] JSON = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd HH:mm:ss.S", DATE_TIME, DATE };

	private final String userFormat;

	/** userDateFormat: the user's date format, null or blank for none. */
	public DateFormatHelper(String userDateFormat)
	{
		userFormat = StringUtils.isBlank(userDateFormat) ? null : userDateFormat;
	}

	private static SimpleDateFormat getFormat(String pattern, TimeZone timeZone)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		if (timeZone != null)
		{
			format.setTimeZone(timeZone);
		}
		return format;
	}

	/** The date of the first pattern that reads the whole text, else null. */
	private static Date parse(String text, TimeZone timeZone, String... patterns)
	{
		for (String pattern : patterns)
		{
			ParsePosition position = new ParsePosition(0);
			Date date = getFormat(pattern, timeZone).parse(text.trim(), position);
			if (date != null && position.getIndex() == text.trim().length())
			{
				return date;
			}
		}
		return null;
	}

	public String getJsonDateAsString(String jsonDate, boolean withTime)
	{
		return getJsonDateAsString(jsonDate, withTime, null);
	}

	/** A date as the server sends it, shown in the user's format or yyyy-MM-dd[ HH:mm:ss]; the text as given when it does not read. */
	public String getJsonDateAsString(String jsonDate, boolean withTime, TimeZone timeZone)
	{
		if (StringUtils.isBlank(jsonDate))
		{
			return "";
		}
		Date date = parse(jsonDate, timeZone, JSON);
		try
		{
			return date == null ? jsonDate : getFormat(userFormat != null ? userFormat : withTime ? DATE_TIME : DATE, timeZone).format(date);
		}
		catch (IllegalArgumentException e)
		{
			return jsonDate;
		}
	}

	public String convertDateString(String date, String format) throws CliClient.ClientException
	{
		try
		{
			return convertDateString(date, getFormat(format, null));
		}
		catch (IllegalArgumentException e)
		{
			throw new CliClient.ClientException("Invalid date format: " + format);
		}
	}

	/** Reads a date the user gave and writes it in the format. */
	public String convertDateString(String date, DateFormat format) throws CliClient.ClientException
	{
		Date value = null;
		try
		{
			value = date == null ? null : userFormat != null ? parse(date, null, userFormat) : parse(date, null, INPUT);
		}
		catch (IllegalArgumentException e)
		{
			throw new CliClient.ClientException("Invalid date format: " + userFormat);
		}
		if (value == null)
		{
			throw new CliClient.ClientException("Invalid date: " + date + ". Expected format: " + (userFormat != null ? userFormat : "yyyy-MM-dd [HH:mm[:ss]]") + ".");
		}
		return format.format(value);
	}

	public String convertDateStringWithException(String date, String format) throws CliClient.ClientException
	{
		return convertDateString(date, format);
	}

	/** The calendar's time in the form convertDateString reads. */
	public String getCalendarAsString(Calendar calendar)
	{
		return getFormat(userFormat != null ? userFormat : DATE_TIME, calendar.getTimeZone()).format(calendar.getTime());
	}
}
