/*
 * Checks the role, program, team, member, permission and worklog helpers against this class's
 * server, comparing exact list and detail text. Small helpers build and read fixtures. addTeam and
 * addWorklog create rows, id pulls the number out of "with id N.", issues reduces a worklog list
 * to its issue keys, and estimate reads an issue's remaining estimate through a raw REST request.
 * Several tests pass --dateFormat, showing dates parsed and rendered in that pattern. All tests
 * share the server, so each one uses its own team names, account keys and date windows.
 */
package com.galdalin.tempo.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.swift.common.cli.CliClient.ClientException;

/**
 * Roles, programs, teams, members, team permissions and worklogs, behind the licence check: the helpers are called
 * with the arguments TempoClient.handleRequest passes them.
 */
public class TeamsWorklogsTest extends StandInTestBase
{
	/**
	 * Used as the limit so that no list is cut short.
	 */
	private static final int ALL = Integer.MAX_VALUE;
	/**
	 * Several tests match member rows with a regex, so this header is wrapped in Pattern.quote to
	 * be matched literally.
	 */
	private static final String MEMBER_HEADER = "\"Team\",\"Team Name\",\"Id\",\"Name\",\"Display Name\",\"Type\",\"Groups\",\"Active In Jira\","
			+ "\"Role\",\"Role Name\",\"Status\",\"Availability\",\"From Date\",\"To Date\"";
	/**
	 * Permissions are listed by name, so Approve Timesheets (id 2) comes before Team Lead (id 1)
	 * and View Worklogs (id 3).
	 */
	private static final String PERMISSION_HEADER = "3 permissions in list\n\"Id\",\"Name\",\"Description\",\"Weight\",\"Groups\",\"Users\"\n"
			+ "\"2\",\"Approve Timesheets\",\"Reviews and approves the timesheets of the team members\",\"50\",\"\",\"\"\n";
	/**
	 * The row stops before its groups and users columns, which each test appends as they change.
	 */
	private static final String TEAM_LEAD = "\"1\",\"Team Lead\",\"Manages the team, its members and its permissions\",\"100\",";
	private static final String VIEW_WORKLOGS = "\n\"3\",\"View Worklogs\",\"Browses the worklogs of the team members\",\"10\",\"\",\"\"";
	private static final String NO_CHANGE = "There were no permission changes needed based on the parameters specified.";

	interface Call
	{
		String run() throws Exception;
	}

	/**
	 * The result of the call, then what it printed.
	 */
	private static String capture(Call call) throws Exception
	{
		// The original stream is kept so that the finally block can restore it even when the call
		// throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Auto-flush and UTF-8 make sure the buffer holds everything printed, including non-ASCII
		// display names, before it is decoded.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try
		{
			// The call runs before the buffer is read, so the printed text follows its result
			// after one newline.
			return call.run() + "\n" + buffer.toString("UTF-8");
		}
		finally
		{
			System.setOut(out);
		}
	}

	/**
	 * The number in a message like "... added with id 12.".
	 */
	private static long id(String message)
	{
		// find rather than matches, so the id may sit anywhere in the message, e.g. "Team 'X'
		// added with id 12." gives 12.
		Matcher matcher = Pattern.compile("with id (\\d+)\\.").matcher(message);
		// A message without an id fails here with the message shown, instead of in parseLong.
		assertTrue(message, matcher.find());
		return Long.parseLong(matcher.group(1));
	}

	private static String addTeam(String name) throws Exception
	{
		return client().getTeamHelper().addTeam(name, "", "", "", "");
	}

	private static long addWorklog(String issue, String date, String user, String account) throws Exception
	{
		// Every worklog made this way spends 1h, listed as 3600 seconds, with the comment "log "
		// plus its issue key.
		return id(client().getWorklogHelper().addWorklog(issue, date, "1h", "", "", "log " + issue, user, account));
	}

	/**
	 * The issue keys of the worklog rows, in order.
	 */
	private static String issues(String list)
	{
		StringBuilder keys = new StringBuilder();
		// The header row begins with "Issue", which is not a key, so only data rows match; rows
		// for OPS-2 and SUP-2 give "OPS-2,SUP-2".
		Matcher matcher = Pattern.compile("\n\"([A-Z]+-\\d+)\",").matcher(list);
		while(matcher.find())
		{
			keys.append(keys.length() == 0 ? "" : ",").append(matcher.group(1));
		}
		return keys.toString();
	}

