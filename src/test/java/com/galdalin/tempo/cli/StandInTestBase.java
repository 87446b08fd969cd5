package com.galdalin.tempo.cli;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.standin.JiraTempoStandIn;

/**
 * Starts the stand-in server for a test class and sets clients up behind the licence check, as handleRequest has
 * them after it.
 */
public abstract class StandInTestBase
{
	protected static JiraTempoStandIn server;

	@BeforeClass
	public static void startServer() throws IOException
	{
		// Port 0 lets the server take a free port, and getServerUrl reads the one it got. One
		// server serves every method of a test class, so data added by one method is seen by the
		// others.
		server = JiraTempoStandIn.start(0);
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	protected static String getServerUrl()
	{
		return "http://localhost:" + server.getPort();
	}

	/**
	 * A client with the arguments parsed, logged in as admin.
	 */
	protected static TempoClient client(String... args) throws ClientException
	{
		// The login comes first and the test's own arguments after. Only parsing happens here; no
		// request is sent.
		List<String> all = new ArrayList<>(Arrays.asList("--server", getServerUrl(), "--user", "admin", "--password", "admin"));
		all.addAll(Arrays.asList(args));
		TempoClient client = new TempoClient(new Base());
		client.parseArguments(all.toArray(new String[0]));
		return client;
	}
}
