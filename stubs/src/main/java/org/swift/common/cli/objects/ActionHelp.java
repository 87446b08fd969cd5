package org.swift.common.cli.objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's CLI framework: the help of one action, as --help lists it.
 */
public class ActionHelp
{
	protected String name;
	protected String description;
	protected String required;
	protected String optional;
	protected String outputFormats;
	protected String replacementVariables;

	public ActionHelp(String name, String description, String required, String optional)
	{
		this(name, description, required, optional, "", "");
	}

	public ActionHelp(String name, String description, String required, String optional, String outputFormats)
	{
		this(name, description, required, optional, outputFormats, "");
	}

	public ActionHelp(String name, String description, String required, String optional, String outputFormats, String replacementVariables)
	{
		this.name = name;
		this.description = description;
		this.required = required;
		this.optional = optional;
		this.outputFormats = outputFormats;
		this.replacementVariables = replacementVariables;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder(name).append("\n\t").append(description).append('\n');
		appendIfNotBlank(buffer, "Required parameters", required);
		appendIfNotBlank(buffer, "Optional parameters", optional);
		appendIfNotBlank(buffer, "Output formats", outputFormats);
		appendIfNotBlank(buffer, "Replacement variables", replacementVariables);
		return buffer.toString();
	}

	protected static void appendIfNotBlank(StringBuilder buffer, String label, String value)
	{
		if(StringUtils.isNotBlank(value))
		{
			buffer.append('\t').append(label).append(": ").append(value).append('\n');
		}
	}
}
