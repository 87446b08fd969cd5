/*
 * Implements the "tempo" command-line client: an action name from the command line is resolved to
 * an Action constant and routed to a helper for that area, with option values read from the parsed
 * command line. main turns an empty argument list into a help request and exits with the code that
 * doWork returns. handleRequest answers GETCLIENTINFO first, before any checks. Every other action
 * goes through the server and credential checks, and most also go through license validation on a
 * lazily created JiraClient before dispatch. Domain helpers are created once per client instance
 * and then reused; request helpers are created fresh on every call. Each action also has help
 * metadata and default database table keys.
 */
package com.galdalin.tempo.cli;

import com.galdalin.tempo.cli.helpers.AccountHelper;
import com.galdalin.tempo.cli.helpers.AccountLinkHelper;
import com.galdalin.tempo.cli.helpers.CategoryHelper;
import com.galdalin.tempo.cli.helpers.CoreHelper;
import com.galdalin.tempo.cli.helpers.CrossClientHelper;
import com.galdalin.tempo.cli.helpers.CustomerHelper;
import com.galdalin.tempo.cli.helpers.MemberHelper;
import com.galdalin.tempo.cli.helpers.PermissionHelper;
import com.galdalin.tempo.cli.helpers.ProgramHelper;
import com.galdalin.tempo.cli.helpers.RoleHelper;
import com.galdalin.tempo.cli.helpers.TeamHelper;
import com.galdalin.tempo.cli.helpers.WorklogHelper;
import com.galdalin.tempo.cli.objects.RemoteMember;
import com.galdalin.tempo.cli.requesthelpers.AccountLinkRequestHelper;
import com.galdalin.tempo.cli.requesthelpers.AccountRequestHelper;
import com.galdalin.tempo.cli.requesthelpers.CategoryRequestHelper;
import com.galdalin.tempo.cli.requesthelpers.CategoryTypeRequestHelper;
import com.galdalin.tempo.cli.requesthelpers.CoreRequestHelper;
import com.galdalin.tempo.cli.requesthelpers.CustomerRequestHelper;
import com.galdalin.tempo.cli.requesthelpers.PermissionRequestHelper;
import com.galdalin.tempo.cli.requesthelpers.ProgramRequestHelper;
import com.galdalin.tempo.cli.requesthelpers.RequestHelper;
import com.galdalin.tempo.cli.requesthelpers.RoleRequestHelper;
import com.galdalin.tempo.cli.requesthelpers.TeamMemberRequestHelper;
import com.galdalin.tempo.cli.requesthelpers.TeamRequestHelper;
import com.galdalin.tempo.cli.requesthelpers.WorkLogRequestHelper;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;

import java.util.List;

import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.ServerInfo;
import org.swift.common.cli.helpers.DefaultCrossClientHelper;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.jira.cli.JiraClient;

/**
 * The tempo command-line client.
 */
