package org.swift.jira.cli.objects;

/**
 * Stand-in for the maker's Jira client: the Jira settings a client reads.
 */
public class ApplicationInfo
{
	protected String pickerDateTimeFormat;

	public ApplicationInfo(String pickerDateTimeFormat)
	{
		this.pickerDateTimeFormat = pickerDateTimeFormat;
	}

	public String getPickerDateTimeFormat()
	{
		return pickerDateTimeFormat;
	}
}