	private static String worklogs(String team, String user, String project, String issue, String account, String from, String to) throws Exception
	{
		return client().getWorklogHelper().getWorklogList(team, user, project, issue, account, from, to, ALL, null);
	}

	private static String estimate(String issue) throws Exception
	{
		// --request with the issue's REST path makes renderRequest return the raw response, from
		// which the timeestimate seconds are taken.
		Matcher matcher = Pattern.compile("\"timeestimate\":(\\d+)").matcher(client("--request", "/rest/api/2/issue/" + issue).renderRequest());
		// null rather than an exception, so assertEquals reports a missing field as a mismatch.
		return matcher.find() ? matcher.group(1) : null;
	}

	@Test
	public void getRoleListShowsTheRolesSortedByName() throws Exception
	{
		// Rows come out sorted by name, not by id, and Member is the one marked default.
		assertEquals("3 roles in list\n\"Id\",\"Name\",\"Is Default\"\n\"2\",\"Developer\",\"false\"\n\"1\",\"Member\",\"true\"\n\"3\",\"Tester\",\"false\"",
				client().getRoleHelper().getRoleList(ALL, null));
		assertEquals("1 roles in list\n\"Id\",\"Name\",\"Is Default\"\n\"3\",\"Tester\",\"false\"", client().getRoleHelper().getRoleList(ALL, Pattern.compile("T.*")));
	}

	@Test
	public void getProgramListShowsTheTeamsOfEachProgram() throws Exception
	{
		// Naming a program on a new team is enough for the program list to show that team under
		// it.
		client().getTeamHelper().addTeam("Program Team", "", "", "", "Customer Services");
		assertEquals("1 programs in list\n\"Id\",\"Name\",\"Teams\"\n\"2\",\"Customer Services\",\"Program Team\"",
				client().getProgramHelper().getProgramList(ALL, Pattern.compile("Customer.*")));
	}

	@Test
	public void addGetListAndRemoveTeam() throws Exception
	{
		String added = client().getTeamHelper().addTeam("Alpha Team", "The alphas", "developer", "Ship it", "Core Platform");
		long id = id(added);
		assertEquals("Team 'Alpha Team' added with id " + id + ".", added);
		String row = "\"" + id + "\",\"Alpha Team\",\"The alphas\",\"developer\",\"Ship it\",\"Core Platform\"";
		assertEquals("1 teams in list\n\"Id\",\"Name\",\"Description\",\"Lead\",\"Mission\",\"Program\"\n" + row,
				client().getTeamHelper().getTeamList(ALL, Pattern.compile("Alpha.*")));
		assertEquals("Team information\nId: " + id + "\nName: Alpha Team\nDescription: The alphas\nLead: developer\nMission: Ship it\nProgram: Core Platform",
				client().getTeamHelper().getTeam(String.valueOf(id)));

		assertEquals("Team 'Alpha Team' removed.", client().getTeamHelper().removeTeam("Alpha Team", false));
		// An empty list prints only its count line, with no header.
		assertEquals("0 teams in list", client().getTeamHelper().getTeamList(ALL, Pattern.compile("Alpha.*")));
	}

	@Test
	public void addGetListAndRemoveMembers() throws Exception
	{
		addTeam("Member Team");
		// Type "group" makes jira-developers a group. It counts as one entry added, yet the list
		// shows each of its users as a GROUP_USER member. The role is given by name and the dates
		// in the dd.MM.yyyy option format.
		String added = capture(() -> client("--dateFormat", "dd.MM.yyyy").getMemberHelper().addMembers("Member Team", "jira-developers", "group", "Tester", 50,
				"01.02.2024", "31.12.2040", false));
		assertEquals("1 members added to team 'Member Team'.\n'jira-developers' added to team 'Member Team'.\n", added);

		String list = client().getMemberHelper().getMemberList("Member Team", ALL, null);
		// Without --dateFormat, the list shows the dates in yyyy-MM-dd form; the role Tester
		// resolves to id 3 and the availability stays 50.
		String membership = "\"GROUP_USER\",\"jira-developers\",\"true\",\"3\",\"Tester\",\"active\",\"50\",\"2024-02-01\",\"2040-12-31\"";
		assertTrue(list, list.matches("2 members in list\n" + Pattern.quote(MEMBER_HEADER) + "\n\"\\d+\",\"Member Team\",\"\\d+\",\"developer\",\"Dana Developer\","
				+ Pattern.quote(membership) + "\n\"\\d+\",\"Member Team\",\"\\d+\",\"tester\",\"Zoë Tester\"," + Pattern.quote(membership)));

		// With the format option, getMember renders the dates back in dd.MM.yyyy.
		String member = client("--dateFormat", "dd.MM.yyyy").getMemberHelper().getMember("Member Team", "tester");
		assertTrue(member, member.matches("Member information\nTeam id: \\d+\nTeam name: Member Team\nMember id: \\d+\n" + Pattern.quote("Member name: tester\n"
				+ "Display name: Zoë Tester\nType: GROUP_USER\nGroups: jira-developers\nActive in Jira: true\nRole id: 3\nRole name: Tester\nStatus: active\n"
				+ "Availability: 50\nFrom date: 01.02.2024\nTo date: 31.12.2040")));

		// Several user names can be removed in one call as a comma-separated list.
		assertEquals("2 members removed from team 'Member Team'.", client().getMemberHelper().removeMembers("Member Team", "developer,tester", false));
		assertEquals("0 members in list", client().getMemberHelper().getMemberList("Member Team", ALL, null));
	}

