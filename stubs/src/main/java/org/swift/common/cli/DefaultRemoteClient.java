/*
 * Parses the arguments with JSAP into the result that every getter reads, keeping server and
 * credentials in fields that a delegated or cloned client copies. doWork parses, prints help when
 * asked for or when no action is given, then checks and runs the action and maps each exception
 * type to an exit code. Output goes to the returned message or to --file, and selectColumns can
 * first cut the CSV down to named or numbered columns. A run reads lines from --input or --file,
 * and doSingleRunLine tokenizes each line and runs it in a client from getNewClient.
 */
package org.swift.common.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringTokenizer;
import org.apache.commons.text.matcher.StringMatcherFactory;
import org.swift.common.cli.helpers.DefaultCrossClientHelper;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * Stand-in for the maker's CLI framework, written from the project's callers: parses the arguments, runs an action,
 * writes its output, and runs lines of actions through new clients.
 */
public abstract class DefaultRemoteClient extends CliClient
{
	protected Base base;
	protected JSAP jsap;
	protected JSAPResult jsapResult;
	protected List<Parameter> parameterList = new ArrayList<>();
	protected DefaultCrossClientHelper crossClientHelper;
	protected DefaultRemoteClient parentClient;
	protected Map<String, String> replaceMap = new HashMap<>();
	protected List<String> runFromLineList = new ArrayList<>();
	protected String server;
	protected String user;
	protected String password;
	protected String token;

	public DefaultRemoteClient(Base base)
	{
		this.base = base;
	}

	public Base getBase()
	{
		return base;
	}

	public abstract String getClientName();

	public boolean isValidAction(String action)
	{
		return false;
	}

	public String handleRequest(String action) throws ClientException, RemoteRestException
	{
		return handleRequest(action, false);
	}

	public String handleRequest(String action, boolean delegated) throws ClientException, RemoteRestException
	{
		throw new InvalidActionClientException(getActionNotFoundMessage(action));
	}

	protected void addActionHelp(List<ActionHelp> actionHelps)
	{
	}

	public static String getActionNotFoundMessage(String action)
	{
		return "Action " + CliUtils.quoteString(action) + " not found. Use --help to list the valid actions.";
	}

	public DefaultRequestHelper getRequestHelper()
	{
		return new DefaultRequestHelper(this, null);
	}

	public DefaultCrossClientHelper getCrossClientHelper()
	{
		if(crossClientHelper == null)
		{
			crossClientHelper = new DefaultCrossClientHelper(this);
		}
		return crossClientHelper;
	}

	public String getLicenseRestRequest()
	{
		return "/rest/license";
	}

	public String getLicenseAddonKey()
	{
		return "";
	}

	// ******************************************************************************************************************
	// PARAMETERS

	protected void addParameters()
	{
		parameterList.add(new Switch("help", JSAP.NO_SHORTFLAG, "help", "Prints this help."));
		addOption("action", "The action to run.");
		addOption("file", "Output file for the data of an action; the file of lines or CSV rows for a run.");
		parameterList.add(new Switch("append", JSAP.NO_SHORTFLAG, "append", "Append to the output file."));
		parameterList.add(new Switch("clearFileBeforeAppend", JSAP.NO_SHORTFLAG, "clearFileBeforeAppend", "Empty the files that the lines of a run append to (--file with --append) before the run."));
		addOption("encoding", "Character encoding of files. Defaults to UTF-8.");
		addOption("columns", "Comma separated list of CSV column names or numbers (from 1) to keep.");
		addIntegerOption("outputFormat", "Output format of an action.", 1);
		addOption("dateFormat", "Format of dates given and shown, like yyyy-MM-dd.");
		addIntegerOption("limit", "Maximum number of entries in a list.", Integer.MAX_VALUE);
		addOption("regex", "Regular expression that a name must match.");
		addOption("comment", "Comment.");
		addOption("value", "Value that runIf matches with regex.");
		addOption("options", "Comma separated list of action options.");
		addOption("input", "Lines of actions to run, one a line.");
		addOption("common", "Parameters added to every line of a run.");
		addOption("findReplace", "Comma separated list of find:replace pairs applied to every line of a run.");
		addOption("findReplaceRegex", "Comma separated list of regex:replacement pairs applied to every line of a run.");
		addOption("list", "Comma separated list of entries for runFromList.");
		addOption("sql", "SQL select whose rows runFromSql runs.");
		addOption("url", "JDBC URL of the database for runFromSql.");
		addOption("driver", "JDBC driver class for runFromSql.");
		addOption("dbUser", "Database user for runFromSql.");
		addOption("dbPassword", "Database password for runFromSql.");
		addOption("request", "Request path on the server for renderRequest.");
		addOption("requestType", "Request type for renderRequest: GET, POST, PUT or DELETE. Defaults to GET.");
		addOption("data", "Request body for renderRequest.");
		for(String name : new String[] {"continue", "quiet", "simulate", "replace", "verbose"})
		{
			parameterList.add(new Switch(name, JSAP.NO_SHORTFLAG, name, StringUtils.capitalize(name) + "."));
		}
	}

