package com.galdalin.tempo.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient.ExitCode;
import org.swift.common.cli.DefaultRemoteClient;

public class TempoClientTest
{
	/**
	 * Runs doWork, returning its exit code and what it printed.
	 */
	static String doWork(DefaultRemoteClient client, String... args)
	{
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		System.setErr(new PrintStream(buffer, true));
		try
		{
			return client.doWork(args).name() + "\n" + buffer;
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
	}

	@Test
	public void getClientInfoNamesTheClient()
	{
		assertTrue(doWork(new TempoClient(new Base()), "--action", "getClientInfo").matches("(?s)SUCCESS\n.*Client: tempo\n.*"));
		assertTrue(doWork(new TempoCloudClient(new Base()), "--action", "getClientInfo").contains("Client: tempocloud\n"));
	}

	@Test
	public void unknownActionIsAnError()
	{
		String result = doWork(new TempoClient(new Base()), "--action", "noSuchAction");
		assertTrue(result, result.startsWith(ExitCode.CLIENT_EXCEPTION.name()));
		assertTrue(result, result.contains("Action 'noSuchAction' not found."));
	}

	@Test
	public void helpListsEveryActionWithItsHelp()
	{
		String result = doWork(new TempoClient(new Base()), "--help");
		assertTrue(result.startsWith("SUCCESS\nUsage: "));
		for(TempoClient.Action action : TempoClient.Action.values())
		{
			assertTrue(action.name(), result.toLowerCase().contains("\n" + action.name().toLowerCase() + "\n\t"));
		}
		assertTrue(result.contains("addAccount\n\tAdd an account.\n\tRequired parameters: account or name, lead\n"));
	}

	@Test
	public void missingOrUnknownParametersAreErrors()
	{
		assertEquals(ExitCode.PARAMETER_PROBLEM.name(), doWork(new TempoClient(new Base()), "--action", "getClientInfo", "--bogus").split("\n")[0]);
		assertTrue(doWork(new TempoClient(new Base()), "--action", "getTeamList").contains("Missing required parameter: server."));
		assertTrue(doWork(new TempoClient(new Base()), "--action", "getTeamList", "--server", "http://localhost:1", "--user", "admin")
				.contains("Missing required parameters: user and password, or token."));
	}
}
