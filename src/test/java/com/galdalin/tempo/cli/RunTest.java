/*
 * Runs the run family of actions on clients prepared by runClient and captures what they print:
 * run, runIf, runFromList, runFromCsv, runFromSql, and the runFrom...List actions of the team,
 * member, worklog and account helpers. Input lines come from --input text, a temp file, a CSV file
 * or an H2 in-memory query. Several checks pass the simulate flag, so each line is printed as
 * "Simulate: ..." after its @...@ variables, --common text, find-replace and quoting are applied.
 * Lines that really run go through the full request path, licence check included, and
 * failedLineStopsTheRunUnlessContinue depends on that.
 */
package com.galdalin.tempo.cli;

import static com.galdalin.tempo.cli.TempoClientTest.capture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;
import org.swift.common.cli.CliClient.ClientException;

public class RunTest extends StandInTestBase
{
	/**
	 * A comment line and a blank line sit between the two action lines; the run reports 2 actions,
	 * so neither is counted.
	 */
	static final String TWO_LINES = "--action getClientInfo --comment 'a \"b\"'\n# a comment\n\n--action getServerInfo --outputFormat \"2\"";

	/**
	 * A client set up for a run action, as handleRequest sets it up after the licence check.
	 */
	static TempoClient runClient(String... args) throws Exception
	{
		TempoClient client = client(args);
		// client() only parses the arguments, so this step is what readies the client for the run
		// helper.
		client.runFromSetUp();
		return client;
	}

	static File tempFile(String prefix, String content) throws Exception
	{
		File file = File.createTempFile(prefix, ".txt");
		// Each temp file is deleted when the JVM exits.
		file.deleteOnExit();
		Files.writeString(file.toPath(), content);
		return file;
	}

	@Test
	public void runRunsEachActionLine() throws Exception
	{
		// The first flag of run continues past failures and the third simulates; with all three
		// off, both lines really execute.
		TempoClient client = runClient("--input", TWO_LINES);
		String result = capture(() -> client.getRunHelper().run(false, false, false));
		assertTrue(result, result.startsWith("Run completed successfully. 2 actions were successful, 0 failed.\n"));
		assertTrue(result, result.contains("Client: tempo\n"));
		assertTrue(result, result.contains("serverTitle: Jira stand-in\n"));
	}

	@Test
	public void runReadsLinesFromFileAndClearsTheFilesTheyAppendTo() throws Exception
	{
		File output = tempFile("run output", "old\n");
		// The file's first line appends getClientInfo output to the output file, and TWO_LINES
		// follows, making three actions.
		File file = tempFile("run", "--action getClientInfo --append --file \"" + output.getPath() + "\"\n" + TWO_LINES);
		// --clearFileBeforeAppend empties the output file before the first append, so "old" is
		// gone and the file starts with the client information.
		TempoClient client = runClient("--file", file.getPath(), "--clearFileBeforeAppend");
		assertTrue(capture(() -> client.getRunHelper().run(false, true, false)).startsWith("Run completed successfully. 3 actions"));
		assertTrue(Files.readString(output.toPath()).startsWith("Client: tempo\n"));
	}

	@Test
	public void runIfRunsOnlyWhenValueMatches() throws Exception
	{
		// runIf matches its first argument against the pattern and runs the lines only on a match.
		TempoClient client = runClient("--input", TWO_LINES, "--value", "yes-1", "--regex", "yes.*");
		assertTrue(capture(() -> client.getRunHelper().runIf("yes-1", client.getRegexPattern(), false, true, false))
				.startsWith("Run completed successfully. 2 actions"));
		// "no" does not match yes.*, so nothing runs and only the explanatory line is printed.
		assertEquals("Value 'no' does not match 'yes.*'. No lines run.\n", capture(() -> client.getRunHelper().runIf("no", client.getRegexPattern(), false, true, false)));
	}

	@Test
	public void runFromListReplacesEntry() throws Exception
	{
		// @entry@ is replaced by each list entry in turn; the single quotes keep "be, ta" as one
		// entry, so its comma survives and the quotes are dropped.
		TempoClient client = runClient("--input", "--action getTeam --team @entry@", "--list", "alpha,'be, ta'");
		String result = capture(() -> client.getRunHelper().runFromList(false, false, true));
		assertTrue(result, result.contains("Simulate: --action getTeam --team alpha\nSimulate: --action getTeam --team be, ta\n"));
	}

	@Test
	public void runFromCsvRunsARowALine() throws Exception
	{
		// The header row names the parameters. Empty cells, as in the second data row, are left
		// out of that row's line, and the quoted "Customer, one" stays one value.
		File file = tempFile("run", "action,customer,name\naddCustomer,C1,\"Customer, one\"\ngetCustomerList,,\n");
		// --common takes "--continue" as its value and appends it to every generated line.
		TempoClient client = runClient("--file", file.getPath(), "--common", "--continue");
		String result = capture(() -> client.getRunHelper().runFromCsv(false, false, true));
		assertTrue(result, result.contains("Simulate: --action \"addCustomer\" --customer \"C1\" --name \"Customer, one\" --continue\n"
				+ "Simulate: --action \"getCustomerList\" --continue\n"));
	}

