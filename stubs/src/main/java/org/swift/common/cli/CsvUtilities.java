package org.swift.common.cli;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's CLI framework (org.swift.common.cli), written from the project's callers:
 * reads the comma separated lists given as parameter values.
 */
public class CsvUtilities
{
	private static final CSVFormat SINGLE_QUOTE = CSVFormat.DEFAULT.builder().setQuote('\'').setIgnoreSurroundingSpaces(true).setTrim(true).get();

	/** Splits "a, 'b, c', d" into its trimmed, non-blank entries; a value in single quotes may hold commas ('' is a quote). */
	public static List<String> csvDataAsListWithSingleQuote(String data) throws CliClient.ClientException
	{
		List<String> list = new ArrayList<>();
		if (StringUtils.isBlank(data))
		{
			return list;
		}
		try (CSVParser parser = CSVParser.parse(data, SINGLE_QUOTE))
		{
			for (CSVRecord record : parser)
			{
				for (String value : record)
				{
					if (!value.isEmpty())
					{
						list.add(value);
					}
				}
			}
		}
		catch (IOException | UncheckedIOException e)
		{
			throw new CliClient.ClientException("Invalid list: " + data + ". " + e.getMessage());
		}
		return list;
	}
}