	protected void addParametersForCredentials()
	{
		addParametersForCredentialsAtlassianCloud();
	}

	protected void addParametersForCredentialsAtlassianCloud()
	{
		addOption("server", "Server URL.");
		addOption("user", "User name for the server.");
		addOption("password", "Password of the user.");
		addOption("token", "Personal access token for the server.");
	}

	public void addOption(String name, String help)
	{
		parameterList.add(new FlaggedOption(name, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, name, help));
	}

	public void addLongOption(String name, String help)
	{
		parameterList.add(new FlaggedOption(name, JSAP.LONG_PARSER, JSAP.NO_DEFAULT, JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, name, help));
	}

	public void addIntegerOption(String name, String help, int defaultValue)
	{
		parameterList.add(new FlaggedOption(name, JSAP.INTEGER_PARSER, Integer.toString(defaultValue), JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, name, help));
	}

	protected JSAP getJsap()
	{
		if(jsap == null)
		{
			jsap = new JSAP();
			addParameters();
			addParametersForCredentials();
			try
			{
				for(Parameter parameter : parameterList)
				{
					jsap.registerParameter(parameter);
				}
			}
			catch(JSAPException exception)
			{
				throw new IllegalStateException(exception);
			}
		}
		return jsap;
	}

	/**
	 * Parses the arguments into this client, keeping the credentials it has for those not given. Runs no action.
	 */
	public void parseArguments(String... args) throws ClientException
	{
		jsapResult = getJsap().parse(args);
		if(!jsapResult.success())
		{
			StringBuilder message = new StringBuilder("Invalid parameters.");
			for(Iterator<?> errors = jsapResult.getErrorMessageIterator(); errors.hasNext(); )
			{
				message.append(' ').append(errors.next());
			}
			throw new ClientException(message.toString());
		}
		server = StringUtils.defaultIfBlank(getStringOrNull("server"), server);
		user = StringUtils.defaultIfBlank(getStringOrNull("user"), user);
		password = StringUtils.defaultIfBlank(getStringOrNull("password"), password);
		token = StringUtils.defaultIfBlank(getStringOrNull("token"), token);
	}

	public JSAPResult getJsapResult()
	{
		return jsapResult;
	}

	public String getString(String name)
	{
		return StringUtils.defaultString(getStringOrNull(name));
	}

	public String getStringOrNull(String name)
	{
		Object value = jsapResult == null || !jsapResult.contains(name) ? null : jsapResult.getObject(name);
		return value == null ? null : value.toString();
	}

	public String getRequiredString(String name) throws ClientException
	{
		return getRequiredString(name, name);
	}

	public String getRequiredString(String name, String otherName) throws ClientException
	{
		verifyRequired(name, otherName);
		return StringUtils.isNotBlank(getString(name)) ? getString(name) : getString(otherName);
	}

	public void verifyRequired(String name, String otherName) throws ClientException
	{
		if(StringUtils.isBlank(getString(name)) && StringUtils.isBlank(getString(otherName)))
		{
			throw new ClientException("Missing required parameter: " + (name.equals(otherName) ? name : name + " or " + otherName) + ".");
		}
	}

	public int getInteger(String name)
	{
		return jsapResult.getInt(name);
	}

	public Long getLongOrNull(String name)
	{
		return jsapResult.contains(name) ? jsapResult.getLong(name) : null;
	}