	@Test
	public void grantAndRevokePermission() throws Exception
	{
		addTeam("Permission Team");
		// A new team starts with no groups and no users on Team Lead.
		assertEquals(PERMISSION_HEADER + TEAM_LEAD + "\"\",\"\"" + VIEW_WORKLOGS, client().getPermissionHelper().getPermissionList("Permission Team", ALL, null));

		assertEquals("Permission 'Team Lead' for team 'Permission Team' granted.",
				client().getPermissionHelper().setPermission("Permission Team", "Team Lead", "jira-users", "developer,tester", true));
		assertEquals(PERMISSION_HEADER + TEAM_LEAD + "\"jira-users\",\"developer,tester\"" + VIEW_WORKLOGS,
				client().getPermissionHelper().getPermissionList("Permission Team", ALL, null));

		assertEquals("Permission 'Team Lead' for team 'Permission Team' revoked.",
				client().getPermissionHelper().setPermission("Permission Team", "1", "", "tester", false));
		assertEquals(PERMISSION_HEADER + TEAM_LEAD + "\"jira-users\",\"developer\"" + VIEW_WORKLOGS,
				client().getPermissionHelper().getPermissionList("Permission Team", ALL, null));
	}

	@Test
	public void addAndGetWorklogWithAccountDateAndEstimate() throws Exception
	{
		client().getAccountHelper().addAccount("WLADD", "Worklog account", "developer", "", "", "", "OPEN", false, false);
		// "2h 30m" spent is 2×3600 + 30×60 = 9000 seconds; the remaining "1h 15m", 4500 seconds,
		// becomes the issue's estimate.
		String added = client().getWorklogHelper().addWorklog("DEMO-3", "2024-05-06 09:30", "2h 30m", "1h 15m", "", "Added work", "tester", "WLADD");
		long id = id(added);
		assertEquals("Worklog entry added with id " + id + ".", added);
		assertEquals("4500", estimate("DEMO-3"));

		String worklog = client().getWorklogHelper().getWorklog(id);
		// A start given to the minute is shown with seconds added.
		assertTrue(worklog, worklog.startsWith("Data for worklog " + id + "\nIssue: DEMO-3\nId: " + id + "\nTime spent (seconds): 9000\nStart date: 2024-05-06 09:30:00\n"));
		assertTrue(worklog, worklog.endsWith("\nComment: Added work\nAuthor: tester\nAccount: WLADD"));
	}

	@Test
	public void updateWorklogChangesOnlyWhatIsGiven() throws Exception
	{
		long id = addWorklog("DEMO-2", "2024-06-03 08:00", "developer", "");
		assertEquals("Worklog entry added with id " + id + ".",
				client("--dateFormat", "dd.MM.yyyy HH:mm").getWorklogHelper().updateWorklog(id, "04.06.2024 13:15", "45m", "2h", null, "Changed", null, ""));
		assertEquals("7200", estimate("DEMO-2"));
		String worklog = client().getWorklogHelper().getWorklog(id);
		assertTrue(worklog, worklog.contains("\nTime spent (seconds): 2700\nStart date: 2024-06-04 13:15:00\n"));
		// The null user argument keeps developer as author.
		assertTrue(worklog, worklog.contains("\nComment: Changed\nAuthor: developer\n"));

		// Null start, time and estimate leave them as they were, so only the comment changes.
		client().getWorklogHelper().updateWorklog(id, null, null, null, null, "Comment only", null, "");
		worklog = client().getWorklogHelper().getWorklog(id);
		assertTrue(worklog, worklog.contains("\nTime spent (seconds): 2700\nStart date: 2024-06-04 13:15:00\n"));
		assertTrue(worklog, worklog.contains("\nComment: Comment only\n"));
	}

