package org.swift.common.cli;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's CLI framework (org.swift.common.cli), written from the project's callers:
 * "label: value" lines for the text output of an entity.
 */
public class PrettyUtils
{
	public static void appendLine(StringBuilder text, String label, Object value)
	{
		appendLine(text, label, value, 0);
	}

	/** Appends "label: value" on its own line, indented by indent * 4 blanks. */
	public static void appendLine(StringBuilder text, String label, Object value, int indent)
	{
		text.append(" ".repeat(4 * indent)).append(label).append(": ").append(value == null ? "" : value).append('\n');
	}

	public static void appendLineNotNull(StringBuilder text, String label, String value, int indent)
	{
		if (value != null)
		{
			appendLine(text, label, value, indent);
		}
	}

	public static void appendLineNotBlank(StringBuilder text, String label, String value)
	{
		if (StringUtils.isNotBlank(value))
		{
			appendLine(text, label, value);
		}
	}
}
