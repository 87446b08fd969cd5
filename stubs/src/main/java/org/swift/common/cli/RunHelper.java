package org.swift.common.cli;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;

/**
 * Stand-in for the maker's CLI framework, written from the project's callers: the run actions, which run lines of
 * actions from --input or --file, from --list entries, or from the rows of a CSV file or of an SQL select.
 */
public class RunHelper
{
	static final String RUN_OPTIONS = "common, continue, quiet, simulate, encoding, findReplace, findReplaceRegex";

	protected DefaultRemoteClient client;

	public RunHelper(DefaultRemoteClient client)
	{
		this.client = client;
	}

	public String run(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
	{
		TrackingCounts counts = new TrackingCounts();
		runLines(client.getRunFromLineList(), counts, doContinue, quiet, simulate);
		return client.getRunActionCompletionMessage(counts, quiet);
	}

	public String runIf(String value, Pattern pattern, boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
	{
		if(pattern != null && !pattern.matcher(value).matches())
		{
			return "Value " + CliUtils.quoteString(value) + " does not match " + CliUtils.quoteString(pattern.pattern()) + ". No lines run.";
		}
		return run(doContinue, quiet, simulate);
	}

	public String runFromList(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
	{
		TrackingCounts counts = new TrackingCounts();
		for(String entry : CsvUtilities.csvDataAsListWithSingleQuote(client.getString("list")))
		{
			client.getReplaceMap().put("entry", entry);
			runLines(client.getRunFromLineList(), counts, doContinue, quiet, simulate);
		}
		return client.getRunActionCompletionMessage(counts, quiet);
	}

	public String runFromCsv(boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
	{
		List<String> lines = new ArrayList<>();
		File file = new File(client.getRequiredString("file"));
		try(CSVParser parser = CSVParser.parse(file, client.getCharset(), CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get()))
		{
			for(CSVRecord record : parser)
			{
				List<String> values = new ArrayList<>();
				for(String name : parser.getHeaderNames())
				{
					values.add(record.isSet(name) ? record.get(name) : "");
				}
				lines.add(getLine(parser.getHeaderNames(), values));
			}
		}
		catch(IOException | IllegalArgumentException exception)
		{
			throw new ClientException("Unable to read CSV file " + file.getPath() + ": " + exception.getMessage());
		}
		return runLines(lines, doContinue, quiet, simulate);
	}

	public String runFromSql(DatabaseParameters database, boolean doContinue, boolean quiet, boolean simulate) throws ClientException, RemoteRestException
	{
		List<String> lines = new ArrayList<>();
		try
		{
			if(StringUtils.isNotBlank(database.driver()))
			{
				Class.forName(database.driver());
			}
			try(Connection connection = DriverManager.getConnection(database.url(), database.user(), database.password());
					Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery(database.sql()))
			{
				List<String> names = new ArrayList<>();
				for(int column = 1; column <= resultSet.getMetaData().getColumnCount(); column++)
				{
					names.add(resultSet.getMetaData().getColumnLabel(column));
				}
				while(resultSet.next())
				{
					List<String> values = new ArrayList<>();
					for(int column = 1; column <= names.size(); column++)
					{
						values.add(StringUtils.defaultString(resultSet.getString(column)));
					}
					lines.add(getLine(names, values));
				}
			}
		}
		catch(ClassNotFoundException exception)
		{
			throw new ClientException("Database driver " + CliUtils.quoteString(database.driver()) + " not found. Add its jar to the class path.");
		}
		catch(SQLException exception)
		{
			throw new ClientException("SQL error: " + exception.getMessage());
		}
		return runLines(lines, doContinue, quiet, simulate);
	}

	/**
	 * A line of parameters named by the columns; empty values are left out.
	 */
	protected String getLine(List<String> names, List<String> values)
	{
		StringBuilder line = new StringBuilder();
		for(int index = 0; index < names.size(); index++)
		{
			if(StringUtils.isNotEmpty(values.get(index)))
			{
				line.append(line.length() == 0 ? "" : " ").append("--").append(names.get(index)).append(" \"").append(values.get(index).replace("\"", "\"\"")).append('"');
			}
		}
		return line.toString();
	}

	protected String runLines(List<String> lines, boolean doContinue, boolean quiet, boolean simulate) throws ClientException
	{
		TrackingCounts counts = new TrackingCounts();
		runLines(lines, counts, doContinue, quiet, simulate);
		return client.getRunActionCompletionMessage(counts, quiet);
	}

	protected void runLines(List<String> lines, TrackingCounts counts, boolean doContinue, boolean quiet, boolean simulate) throws ClientException
	{
		for(String line : lines)
		{
			if(!counts.noBad() && !doContinue)
			{
				return;
			}
			line = client.findReplace(line);
			if(client.isActionLine(line, quiet))
			{
				if(client.doSingleRunLine(client.findReplace(client.updateLineWithCommon(line)), quiet, simulate))
				{
					counts.addGood();
				}
				else
				{
					counts.addBad();
				}
			}
		}
	}

	public ActionHelp actionHelpForRun()
	{
		return new ActionHelp("run", "Run the actions of --input, or of --file, one a line. Lines starting with # are comments.", "input or file", RUN_OPTIONS);
	}

	public ActionHelp actionHelpForRunIf()
	{
		return new ActionHelp("runIf", "Run the actions of --input or --file only when --value matches --regex.", "value, input or file", "regex, " + RUN_OPTIONS);
	}

	public ActionHelp actionHelpForRunFromSql()
	{
		return new ActionHelp("runFromSql", "Run an action for each row of an SQL select; each column is a parameter named by its label.",
				"sql, url", "driver, dbUser, dbPassword, " + RUN_OPTIONS);
	}

	public ActionHelp actionHelpForRunFromCsv()
	{
		return new ActionHelp("runFromCsv", "Run an action for each row of a CSV file; each column is a parameter named by its header.", "file", RUN_OPTIONS);
	}

	public ActionHelp actionHelpForRunFromList()
	{
		return new ActionHelp("runFromList", "Run the actions of --input or --file for each entry of --list.", "list, input or file", RUN_OPTIONS, "", "entry");
	}
}