	@Test
	public void getWorklogListFilters() throws Exception
	{
		client().getAccountHelper().addAccount("WLLIST", "Listed account", "developer", "", "", "", "OPEN", false, false);
		addTeam("Log Team");
		client().getMemberHelper().addMembers("Log Team", "manager", "", "", 100, "", "", false);
		// All three worklogs fall in one year; worklogs made by other tests lie outside that
		// window.
		long second = addWorklog("OPS-2", "2023-01-20", "developer", "");
		addWorklog("OPS-1", "2023-01-10", "manager", "WLLIST");
		addWorklog("SUP-2", "2023-02-15", "developer", "");

		String year = "2023-12-31";
		// The team filter keeps only worklogs by the team's members, and manager is the only
		// member.
		assertEquals("OPS-1", issues(worklogs("Log Team", "", "", "", "", "2023-01-01", year)));
		assertEquals("OPS-2,SUP-2", issues(worklogs("", "developer", "", "", "", "2023-01-01", year)));
		assertEquals("OPS-1,OPS-2", issues(worklogs("", "", "OPS", "", "", "2023-01-01", year)));
		assertEquals("OPS-2", issues(worklogs("", "", "", "OPS-2", "", "2023-01-01", year)));
		assertEquals("OPS-1", issues(worklogs("", "", "", "", "WLLIST", "2023-01-01", year)));

		// The range is parsed in dd.MM.yyyy, and its start lies after OPS-1's date, so only OPS-2
		// and SUP-2 are left.
		String dated = client("--dateFormat", "dd.MM.yyyy").getWorklogHelper().getWorklogList("", "", "", "", "", "15.01.2023", "28.02.2023", ALL, null);
		assertEquals("OPS-2,SUP-2", issues(dated));
		// The Start column uses the same format, and the 1h from addWorklog shows as 3600.
		assertTrue(dated, dated.startsWith("2 worklogs in list\n\"Issue\",\"Id\",\"Start\",\"Time Spent Seconds\",\"Author\",\"Created\",\"Updated\",\"Comment\",\"Account\"\n"
				+ "\"OPS-2\",\"" + second + "\",\"20.01.2023\",\"3600\",\"developer\","));
	}

	@Test
	public void removeWorklogAndRemoveAccountWithItsWorklogs() throws Exception
	{
		long removed = addWorklog("DEMO-1", "2022-03-03", "", "");
		// The message text is pinned exactly as the helper returns it.
		assertEquals("Worklog entry with id " + removed + " reoved.", client().getWorklogHelper().removeWorklog(removed));

		client().getAccountHelper().addAccount("WLGONE", "Gone account", "developer", "", "", "", "OPEN", false, false);
		long logged = addWorklog("DEMO-1", "2022-03-01", "", "WLGONE");
		long kept = addWorklog("DEMO-1", "2022-03-02", "", "");
		// The removeWorklogs option makes removeAccount also delete the worklogs logged to that
		// account, printing each one, and it leaves the others alone.
		String result = capture(() -> client("--options", "removeWorklogs").getAccountHelper().removeAccount("WLGONE", false));
		assertEquals("Account 'WLGONE' removed.\nWorklog entry with id " + logged + " reoved.\n", result);
		String list = worklogs("", "", "", "DEMO-1", "", "2022-03-01", "2022-03-31");
		// Within the month window only the kept worklog is left: one was removed directly and one
		// went with the account.
		assertEquals(list, "DEMO-1", issues(list));
		assertTrue(list, list.contains("\n\"DEMO-1\",\"" + kept + "\","));
	}

