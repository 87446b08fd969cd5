/*
 * Drives the Tempo clients through their command line entry point and through single calls,
 * checking exit codes, printed text, help, parameter checks, REST rendering and CSV file output.
 * Most checks go through doWork, which runs a client's doWork with standard output and error
 * captured into one string that starts with the exit code's name.
 */
package com.galdalin.tempo.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;
import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.ExitCode;
import org.swift.common.cli.DefaultRemoteClient;

public class TempoClientTest extends StandInTestBase
{
	interface Call
	{
		String run() throws Exception;
	}

	/**
	 * Runs the action, returning its result followed by what it printed.
	 */
	static String capture(Call call) throws Exception
	{
		// Both streams are saved first and put back in the finally block, so a failing call cannot
		// leave later tests printing into this buffer.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Out and err share one autoflushing buffer, so the captured text keeps the order in which
		// the two were written.
		System.setOut(new PrintStream(buffer, true));
		System.setErr(new PrintStream(buffer, true));
		try
		{
			// The call runs before the buffer is read, because the concatenation is evaluated left
			// to right, so everything the call printed is included.
			return call.run() + "\n" + buffer;
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
	}

	/**
	 * Runs doWork, returning its exit code and what it printed.
	 */
	static String doWork(DefaultRemoteClient client, String... args) throws Exception
	{
		// The exit code's name comes first, e.g. "SUCCESS" then a line break and the printed text,
		// which is what the tests match on.
		return capture(() -> client.doWork(args).name());
	}

	@Test
	public void getClientInfoNamesTheClient() throws Exception
	{
		// (?s) lets the dot cross line breaks, so the client line may appear anywhere after the
		// exit code.
		assertTrue(doWork(new TempoClient(new Base()), "--action", "getClientInfo").matches("(?s)SUCCESS\n.*Client: tempo\n.*"));
		assertTrue(doWork(new TempoCloudClient(new Base()), "--action", "getClientInfo").contains("Client: tempocloud\n"));
	}

	@Test
	public void unknownActionIsAnError() throws Exception
	{
		String result = doWork(new TempoClient(new Base()), "--action", "noSuchAction");
		assertTrue(result, result.startsWith(ExitCode.CLIENT_EXCEPTION.name()));
		assertTrue(result, result.contains("Action 'noSuchAction' not found."));
	}

	@Test
	public void helpListsEveryActionWithItsHelp() throws Exception
	{
		String result = doWork(new TempoClient(new Base()), "--help");
		assertTrue(result.startsWith("SUCCESS\nUsage: "));
		for(TempoClient.Action action : TempoClient.Action.values())
		{
			// Both sides are lowercased, so an enum constant matches its action name whatever its
			// case; the name must stand alone on a line with tab-indented help after it.
			assertTrue(action.name(), result.toLowerCase().contains("\n" + action.name().toLowerCase() + "\n\t"));
		}
		assertTrue(result.contains("addAccount\n\tAdd an account.\n\tRequired parameters: account or name, lead\n"));
	}

	@Test
	public void missingOrUnknownParametersAreErrors() throws Exception
	{
		// An undeclared switch makes parsing fail, so the exit code is checked on the first line
		// whatever else is printed.
		assertEquals(ExitCode.PARAMETER_PROBLEM.name(), doWork(new TempoClient(new Base()), "--action", "getClientInfo", "--bogus").split("\n")[0]);
		assertTrue(doWork(new TempoClient(new Base()), "--action", "getTeamList").contains("Missing required parameter: server."));
		// A server with a user but no password or token still fails the credential check.
		assertTrue(doWork(new TempoClient(new Base()), "--action", "getTeamList", "--server", "http://localhost:1", "--user", "admin")
				.contains("Missing required parameters: user and password, or token."));
	}

	@Test
	public void renderRequestGivesTheAnswersBody() throws Exception
	{
		// The customer posted here must show up in the list read on the next line.
		String added = client("--request", "/rest/tempo-accounts/1/customer", "--requestType", "post", "--data", "{\"key\":\"RR\",\"name\":\"Rendered\"}").renderRequest();
		assertTrue(added, added.matches("\\{.*\"key\":\"RR\".*}"));
		String list = client("--request", "/rest/tempo-accounts/1/customer").renderRequest();
		assertTrue(list, list.matches("\\[\\{.*\"name\":\"Rendered\".*}]"));
		assertTrue(client().getRequestHelper().renderRequest("/rest/api/2/project/DEMO", "", "").contains("\"key\":\"DEMO\""));
	}

	@Test
	public void listOutputGoesToFileWithChosenColumns() throws Exception
	{
		client().getCustomerHelper().addCustomer("OUT", "Output, \"quoted\"", false, false);
		File file = File.createTempFile("customers", ".csv");
		// The temporary file is removed so that the first, non-appending write creates it;
		// deleteOnExit removes it when the JVM ends.
		file.delete();
		file.deleteOnExit();
		Pattern output = Pattern.compile("Output.*");
		String first = client("--file", file.getPath(), "--columns", "Key,3").getCustomerHelper().getCustomerList(Integer.MAX_VALUE, output);
		assertEquals("1 customers in list written to file: " + file.getAbsolutePath(), first);
		// Appending to a file that already holds data adds no header row; column 2 is the Key
		// column, so only the key is written.
		client("--file", file.getPath(), "--append", "--columns", "2").getCustomerHelper().getCustomerList(1, output);
		// The quotes in the name are doubled, and its comma stays inside the quoted field.
		assertEquals("\"Key\",\"Name\"\n\"OUT\",\"Output, \"\"quoted\"\"\"\n\"OUT\"\n", Files.readString(file.toPath()));
		try
		{
			// A column name missing from the header raises a ClientException, so fail() is reached
			// only if nothing is thrown.
			client("--columns", "Nope").getCustomerHelper().getCustomerList(1, output);
			fail();
		}
		catch(ClientException exception)
		{
			assertEquals("Column 'Nope' not found.", exception.getMessage());
		}
	}
}
