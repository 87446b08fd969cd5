package org.swift.common.cli;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Stand-in for the maker's CLI framework (org.swift.common.cli), written from the project's callers:
 * small text helpers for messages, ids and CSV output.
 */
public class CliUtils
{
	public static String quoteString(String value)
	{
		return "'" + value + "'";
	}

	/** The number in the text, or dflt when the text is not a whole number. */
	public static Long getLong(String value, Long dflt)
	{
		try
		{
			return value == null ? dflt : Long.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			return dflt;
		}
	}

	/** Encodes a value for a URL path, a blank becoming %20 rather than +. */
	public static String encodeHandlePlus(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	public static void appendDoubleQuoteString(StringBuilder csv, Object value)
	{
		csv.append('"').append(value == null ? "" : String.valueOf(value).replace("\"", "\"\"")).append('"');
	}

	public static void appendDoubleQuoteStringWithComma(StringBuilder csv, Object value)
	{
		appendDoubleQuoteString(csv, value);
		csv.append(',');
	}

	/** Appends n empty fields, each preceded by a comma. */
	public static void appendEmptyFields(StringBuilder csv, int n)
	{
		csv.append(",".repeat(n));
	}

	public static String listToSeparatedString(Collection<String> list, String separator)
	{
		return list == null ? "" : String.join(separator, list);
	}

	public static String getYesNo(Boolean value)
	{
		return value == null ? "" : value ? "Yes" : "No";
	}
}