	@Test
	public void memberNotOnTheTeamFailsUnlessContinue() throws Exception
	{
		addTeam("Outsider Team");
		client().getMemberHelper().addMembers("Outsider Team", "developer", "", "", 100, "", "", false);

		// Without continue, a name that is not a member makes the call throw with counts of
		// members removed and not removed.
		assertEquals("1 members not removed. 0 members removed from team 'Outsider Team'.",
				assertThrows(ClientException.class, () -> client().getMemberHelper().removeMembers("Outsider Team", "manager", false)).getMessage());
		assertEquals("Member 'manager' was not found.",
				assertThrows(ClientException.class, () -> client().getMemberHelper().getMember("Outsider Team", "manager")).getMessage());

		// With continue, the non-member is reported and skipped while developer is still removed,
		// leaving the team empty.
		String result = capture(() -> client().getMemberHelper().removeMembers("Outsider Team", "manager,developer", true));
		assertTrue(result, result.startsWith("1 members removed from team 'Outsider Team'. 1 entries were not members.\n'manager' is not a member of the team.\n"
				+ "developer removed from team 'Outsider Team'. Member id was "));
		assertEquals("0 members in list", client().getMemberHelper().getMemberList("Outsider Team", ALL, null));
	}

	@Test
	public void unknownTeamIsAnErrorOrIgnoredWithContinue() throws Exception
	{
		assertEquals("Team 'No Team' not found.", assertThrows(ClientException.class, () -> client().getTeamHelper().getTeam("No Team")).getMessage());
		assertEquals("Team 'No Team' not found.",
				assertThrows(ClientException.class, () -> client().getMemberHelper().addMembers("No Team", "tester", "", "", 100, "", "", false)).getMessage());
		assertEquals("Team 'No Team' not found.", assertThrows(ClientException.class, () -> client().getTeamHelper().removeTeam("No Team", false)).getMessage());
		assertEquals("Team 'No Team' not found. Ignore.", client().getTeamHelper().removeTeam("No Team", true));
		// A numeric team id is also reported as not found and ignored.
		assertEquals("Team '999' not found. Ignore.", client().getTeamHelper().removeTeam("999", true));
	}

	@Test
	public void unknownRoleOrWorklogIdIsAnError() throws Exception
	{
		addTeam("Role Team");
		// The role lookup fails before any member is added, as the empty list on the next line
		// confirms.
		assertEquals("Role 'No Role' was not found.", assertThrows(ClientException.class,
				() -> client().getMemberHelper().addMembers("Role Team", "tester", "", "No Role", 100, "", "", false)).getMessage());
		assertEquals("0 members in list", client().getMemberHelper().getMemberList("Role Team", ALL, null));

		// Get and update are checked against any exception type, while remove is pinned to
		// ClientException.
		assertEquals("Worklog with id 999999 was not found.", assertThrows(Exception.class, () -> client().getWorklogHelper().getWorklog(999999L)).getMessage());
		assertEquals("Worklog with id 999999 was not found.",
				assertThrows(Exception.class, () -> client().getWorklogHelper().updateWorklog(999999L, null, "1h", null, null, null, null, "")).getMessage());
		assertEquals("Worklog entry with id 999999 was not found.",
				assertThrows(ClientException.class, () -> client().getWorklogHelper().removeWorklog(999999L)).getMessage());
	}

	@Test
	public void memberWithoutRoleGetsTheDefaultRole() throws Exception
	{
		addTeam("Default Team");
		// With no role given, the member gets role 1, Member, the role the role list marks as
		// default. The type is USER with no groups, availability is 100 and there are no dates.
		client().getMemberHelper().addMembers("Default Team", "manager", "", "", 100, "", "", false);
		String list = client().getMemberHelper().getMemberList("Default Team", ALL, null);
		assertTrue(list, list.matches("1 members in list\n" + Pattern.quote(MEMBER_HEADER) + "\n\"\\d+\",\"Default Team\",\"\\d+\",\"manager\",\"Morgan Manager\","
				+ "\"USER\",\"\",\"true\",\"1\",\"Member\",\"active\",\"100\",\"\",\"\""));
	}

	@Test
	public void permissionChangeThatChangesNothingSaysSo() throws Exception
	{
		addTeam("Unchanged Team");
		client().getPermissionHelper().setPermission("Unchanged Team", "Team Lead", "jira-users", "developer", true);
		// Repeating a grant, or revoking a group and user the permission does not hold, changes
		// nothing and returns the no-change message; the list stays as granted.
		assertEquals(NO_CHANGE, client().getPermissionHelper().setPermission("Unchanged Team", "Team Lead", "jira-users", "developer", true));
		assertEquals(NO_CHANGE, client().getPermissionHelper().setPermission("Unchanged Team", "Team Lead", "jira-administrators", "tester", false));
		assertEquals(PERMISSION_HEADER + TEAM_LEAD + "\"jira-users\",\"developer\"" + VIEW_WORKLOGS,
				client().getPermissionHelper().getPermissionList("Unchanged Team", ALL, null));
	}
}