	@Test
	public void runFromSqlRunsARowALine() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps this named in-memory database alive after connections close, so
		// the run helper's own connection sees the table created here.
		String url = "jdbc:h2:mem:runtest;DB_CLOSE_DELAY=-1";
		try(Connection connection = DriverManager.getConnection(url, "sa", ""))
		{
			connection.createStatement().execute("create table teams(name varchar(20)); insert into teams values ('Red'), ('Blue')");
			TempoClient client = runClient("--url", url, "--dbUser", "sa", "--driver", "org.h2.Driver",
					"--sql", "select 'getTeam' as \"action\", name as \"team\" from teams order by name");
			String result = capture(() -> client.getRunHelper().runFromSql(client.getDatabaseParameters(), false, false, true));
			assertTrue(result, result.contains("Simulate: --action \"getTeam\" --team \"Blue\"\nSimulate: --action \"getTeam\" --team \"Red\"\n"));
			TempoClient badClient = runClient("--url", url, "--sql", "select * from missing");
			// A query on a missing table must fail with a client error starting "SQL error: ".
			assertFailure(() -> badClient.getRunHelper().runFromSql(badClient.getDatabaseParameters(), false, false, true), "SQL error: ");
		}
	}

	@Test
	public void runFromObjectListsReplaceTheirVariables() throws Exception
	{
		client().getTeamHelper().addTeam("Run team", "", "admin", "", "");
		client().getMemberHelper().addMembers("Run team", "tester", "", "", 100, "", "", false);
		client().getAccountHelper().addAccount("RUNACC", "Run account", "admin", "", "", "", "", false, false);
		String worklog = client().getWorklogHelper().addWorklog("SUP-1", "2024-05-02", "1h", "", "", "run", "tester", "RUNACC");
		// Stripping every non-digit from "Worklog entry added with id N." leaves just N.
		String worklogId = worklog.replaceAll("\\D", "");

		// The regex limits the teams to Run team, hence exactly 1 action, and @teamId@ becomes its
		// numeric id.
		TempoClient teams = runClient("--input", "--action getTeam --team @team@ --comment @teamId@", "--simulate", "--regex", "Run.*");
		assertTrue(capture(() -> teams.getTeamHelper().runFromTeamList(Integer.MAX_VALUE, teams.getRegexPattern()))
				.matches("(?s)Run completed successfully. 1 actions.*Simulate: --action getTeam --team Run team --comment \\d+\n"));
		TempoClient members = runClient("--input", "--action getMember --team 'Run team' --name @member@ --comment @memberId@", "--simulate");
		assertTrue(capture(() -> members.getMemberHelper().runFromMemberList("Run team", Integer.MAX_VALUE, null))
				.matches("(?s).*Simulate: --action getMember --team 'Run team' --name tester --comment \\d+\n"));
		TempoClient worklogs = runClient("--input", "--action removeWorklog --id @worklogId@", "--simulate");
		// The filters (user tester, project SUP, account RUNACC) narrow the list to the worklog
		// created above.
		assertTrue(capture(() -> worklogs.getWorklogHelper().runFromWorklogList("", "tester", "SUP", "", "RUNACC", "", "", Integer.MAX_VALUE, null))
				.contains("Simulate: --action removeWorklog --id " + worklogId + "\n"));
		TempoClient accounts = runClient("--input", "--action getAccount --account @account@ --comment '@accountName@ @accountId@'", "--simulate", "--regex", "Run.*");
		assertTrue(capture(() -> accounts.getAccountHelper().runFromAccountList(Integer.MAX_VALUE, accounts.getRegexPattern()))
				.matches("(?s).*Simulate: --action getAccount --account RUNACC --comment 'Run account \\d+'\n"));
	}

	@Test
	public void failedLineStopsTheRunUnlessContinue() throws Exception
	{
		// The first line fails on an invalid output format, the second fails the licence check
		// when it really runs, and the third succeeds.
		String lines = "--action getServerInfo --outputFormat x\n--action getCustomerList\n--action getClientInfo";
		TempoClient stop = runClient("--input", lines);
		// Without continue, the run stops at the first failure: 0 successful, 1 failed, and
		// getClientInfo never runs, so its output is absent.
		String result = assertFailure(() -> stop.getRunHelper().run(false, false, false), "Run completed with errors. 0 actions were successful, 1 failed.");
		assertFalse(result, result.contains("Client: tempo"));
		TempoClient cont = runClient("--input", lines);
		// With continue, all three lines run, giving 1 success and 2 failures, and the licence
		// message is printed along the way.
		result = assertFailure(() -> cont.getRunHelper().run(true, false, false), "Run completed with errors. 1 actions were successful, 2 failed.");
		assertTrue(result, result.contains("No valid license for add-on org.swift.jira.cli"));
		assertTrue(result, result.contains("Client: tempo"));
	}

	@Test
	public void commonAndFindReplaceChangeEachLine() throws Exception
	{
		// The --common value "--regex 'a b'" is a single argument appended to every line. XX:Team
		// is a literal replacement, and X(\d):Y$1 reuses the captured digit, so X1 becomes Y1.
		TempoClient client = runClient("--input", "--action getTeam --team XX\n--action getTeam --team X1", "--common", "--regex 'a b'",
				"--findReplace", "XX:Team", "--findReplaceRegex", "X(\\d):Y$1", "--simulate");
		assertTrue(capture(() -> client.getRunHelper().run(false, false, true))
				.contains("Simulate: --action getTeam --team Team --regex 'a b'\nSimulate: --action getTeam --team Y1 --regex 'a b'\n"));
	}

	/**
	 * Asserts that the call fails with a client error that starts with the message, returning what it printed.
	 */
	static String assertFailure(TempoClientTest.Call call, String message) throws Exception
	{
		return capture(() ->
		{
			try
			{
				call.run();
				// fail throws an AssertionError, which the ClientException catch does not take, so
				// a call that succeeds fails the test; any other exception type also escapes.
				fail("No error: " + message);
			}
			catch(ClientException exception)
			{
				assertTrue(exception.getMessage(), exception.getMessage().startsWith(message));
			}
			return "";
		});
	}
}