	public Long getRequiredLong(String name) throws ClientException
	{
		verifyRequired(name, name);
		return getLongOrNull(name);
	}

	public Pattern getRegexPattern()
	{
		return StringUtils.isBlank(getString("regex")) ? null : Pattern.compile(getString("regex"));
	}

	public boolean hasOption(String option)
	{
		return Arrays.asList(getString("options").trim().split("\\s*,\\s*")).contains(option);
	}

	public boolean getVerbose()
	{
		return jsapResult != null && jsapResult.userSpecified("verbose");
	}

	public PrintStream getOut()
	{
		return System.out;
	}

	public DateFormatHelper getDateFormatHelper()
	{
		return new DateFormatHelper(getString("dateFormat"));
	}

	// ******************************************************************************************************************
	// SERVER

	public String getServer()
	{
		return server;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	public String getToken()
	{
		return token;
	}

	public void verifyRequiredServer() throws ClientException
	{
		if(StringUtils.isBlank(server))
		{
			throw new ClientException("Missing required parameter: server.");
		}
	}

	public void verifyRequiredTokenOrPassword() throws ClientException
	{
		if(StringUtils.isBlank(token) && (StringUtils.isBlank(user) || StringUtils.isBlank(password)))
		{
			throw new ClientException("Missing required parameters: user and password, or token.");
		}
	}

	public boolean isCloudAddress()
	{
		String host = server == null ? null : URI.create(server.trim()).getHost();
		return host != null && host.toLowerCase().endsWith(".atlassian.net");
	}

	/**
	 * Hands this client's server and credentials, and its parameters, to a client that works for it.
	 */
	public void setInfoForDelegatedClient(DefaultRemoteClient client) throws ClientException, RemoteRestException
	{
		copyCredentials(client);
		client.jsapResult = jsapResult;
	}

	protected void copyCredentials(DefaultRemoteClient client)
	{
		client.server = server;
		client.user = user;
		client.password = password;
		client.token = token;
	}

	/**
	 * Makes this new client run a line for its parent: the parent's server, credentials and replacement variables.
	 */
	public void cloneClient(DefaultRemoteClient parent)
	{
		parent.copyCredentials(this);
		replaceMap = parent.replaceMap;
		parentClient = parent;
	}

	public DefaultRemoteClient getParentClient()
	{
		return parentClient;
	}

	public String getClientInfo() throws ClientException, RemoteRestException
	{
		StringBuilder buffer = new StringBuilder();
		PrettyUtils.appendLine(buffer, "Client", getClientName());
		PrettyUtils.appendLine(buffer, "Name", getClass().getName());
		PrettyUtils.appendLine(buffer, "Java", System.getProperty("java.version"));
		return standardFinishNew("Client information", buffer);
	}

	public String renderRequest() throws ClientException, RemoteRestException
	{
		return getRequestHelper().renderRequest(getRequiredString("request"), getString("requestType"), getString("data"));
	}

	public ActionHelp actionHelpForValidateLicense()
	{
		return new ActionHelp("validateLicense", "Validate the license of this client.", "", "");
	}

	public ActionHelp actionHelpForGetClientInfo()
	{
		return new ActionHelp("getClientInfo", "Get information about this client.", "", "file, append, encoding");
	}

	public ActionHelp actionHelpForRenderRequest()
	{
		return new ActionHelp("renderRequest", "Make a REST request on a path of the server and show the body of the answer.", "request",
				"requestType, data, file, append, encoding");
	}

	// ******************************************************************************************************************
	// OUTPUT

	public boolean isExistingFileWithAppend()
	{
		File file = new File(getString("file"));
		return jsapResult.userSpecified("append") && file.isFile() && file.length() > 0;
	}

	public String standardFinishNew(String message, boolean hasData, StringBuilder csv) throws ClientException, RemoteRestException
	{
		return finish(message, hasData ? selectColumns(csv.toString()) : "");
	}

	public String standardFinishNew(String message, StringBuilder text) throws ClientException, RemoteRestException
	{
		return finish(message, text.toString());
	}

	protected String finish(String message, String data) throws ClientException
	{
		if(StringUtils.isBlank(getString("file")))
		{
			return data.isEmpty() ? message : message + "\n" + StringUtils.removeEnd(data, "\n");
		}
		File file = new File(getString("file"));
		try
		{
			Files.writeString(file.toPath(), data, getCharset(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					jsapResult.userSpecified("append") ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
		}
		catch(IOException exception)
		{
			throw new ClientException("Unable to write file " + file.getAbsolutePath() + ": " + exception.getMessage());
		}
		return message + " written to file: " + file.getAbsolutePath();
	}

	public Charset getCharset()
	{
		return Charset.forName(StringUtils.defaultIfBlank(getString("encoding"), "UTF-8"));
	}

	/**
	 * Keeps the CSV columns that --columns names, by header or by number from 1.
	 */
	protected String selectColumns(String csv) throws ClientException
	{
		if(StringUtils.isBlank(getString("columns")))
		{
			return csv;
		}
		try(CSVParser parser = CSVParser.parse(csv, CSVFormat.DEFAULT))
		{
			List<CSVRecord> records = parser.getRecords();
			List<Integer> indexes = new ArrayList<>();
			for(String column : CsvUtilities.csvDataAsListWithSingleQuote(getString("columns")))
			{
				int index = StringUtils.isNumeric(column) ? Integer.parseInt(column) - 1 : records.get(0).toList().indexOf(column);
				if(index < 0 || index >= records.get(0).size())
				{
					throw new ClientException("Column " + CliUtils.quoteString(column) + " not found.");
				}
				indexes.add(index);
			}
			StringBuilder buffer = new StringBuilder();
			CSVPrinter printer = new CSVPrinter(buffer, CSVFormat.DEFAULT.builder().setQuoteMode(QuoteMode.ALL).setRecordSeparator('\n').get());
			for(CSVRecord record : records)
			{
				for(int index : indexes)
				{
					printer.print(index < record.size() ? record.get(index) : "");
				}
				printer.println();
			}
			return buffer.toString();
		}
		catch(IOException exception)
		{
			throw new ClientException(exception.getMessage());
		}
	}

	// ******************************************************************************************************************
	// RUN

	public RunHelper getRunHelper()
	{
		return new RunHelper(this);
	}

	public DatabaseParameters getDatabaseParameters()
	{
		return new DatabaseParameters(getString("driver"), getString("url"), getString("dbUser"), getString("dbPassword"), getString("sql"));
	}

	/**
	 * Reads the lines of a run: from --input, else from --file.
	 */
	public void runFromSetUp() throws ClientException, RemoteRestException
	{
		runFromLineList = new ArrayList<>();
		if(StringUtils.isNotBlank(getString("input")))
		{
			runFromLineList.addAll(getString("input").lines().toList());
		}
		else if(StringUtils.isNotBlank(getString("file")))
		{
			try
			{
				runFromLineList.addAll(Files.readAllLines(new File(getString("file")).toPath(), getCharset()));
			}
			catch(IOException exception)
			{
				throw new ClientException("Unable to read file " + getString("file") + ": " + exception.getMessage());
			}
		}
		if(jsapResult.userSpecified("clearFileBeforeAppend"))
		{
			clearFilesAppendedTo(runFromLineList);
		}
	}

	/**
	 * Empties the files that lines write to with --file and --append.
	 */
	protected void clearFilesAppendedTo(List<String> lines) throws ClientException
	{
		for(String line : lines)
		{
			List<String> args = Arrays.asList(tokenize(line));
			int index = args.indexOf("--file");
			if(args.contains("--append") && index >= 0 && index + 1 < args.size())
			{
				try
				{
					Files.write(new File(args.get(index + 1)).toPath(), new byte[0]);
				}
				catch(IOException exception)
				{
					throw new ClientException("Unable to clear file " + args.get(index + 1) + ": " + exception.getMessage());
				}
			}
		}
	}

	public List<String> getRunFromLineList()
	{
		return runFromLineList;
	}

	public Map<String, String> getReplaceMap()
	{
		return replaceMap;
	}

	/**
	 * Replaces @name@ by the replacement variables, then applies --findReplace and --findReplaceRegex.
	 */
	public String findReplace(String line) throws ClientException
	{
		for(Map.Entry<String, String> entry : replaceMap.entrySet())
		{
			line = line.replace("@" + entry.getKey() + "@", StringUtils.defaultString(entry.getValue()));
		}
		for(String pair : CsvUtilities.csvDataAsListWithSingleQuote(getString("findReplace")))
		{
			line = line.replace(StringUtils.substringBefore(pair, ":"), StringUtils.substringAfter(pair, ":"));
		}
		for(String pair : CsvUtilities.csvDataAsListWithSingleQuote(getString("findReplaceRegex")))
		{
			line = line.replaceAll(StringUtils.substringBefore(pair, ":"), StringUtils.substringAfter(pair, ":"));
		}
		return line;
	}

	/**
	 * Splits a line into arguments at white space; a value in single or double quotes may hold white space.
	 */
	protected static String[] tokenize(String line)
	{
		return new StringTokenizer(line, StringMatcherFactory.INSTANCE.splitMatcher(), StringMatcherFactory.INSTANCE.quoteMatcher()).getTokenArray();
	}

	public boolean isActionLine(String line, boolean quiet)
	{
		return StringUtils.isNotBlank(line) && !line.trim().startsWith("#");
	}

	public String updateLineWithCommon(String line)
	{
		return StringUtils.isBlank(getString("common")) ? line : line + " " + getString("common");
	}

	/**
	 * Runs one line in a new client; with simulate only prints it.
	 *
	 * @return true when the line ran without error
	 */
	public boolean doSingleRunLine(String line, boolean quiet, boolean simulate)
	{
		if(simulate)
		{
			getOut().println("Simulate: " + line);
			return true;
		}
		try
		{
			DefaultRemoteClient client = (DefaultRemoteClient) getNewClient();
			client.parseArguments(tokenize(line));
			String result = client.handleRequest(client.getRequiredString("action"), true);
			if(!quiet)
			{
				getOut().println(result);
			}
			return true;
		}
		catch(ClientException | RemoteRestException exception)
		{
			getOut().println("Error in line: " + line + "\n" + exception.getMessage());
			return false;
		}
	}

	public String getRunActionCompletionMessage(TrackingCounts counts, boolean quiet) throws ClientException
	{
		String message = counts.getGoodCount() + " actions were successful, " + counts.getBadCount() + " failed.";
		if(!counts.noBad())
		{
			throw new ClientException("Run completed with errors. " + message);
		}
		return "Run completed successfully. " + message;
	}

	// ******************************************************************************************************************
	// MAIN

	/**
	 * Parses the arguments and runs the action, printing its result or the error.
	 */
	public ExitCode doWork(String[] args)
	{
		try
		{
			parseArguments(args);
		}
		catch(ClientException exception)
		{
			System.err.println(exception.getMessage());
			System.err.println(getUsage());
			return ExitCode.PARAMETER_PROBLEM;
		}
		if(jsapResult.userSpecified("help") || StringUtils.isBlank(getString("action")))
		{
			getOut().println(getHelp());
			return jsapResult.userSpecified("help") ? ExitCode.SUCCESS : ExitCode.PARAMETER_PROBLEM;
		}
		try
		{
			if(!isValidAction(getString("action")))
			{
				throw new InvalidActionClientException(getActionNotFoundMessage(getString("action")));
			}
			getOut().println(handleRequest(getString("action")));
			return ExitCode.SUCCESS;
		}
		catch(ClientException exception)
		{
			System.err.println("Client error: " + exception.getMessage());
			return ExitCode.CLIENT_EXCEPTION;
		}
		catch(RemoteRestException exception)
		{
			System.err.println("Remote error: " + exception.getMessage());
			return ExitCode.REMOTE_EXCEPTION;
		}
	}

	protected String getUsage()
	{
		return "Usage: " + getClientName() + " --action ACTION [--server URL --user USER --password PASSWORD] [parameters]";
	}

	protected String getHelp()
	{
		StringBuilder buffer = new StringBuilder(getUsage()).append("\n\nParameters:\n").append(getJsap().getHelp()).append("\nActions:\n\n");
		List<ActionHelp> actionHelps = new ArrayList<>();
		addActionHelp(actionHelps);
		for(ActionHelp actionHelp : actionHelps)
		{
			buffer.append(actionHelp).append('\n');
		}
		return buffer.toString();
	}
}
