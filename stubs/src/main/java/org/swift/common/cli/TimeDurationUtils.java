package org.swift.common.cli;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's CLI framework (org.swift.common.cli), written from the project's callers:
 * reads Jira's duration notation, "1w 2d 3h 30m 15s" with 1w = 5d and 1d = 8h.
 */
public class TimeDurationUtils
{
	private static final Pattern PART = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([wdhms])\\s*");

	/** Seconds of a duration: null for null, 0 for blank; a bare number is minutes. */
	public static Long getSeconds(String duration) throws CliClient.ClientException
	{
		if (duration == null)
		{
			return null;
		}
		String text = duration.trim().toLowerCase(Locale.ROOT);
		if (text.isEmpty())
		{
			return 0L;
		}
		if (text.matches("\\d+(\\.\\d+)?"))
		{
			text += "m";
		}
		double seconds = 0;
		Matcher matcher = PART.matcher(text);
		int end = 0;
		while (matcher.find() && matcher.start() == end)
		{
			end = matcher.end();
			seconds += Double.parseDouble(matcher.group(1)) * unitSeconds(matcher.group(2).charAt(0));
		}
		if (end != text.length())
		{
			throw new CliClient.ClientException("Invalid time duration: " + duration + ". Use for example 1w 2d 3h 30m 15s.");
		}
		return Math.round(seconds);
	}

	private static long unitSeconds(char unit)
	{
		switch (unit)
		{
			case 'w':
				return 5 * 8 * 3600;
			case 'd':
				return 8 * 3600;
			case 'h':
				return 3600;
			case 'm':
				return 60;
			default:
				return 1;
		}
	}
}