public class TempoClient
	extends DefaultRemoteClient
{
	protected ServerInfo serverInfo = null;

	/**
	 * Delegate Jira client, null until getJiraClient first runs; after that it serves license
	 * validation, server info and isCloud for this instance.
	 */
	protected JiraClient jiraClient;
	/**
	 * Each helper field below stays null until its getter first runs, then holds the one instance
	 * that every later call on this client receives.
	 */
	protected CoreHelper coreHelper;
	protected RoleHelper roleHelper;
	protected ProgramHelper programHelper;
	protected CustomerHelper customerHelper;
	protected AccountHelper accountHelper;
	protected AccountLinkHelper accountLinkHelper;
	protected CategoryHelper categoryHelper;
	protected TeamHelper teamHelper;
	protected MemberHelper memberHelper;
	protected PermissionHelper permissionHelper;
	protected WorklogHelper worklogHelper;

	@Override
	public RequestHelper getRequestHelper()
	{
		// A new RequestHelper bound to this client on every call; unlike the domain helpers
		// further down, nothing is cached.
		return new RequestHelper(this);
	}

	/**
	 * Like the other request-helper getters below, this builds a new instance around this client
	 * each time, so two calls never return the same object.
	 */
	public AccountRequestHelper getAccountRequestHelper() throws ClientException, RemoteRestException
	{
		return new AccountRequestHelper(this);
	}
	
	public CustomerRequestHelper getCustomerRequestHelper() throws ClientException, RemoteRestException
	{
		return new CustomerRequestHelper(this);
	}
	
	public AccountLinkRequestHelper getAccountLinkRequestHelper() throws ClientException, RemoteRestException
	{
		return new AccountLinkRequestHelper(this);
	}
	
	public CategoryRequestHelper getCategoryRequestHelper() throws ClientException, RemoteRestException
	{
		return new CategoryRequestHelper(this);
	}
	
	public CategoryTypeRequestHelper getCategoryTypeRequestHelper() throws ClientException, RemoteRestException
	{
		return new CategoryTypeRequestHelper(this);
	}
	
	public CoreRequestHelper getCoreRequestHelper() throws ClientException, RemoteRestException
	{
		return new CoreRequestHelper(this);
	}
	
	public TeamRequestHelper getTeamRequestHelper() throws ClientException, RemoteRestException
	{
		return new TeamRequestHelper(this);
	}
	
	public PermissionRequestHelper getPermissionRequestHelper() throws ClientException, RemoteRestException
	{
		return new PermissionRequestHelper(this);
	}
	
	public TeamMemberRequestHelper getTeamMemberRequestHelper() throws ClientException, RemoteRestException
	{
		return new TeamMemberRequestHelper(this);
	}
	
	public ProgramRequestHelper getProgramRequestHelper() throws ClientException, RemoteRestException
	{
		return new ProgramRequestHelper(this);
	}
	
	public RoleRequestHelper getRoleRequestHelper() throws ClientException, RemoteRestException
	{
		return new RoleRequestHelper(this);
	}
	
	public WorkLogRequestHelper getWorkLogRequestHelper() throws ClientException, RemoteRestException
	{
		return new WorkLogRequestHelper(this);
	}

	public TempoClient(Base base)
	{
		// The same Base is handed on to the delegate JiraClient and to clients made by
		// getNewClient, through getBase.
		super(base);
	}

	/**
	 * REST path prefix that getDefaultServiceExtension reports for this client.
	 */
	static final String DEFAULT_SERVICE = "/rest/tempo-timesheets";

	public String getDefaultServiceExtension()
	{
		return DEFAULT_SERVICE;
	}

	public String getLicenseAddonKey()
	{
		// Same key string as the Jira CLI package of the imported JiraClient; getJiraClient also
		// registers this client as that delegate's license client.
		return "org.swift.jira.cli";
	}

	@Override
	public String getLicenseRestRequest()
	{
		// Appends a slash and the client name to the inherited request, e.g. a base request R
		// becomes R/tempo.
		return super.getLicenseRestRequest() + "/" + getClientName();
	}

	/**
	 * Entry point for client.
	 *
	 * @param args command-line arguments
	 */
	public static void main(String[] args)
	{
		// A null or empty argument array is replaced by a single "--help", so a bare invocation
		// still goes through doWork, as a help request.
		if(args == null || args.length == 0)
		{
			args = new String[]{"--help"};
		}

		// The numeric value of the ExitCode from doWork becomes the process exit status;
		// System.exit ends the JVM here.
		ExitCode exitCode = new TempoClient(new Base()).doWork(args);
		System.exit(exitCode.value());
	}

	public JiraClient getJiraClient() throws ClientException, RemoteRestException
	{
		// Lazy creation: the first call builds the delegate on this client's Base, links licensing
		// back to this client and passes it through setInfoForDelegatedClient before caching it.
		if(jiraClient == null)
		{
			jiraClient = new JiraClient(getBase());
			jiraClient.setLicenseClient(this);	// set license data
			setInfoForDelegatedClient(jiraClient);
		}
		return jiraClient;
	}

	/**
	 * Creates the helper with this client on first use and returns the cached instance after that;
	 * the other domain-helper getters follow the same pattern.
	 */
	public CoreHelper getCoreHelper() throws ClientException, RemoteRestException
	{
		if(coreHelper == null)
		{
			coreHelper = new CoreHelper(this);
		}
		return coreHelper;
	}
	
	public RoleHelper getRoleHelper() throws ClientException, RemoteRestException
	{
		if(roleHelper == null)
		{
			roleHelper = new RoleHelper(this);
		}
		return roleHelper;
	}
	
	public ProgramHelper getProgramHelper() throws ClientException, RemoteRestException
	{
		if(programHelper == null)
		{
			programHelper = new ProgramHelper(this);
		}
		return programHelper;
	}
	
	public CustomerHelper getCustomerHelper() throws ClientException, RemoteRestException
	{
		if(customerHelper == null)
		{
			customerHelper = new CustomerHelper(this);
		}
		return customerHelper;
	}
	
	public AccountHelper getAccountHelper() throws ClientException, RemoteRestException
	{
		if(accountHelper == null)
		{
			accountHelper = new AccountHelper(this);
		}
		return accountHelper;
	}
	
	public AccountLinkHelper getAccountLinkHelper() throws ClientException, RemoteRestException
	{
		if(accountLinkHelper == null)
		{
			accountLinkHelper = new AccountLinkHelper(this);
		}
		return accountLinkHelper;
	}
	
	public CategoryHelper getCategoryHelper() throws ClientException, RemoteRestException
	{
		if(categoryHelper == null)
		{
			categoryHelper = new CategoryHelper(this);
		}
		return categoryHelper;
	}
	
	public TeamHelper getTeamHelper() throws ClientException, RemoteRestException
	{
		if(teamHelper == null)
		{
			teamHelper = new TeamHelper(this);
		}
		return teamHelper;
	}
	
	public MemberHelper getMemberHelper() throws ClientException, RemoteRestException
	{
		if(memberHelper == null)
		{
			memberHelper = new MemberHelper(this);
		}
		return memberHelper;
	}
	
	public PermissionHelper getPermissionHelper() throws ClientException, RemoteRestException
	{
		if(permissionHelper == null)
		{
			permissionHelper = new PermissionHelper(this);
		}
		return permissionHelper;
	}
	
	public WorklogHelper getWorklogHelper() throws ClientException, RemoteRestException
	{
		if(worklogHelper == null)
		{
			worklogHelper = new WorklogHelper(this);
		}
		return worklogHelper;
	}
	
	/**
	 * crossClientHelper is an inherited field; it is filled lazily with the Tempo-specific
	 * CrossClientHelper but returned under the common DefaultCrossClientHelper type.
	 */
	public DefaultCrossClientHelper getCrossClientHelper()
	{
		if(crossClientHelper == null)
		{
			crossClientHelper = new CrossClientHelper(this);
		}
		return crossClientHelper;
	}

	public CliClient getNewClient()
	{
		// The new client shares this client's Base and then receives this client's state through
		// cloneClient(this) before it is returned.
		TempoClient client = new TempoClient(getBase());
		client.cloneClient(this);
		return client;
	}

	public String getClientName()
	{
		// Also used by getLicenseRestRequest as the path suffix.
		return "tempo";
	}

	protected void addActionHelp(List<ActionHelp> actionHelps)
	{
		// Adds help in Action declaration order. Every constant has a case in
		// getActionHelp(Action), so none of the entries added here are null.
		for(Action action : Action.values())
		{
			actionHelps.add(getActionHelp(action.toString()));
		}
	}

	/**
	 * Get the help object for a supported action string.
	 * Actions are case-insensitive.
	 * @param action valid action string
	 * @return the help object
	 */
	protected ActionHelp getActionHelp(String action)
	{
		// An unknown name gives null instead of an exception, because toAction swallows the lookup
		// failure.
		Action act = Action.toAction(action);
		return act == null ? null : getActionHelp(act);
	}

	// determine if a string is validly formed for an action
	public boolean isValidAction(String action)
	{
		// Matching ignores case, e.g. "getTeamList" resolves to GETTEAMLIST and counts as valid; a
		// null action is rejected before any lookup.
		return action != null && Action.toAction(action.toUpperCase()) != null;
	}

	/**
	 * Each constant is the upper-case form of a command-line action name. Declaration order sets
	 * the order of the help listing built by addActionHelp.
	 */
	public enum Action 
	{
		GETCLIENTINFO,
		GETSERVERINFO,
		VALIDATELICENSE,
		RENDERREQUEST,
		RUN,
		RUNIF,
		RUNFROMSQL,
		RUNFROMCSV,
		RUNFROMLIST,
		RUNFROMTEAMLIST,
		RUNFROMMEMBERLIST,
		RUNFROMWORKLOGLIST,
		RUNFROMACCOUNTLIST,
		GETWORKATTRIBUTELIST,
		GETROLELIST,
		GETPROGRAMLIST,
		GETCUSTOMERLIST,
		ADDCUSTOMER,
		UPDATECUSTOMER,
		REMOVECUSTOMER,
		GETACCOUNTLIST,
		ADDACCOUNT,
		UPDATEACCOUNT,
		REMOVEACCOUNT,
		GETACCOUNT,
		ADDACCOUNTLINK,
		REMOVEACCOUNTLINK,
		GETACCOUNTLINKLIST,
		GETCATEGORYLIST,
		ADDCATEGORY,
		UPDATECATEGORY,
		REMOVECATEGORY,
		GETTEAMLIST,
		ADDTEAM,
		REMOVETEAM,
		GETTEAM,
		GETMEMBERLIST,
		ADDMEMBERS,
		REMOVEMEMBERS,
		GETMEMBER,
		GRANTPERMISSION,
		REVOKEPERMISSION,
		GETPERMISSIONLIST,
		ADDWORKLOG,
		GETWORKLOG,
		UPDATEWORKLOG,
		REMOVEWORKLOG,
		GETWORKLOGLIST,
		;

		/**
		 * valueOf throws for names that are not constants; that exception and the
		 * NullPointerException from a null action both land in the catch, so the method returns
		 * null for either.
		 */
		private static Action toAction(String action)
		{
			try 
			{
				return valueOf(action.toUpperCase());
			}
			catch(Exception ignore) {}
			return null;
		}

		/**
		 * Same case-insensitive lookup as toAction, but any failure, including a null action,
		 * becomes an InvalidActionClientException built from getActionNotFoundMessage.
		 */
		private static Action getActionWithException(String action) throws InvalidActionClientException
		{
			try 
			{
				return valueOf(action.toUpperCase());
			}
			catch(Exception ignore) 
			{
				throw new InvalidActionClientException(getActionNotFoundMessage(action));
			}
		}
	}

	public String handleRequest(String action) throws ClientException, RemoteRestException
	{
		// Delegates with delegated set to false.
		return handleRequest(action, false);
	}

	public String handleRequest(String action, boolean delegated) throws ClientException, RemoteRestException
	{
		// An unknown action throws here, before any server, credential or license work.
		Action act = Action.getActionWithException(action);
		
		// try GETCLIENTINFO befor verifying server attributes for it
		if(act.equals(Action.GETCLIENTINFO))
		{
			return getClientInfo();
		}

		// Every action except GETCLIENTINFO passes both checks before any license validation or
		// helper call below.
		verifyRequiredServer();
		verifyRequiredTokenOrPassword();

		// validate the license if not doing basic license validation
		switch(act) 
		{
			// These two skip the up-front check: VALIDATELICENSE validates on its own below with
			// true, and GETSERVERINFO goes straight to the Jira client.
			case VALIDATELICENSE:
			case GETSERVERINFO:
				break;
			default:
				// The argument is true when the raw action text starts with "run" in any case,
				// e.g. "runFromCsv" gives true and "getTeamList" gives false.
				getJiraClient().validateLicense(action.toLowerCase().startsWith("run"));
		}

		// Each case reads its options from the parsed command line and hands them to the matching
		// cached helper; the helper's string is returned as the action's output.
		switch(act)
		{
			case VALIDATELICENSE:
				return getJiraClient().validateLicense(true);
			case GETSERVERINFO:
				return getJiraClient().getServerInfo();
			case RENDERREQUEST:
				return renderRequest();
			case RUN:
				// All run-style actions call runFromSetUp before the run helper. The continue,
				// quiet and simulate flags are passed as whether the user gave them, not as option
				// values.
				runFromSetUp();
				return getRunHelper().run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNIF:
				runFromSetUp();
				return getRunHelper().runIf(getRequiredString("value"), getRegexPattern(), 
						jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMSQL:
				runFromSetUp();
				return getRunHelper().runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMCSV:
				runFromSetUp();
				return getRunHelper().runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMLIST:
				runFromSetUp();
				return getRunHelper().runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case GETMEMBERLIST:
				// Team is required here; limit and regex are optional filters.
				return getMemberHelper().getMemberList(getRequiredString("team"), getInteger("limit"), getRegexPattern());
			case GETWORKLOGLIST:
				// Every filter is read with getString, so any filter the user leaves out is passed
				// exactly as getString returns it; limit and regex narrow the result further.
				return getWorklogHelper().getWorklogList(getString("team"), getString("userId"), getString("project"), getString("issue"), getString("account"), getString("fromDate"), getString("toDate"), getInteger("limit"), getRegexPattern());
			case GETACCOUNTLIST:
				return getAccountHelper().getAccountList(getInteger("limit"), getRegexPattern());
			case GETWORKATTRIBUTELIST:
				return getCoreHelper().getWorkAttributeList(getInteger("limit"), getRegexPattern());
			case GETROLELIST:
				return getRoleHelper().getRoleList(getInteger("limit"), getRegexPattern());
			case GETPROGRAMLIST:
				return getProgramHelper().getProgramList(getInteger("limit"), getRegexPattern());
			case GETCUSTOMERLIST:
				return getCustomerHelper().getCustomerList(getInteger("limit"), getRegexPattern());
			case ADDCUSTOMER:
				// verifyRequired is given two option names; the help text for this action reads
				// "customer or name", and both values are passed on.
				verifyRequired("customer", "name");
				return getCustomerHelper().addCustomer(getString("customer"), getString("name"), jsapResult.userSpecified("replace"), jsapResult.userSpecified("continue"));
			case GETACCOUNT:
				verifyRequired("account", "id");
				// Both the numeric id and the account name are passed, so the helper receives
				// whichever form the user supplied.
				return getAccountHelper().getAccount(getLongOrNull("id"), getString("account"));
			case GETMEMBER:
				return getMemberHelper().getMember(getRequiredString("team"), getRequiredString("name"));
			case GETTEAMLIST:
				return getTeamHelper().getTeamList(getInteger("limit"), getRegexPattern());
			case GETTEAM:
				// The value may come from either team or name: the help text for getTeam lists
				// team and the help text for addTeam lists name.
				return getTeamHelper().getTeam(getRequiredString("team", "name"));
			case ADDTEAM:
				return getTeamHelper().addTeam(getRequiredString("team", "name"), getString("description"), getString("lead"), getString("mission"), getString("program"));
			case REMOVETEAM:
				return getTeamHelper().removeTeam(getRequiredString("team", "name"), jsapResult.userSpecified("continue"));
			case GETWORKLOG:
				return getWorklogHelper().getWorklog(getRequiredLong("id"));
			case ADDWORKLOG:
				// Issue, timeSpent and comment are required; date, estimate, billingTimeSpent,
				// userId and account are optional.
				return getWorklogHelper().addWorklog(getRequiredString("issue"), getString("date"), getRequiredString("timeSpent"), getString("estimate"), getString("billingTimeSpent"), getRequiredString("comment"), getString("userId"), getString("account"));
			case ADDMEMBERS:
				// Availability is read as an integer; the option is registered with a default of
				// 100 in addParameters.
				return getMemberHelper().addMembers(getRequiredString("team"), getRequiredString("members"), getString("type"), getString("role"), getInteger("availability"), getString("fromDate"), getString("toDate"), jsapResult.userSpecified("continue"));
			case GETPERMISSIONLIST:
				return getPermissionHelper().getPermissionList(getRequiredString("team"), getInteger("limit"), getRegexPattern());
			case REMOVEACCOUNT:
				return getAccountHelper().removeAccount(getRequiredString("account"), jsapResult.userSpecified("continue"));
			case UPDATEACCOUNT:
				verifyRequired("account", "id");
				// Optional fields use the OrNull getters, while id and account together identify
				// the account, as verifyRequired("account", "id") implies.
				return getAccountHelper().updateAccount(getLongOrNull("id"), getString("account"), getString("name"), getStringOrNull("lead"), getStringOrNull("customer"), getStringOrNull("contact"), getStringOrNull("category"), getStringOrNull("status"));
			case ADDACCOUNT:
				verifyRequired("account", "name");
				// Status is upper-cased before it is passed, so "open" becomes "OPEN", in line
				// with the values named in the status option help.
				return getAccountHelper().addAccount(getString("account"), getString("name"), getRequiredString("lead"), getString("customer"), getString("contact"), getString("category"), getString("status").toUpperCase(), jsapResult.userSpecified("replace"), jsapResult.userSpecified("continue"));
			case UPDATEWORKLOG:
				// Only id is required; the OrNull getters let the helper receive the fields the
				// user did not give as null.
				return getWorklogHelper().updateWorklog(getRequiredLong("id"), getStringOrNull("date"), getStringOrNull("timeSpent"), getStringOrNull("estimate"), getStringOrNull("billingTimeSpent"), getStringOrNull("comment"), getStringOrNull("account"), getString("userId"));
			case REMOVECUSTOMER:
				verifyRequired("customer", "id");
				return getCustomerHelper().removeCustomer(getLongOrNull("id"), getString("customer"), jsapResult.userSpecified("continue"));
			case UPDATECUSTOMER:
				verifyRequired("customer", "id");
				return getCustomerHelper().updateCustomer(getLongOrNull("id"), getString("customer"), getString("name"));
			case ADDACCOUNTLINK:
				// The default-account flag comes from hasOption("default"), matching the help text
				// that asks for --options default.
				return getAccountLinkHelper().addAccountLink(getRequiredString("account", "name"), getRequiredString("project"), hasOption("default"), jsapResult.userSpecified("replace"), jsapResult.userSpecified("continue"));
			case RUNFROMTEAMLIST:
				runFromSetUp();
				// Runs the set-up step, then the team helper repeats the action per team, using
				// the same limit and regex filtering as getTeamList.
				return getTeamHelper().runFromTeamList(getInteger("limit"), getRegexPattern());
			case RUNFROMMEMBERLIST:
				runFromSetUp();
				return getMemberHelper().runFromMemberList(getRequiredString("team"), getInteger("limit"), getRegexPattern());
			case RUNFROMWORKLOGLIST:
				runFromSetUp();
				return getWorklogHelper().runFromWorklogList(getString("team"), getString("userId"), getString("project"), getString("issue"), getString("account"), getString("fromDate"), getString("toDate"), 
						getInteger("limit"), getRegexPattern());
			case RUNFROMACCOUNTLIST:
				runFromSetUp();
				return getAccountHelper().runFromAccountList(getInteger("limit"), getRegexPattern());
			case REMOVEACCOUNTLINK:
				verifyRequired("project", "id");
				// Account is always required; verifyRequired is given project and id, and both are
				// passed so the link can be named either way.
				return getAccountLinkHelper().removeAccountLink(getRequiredString("account"), getLongOrNull("id"), getString("project"), jsapResult.userSpecified("continue"));
			case GETACCOUNTLINKLIST:
				verifyRequired("account", "id");
				// The account may be given by id or by name; limit and regex then filter the
				// returned links.
				return getAccountLinkHelper().getAccountLinkList(getLongOrNull("id"), getString("account"), getInteger("limit"), getRegexPattern());
			case ADDCATEGORY:
				verifyRequired("category", "name");
				return getCategoryHelper().addCategory(getString("category"), getString("name"), getString("type"), jsapResult.userSpecified("replace"), jsapResult.userSpecified("continue"));
			case UPDATECATEGORY:
				verifyRequired("category", "id");
				return getCategoryHelper().updateCategory(getLongOrNull("id"), getString("category"), getString("name"));
			case REMOVECATEGORY:
				return getCategoryHelper().removeCategory(getRequiredString("category"), jsapResult.userSpecified("continue"));
			case GETCATEGORYLIST:
				return getCategoryHelper().getCategoryList(getInteger("limit"), getRegexPattern());
			case REMOVEMEMBERS:
				return getMemberHelper().removeMembers(getRequiredString("team"), getRequiredString("members"), jsapResult.userSpecified("continue"));
			case REMOVEWORKLOG:
				return getWorklogHelper().removeWorklog(getRequiredLong("id"));
			case GRANTPERMISSION:
				verifyRequired("groups", "users");
				// Grant and revoke share setPermission and differ only in the final boolean, true
				// here and false for revoke; groups and users are checked together by
				// verifyRequired.
				return getPermissionHelper().setPermission(getRequiredString("team"), getRequiredString("permission"), getString("groups"), getString("users"), true);
			case REVOKEPERMISSION:
				verifyRequired("groups", "users");
				return getPermissionHelper().setPermission(getRequiredString("team"), getRequiredString("permission"), getString("groups"), getString("users"), false);

		}
		// Every constant other than GETCLIENTINFO, which returned earlier, has a case above, so
		// this empty result is reached only by a constant added to Action without a matching case.
		return "";
	}
	
	/**
	 * Builds the help entry for one action. The third ActionHelp argument lists the options shown
	 * as required and the fourth the optional ones; a sixth, when given, names the replacement
	 * variables the action exposes, e.g. team and teamId for addTeam.
	 */
	protected ActionHelp getActionHelp(Action action)
	{
		switch(action)
		{
			case VALIDATELICENSE:
				return actionHelpForValidateLicense();
			case RENDERREQUEST:
				return actionHelpForRenderRequest();
			case GETSERVERINFO:
				// Inline help because this action is served by the Jira delegate; the fifth
				// argument gives the detail levels 1, 2 and 999.
				return new ActionHelp("getServerInfo", "Get information about Jira.", "", "outputFormat, dateFormat, file, append, encoding", "1 - basic, 2 - detail, 999 - all");
			case RUN:
				// The run variants take their help from the same run helper that handleRequest
				// uses to execute them.
				return getRunHelper().actionHelpForRun();
			case RUNIF:
				return getRunHelper().actionHelpForRunIf();
			case RUNFROMSQL:
				return getRunHelper().actionHelpForRunFromSql();
			case RUNFROMCSV:
				return getRunHelper().actionHelpForRunFromCsv();
			case RUNFROMLIST:
				return getRunHelper().actionHelpForRunFromList();
			case RUNFROMTEAMLIST:
				// The replacement variables listed last match those named in the description, so
				// scripts can substitute them per team.
				return new ActionHelp("runFromTeamList", "Run action for each team with filtering the same as getTeamList. Available replacement variables are team and teamId.", "", 
						"common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "team, teamId");
			case RUNFROMMEMBERLIST:
				return new ActionHelp("runFromMemberList", "Run action for each member with filtering the same as getMemberList. Available replacement variables are member and memberId.", "", 
						"team, userId, project, account, fromDate, toDate, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "member, memberId");
			case RUNFROMWORKLOGLIST:
				return new ActionHelp("runFromWorklogList", "Run action for each worklog with filtering the same as getWorklogList. Available replacement variable is worklogId.", "", 
						"issue, project, team, userId, account, fromDate, toDate, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "worklogId");
			case RUNFROMACCOUNTLIST:
				return new ActionHelp("runFromAccountList", "Run action for each account with filtering the same as getAccountList. Available replacement variable is accounntId.", "", 
						"limit, regex, common, input, continue, simulate, file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "", "account, accountId, accountName");
			case GETWORKATTRIBUTELIST:
				return new ActionHelp("getWorkAttributeList", "Get a list of work attributes defined in this installation with regex filtering on attribute name.", "", "limit, regex, file, columns, encoding, append");
			case GETROLELIST:
				return new ActionHelp("getRoleList", "Get a list of roles defined in this installation with regex filtering on role name.", "", "limit, regex, file, columns, encoding, append");
			case GETPROGRAMLIST:
				return new ActionHelp("getProgramList", "Get a list of programs defined in this installation with regex filtering on program name.", "", "limit, regex, file, columns, encoding, append");
			case GETCUSTOMERLIST:
				return new ActionHelp("getCustomerList", "Get a list of customer defined in this installation with regex filtering on customer name.", "", "limit, regex, file, columns, encoding, append");
			case ADDCUSTOMER:
				return new ActionHelp("addCustomer", "Add a customer.", "customer or name", "replace, continue", "", "customer, customerId, customerName");
			case UPDATECUSTOMER:
				return new ActionHelp("updateCustomer", "Update customer information. Use customer numeric id if you want to update the customer key.", "id or customer", "name");
			case REMOVECUSTOMER:
				return new ActionHelp("removeCustomer", "Remove a customer.", "id or customer", "continue");
			case ADDACCOUNT:
				return new ActionHelp("addAccount", "Add an account.", "account or name, lead", "customer, contact, category, status, replace, continue", "", "account, accountId, accountName");
			case GETACCOUNT:
				return new ActionHelp("getAccount", "Get account information.", "account or id", "");
			case UPDATEACCOUNT:
				return new ActionHelp("updateAccount", "Update account information.", "account or id", "name, lead, customer, contact, category, status");
			case REMOVEACCOUNT:
				return new ActionHelp("removeAccount", "Remove an account.", "account", "continue");
			case GETACCOUNTLIST:
				return new ActionHelp("getAccountList", "Get a list of accounts defined in this installation with regex filtering on account name.", "", "limit, regex, file, columns, encoding, append");
			case ADDACCOUNTLINK:
				return new ActionHelp("addAccountLink", "Add an account link to a project. Use --options default to make it the default account for the project.", "account, project", "replace, options, continue", "", "accountLinkId");
			case REMOVEACCOUNTLINK:
				return new ActionHelp("removeAccountLink", "Remove an account link.", "account", "continue");
			case GETACCOUNTLINKLIST:
				return new ActionHelp("getAccountLinkList", "Get a list of account links defined for an account with regex filtering on link name.", "id or account", "limit, regex, file, columns, encoding, append");
			case ADDCATEGORY:
				return new ActionHelp("addCategory", "Add a category.", "category or name", "type, replace, continue", "", "category, categoryId, categoryName");
			case UPDATECATEGORY:
				return new ActionHelp("updateCategory", "Update category information.", "id or category", "name");
			case REMOVECATEGORY:
				return new ActionHelp("removeCategory", "Remove a category.", "category", "continue");
			case GETCATEGORYLIST:
				return new ActionHelp("getCategoryList", "Get a list of categories defined in this installation with regex filtering on category name.", "", "limit, regex, file, columns, encoding, append");
			case GETTEAMLIST:
				return new ActionHelp("getTeamList", "Get a list of teams with regex filtering on team name.", "", "limit, regex, file, columns, encoding, append");
			case ADDTEAM:
				return new ActionHelp("addTeam", "Add a team.", "name", "description, lead, mission, program", "", "team, teamId");
			case REMOVETEAM:
				return new ActionHelp("removeTeam", "Remove team.", "team", "continue");
			case GETTEAM:
				return new ActionHelp("getTeam", "Get team information.", "team", "");
			case GETMEMBER:
				return new ActionHelp("getMember", "Get member information.", "team, name", "");
			case ADDMEMBERS:
				// The list of valid member types comes from RemoteMember.TYPE at call time, so the
				// help follows that type's values.
				return new ActionHelp("addMembers", "Add one or more members to a team. Valid types are " + RemoteMember.TYPE.getListOfValues() + ". Defaults to USER.", "team, members", 
						"type, role, availability, fromDate, toDate");
			case REMOVEMEMBERS:
				return new ActionHelp("removeMembers", "Remove one or more members from a team.", "team, members", "continue");
			case GETMEMBERLIST:
				return new ActionHelp("getMemberList", "Get a list of members with regex filtering on member name.", "team", "limit, regex, file, columns, encoding, append");
			case GRANTPERMISSION:
				return new ActionHelp("grantPermission", "Grant team permission for groups and users.", "team, permission", "users, groups");
			case REVOKEPERMISSION:
				return new ActionHelp("revokePermission", "Remoke team permission for groups and users.", "team, permission", "users, groups");
			case GETPERMISSIONLIST:
				return new ActionHelp("getPermissionList", "Get a list of team permissions with regex filtering on permission name.", "team", "limit, regex, file, columns, encoding, append");
			case ADDWORKLOG:
				return new ActionHelp("addWorklog", "Add a work log entry. If user has permission to log work for others, the userId parameter can be used.", "issue, timeSpent, comment", 
								"billingTimeSpent, comment, userId, date, dateFormat, estimate", "", "worklogId");
			case GETWORKLOG:
				return new ActionHelp("getWorklog", "Get a work log entry.", "id", "");
			case UPDATEWORKLOG:
				return new ActionHelp("updateWorklog", "Update a work log entry.", "id", "timeSpent, comment, billingTimeSpent, comment, date, dateFormat, estimate");
			case REMOVEWORKLOG:
				return new ActionHelp("removeWorklog", "Remove a work log entry.", "id", "");
			case GETWORKLOGLIST:
				return new ActionHelp("getWorklogList", "List worklogs filtered by project, issue, team, user, account, fromDate, toDate, and with regex filtering on comment.", "", 
							"issue, project, team, userId, account, fromDate, toDate, limit, regex, dateFormat, file, columns, encoding, append");
			case GETCLIENTINFO:
				return actionHelpForGetClientInfo();
		}
		// Not reached for any constant currently declared, since each one has a case above.
		return null;
	}

	/**
	 * Default database table keys for the output of an action.
	 *
	 * @param action action string
	 * @return the default DB table keys, empty if none
	 * @throws InvalidActionClientException on unknown action
	 */
	protected String getDefaultDbTableKeys(String action) throws InvalidActionClientException
	{
		// Unknown actions throw instead of returning an empty string.
		Action act = Action.getActionWithException(action);
		switch(act)
		{
			case GETWORKATTRIBUTELIST:
			case GETROLELIST:
			case GETPROGRAMLIST:
			case GETCUSTOMERLIST:
			case GETACCOUNTLIST:
			case GETACCOUNTLINKLIST:
			case GETCATEGORYLIST:
			case GETTEAMLIST:
			case GETMEMBERLIST:
			case GETPERMISSIONLIST:
			case GETWORKLOGLIST:
				// Every list action keys its output rows on the id column.
				return "id";
			case GETCLIENTINFO:
				// Client info rows are keyed on the composite client,version,name.
				return "client,version,name";
			default:
				// Actions without listed output, such as add, remove and run actions, get no
				// default keys.
				return "";
		}
	}

	@Override
	protected void addParameters()
	{
		// Inherited common options are registered first; the Tempo-specific ones below are added
		// after them.
		super.addParameters();

		// the name in the name=value pairs are method-specific, so be careful when you are 
		// re-using it for different things
		addOption("name", "Name.");
		addOption("description", "Description.");
		// Registered as a long option; handleRequest reads it with getLongOrNull or
		// getRequiredLong.
		addLongOption("id", "Numeric id of an item.");
		addOption("project", "Project key, or id.");
		addOption("team", "Team name or id.");
		addOption("mission", "Team's mission statement.");
		addOption("program", "Team's program.");
		addOption("lead", "Team lead user id.");
		addOption("role", "Role name or id.");
		addOption("type", "Member type.");
		// Also read by addMembers and removeMembers as a single string; a value may hold several
		// comma-separated user ids.
		addOption("members", "Comma separated list of user ids.");
		addOption("permission", "Team permission name or key.");
		addOption("groups", "Comma separated list of groups names.");
		addOption("users", "Comma separated list of Jira user ids.");
		addOption("userId", "User id");	
		addOption("date", "Worklog date.");
		addOption("fromDate", "Member joining date or worklog filtering date.");
		addOption("toDate", "Member leaving date or worklog filtering date.");
		// Integer option with a default of 100.
		addIntegerOption("availability", "Availability of member to team in percent.", 100);
		addOption("issue", "Issue key.");
		addOption("timeSpent", "Time spent on work. Example: 3h 30m.");
		addOption("billingTimeSpent", "Time spent on work. Example: 3h 30m.");
		addOption("estimate", "Estimate of time remaining for an issue. Example: 3h 30m.");
		addOption("customer", "Customer key or name.");
		addOption("account", "Account name.");
		addOption("contact", "Contact name.");
		addOption("category", "Category name or id.");
		// addAccount upper-cases this value before passing it on.
		addOption("status", "Account status like OPEN, CLOSED, or ARCHIVED.");
	}

	protected void addParametersForCredentials()
	{
		// Uses the inherited Atlassian Cloud credential options instead of the inherited
		// addParametersForCredentials, then adds the Tempo token.
		super.addParametersForCredentialsAtlassianCloud();

		// Optional string option with no default and no short flag, reached only through
		// --tempoToken.
		parameterList.add(new FlaggedOption("tempoToken", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, JSAP.NO_SHORTFLAG, 
				"tempoToken", "Authentication token for Tempo Cloud access. Obtain a token by logging into your Cloud site, "
						+ "select Tempo -> Settings -> API Integration."
						+ "Tempo tokens are unique for each Cloud instance. Jira administrators may want to generate "
						+ "a more powerful token, see the Tempo CLI User's Guide for 'How to Create a Tempo Cloud API Token'."));
	}
	
	public boolean isCloud() throws ClientException, RemoteRestException
	{
		// Decided by the delegate Jira client, which is created on first use if needed.
		return getJiraClient().isCloud();
	}
}
