package org.swift.jira.cli;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.jira.cli.objects.ApplicationInfo;
import org.swift.jira.cli.objects.RemoteIssue;
import org.swift.jira.cli.objects.RemoteProject;
import org.swift.jira.cli.objects.RemoteUser;

/**
 * Stand-in for the maker's Jira client, written from the project's callers: the Jira REST calls a Tempo client makes
 * on its server (users, projects, issues, server information and the date-picker format). It serves as its own user,
 * project, issue and system helper. Its licence check always refuses: no licence can be had here.
 */
public class JiraClient extends DefaultRemoteClient
{
	static final String SERVICE = "/rest/api/2";
	static final String[] BASIC_SERVER_INFO = {"baseUrl", "version", "buildNumber", "deploymentType"};
	static final String[] DETAIL_SERVER_INFO = {"baseUrl", "version", "buildNumber", "deploymentType", "buildDate", "serverTime", "serverTitle"};

	protected DefaultRemoteClient licenseClient = this;

	public JiraClient(Base base)
	{
		super(base);
	}

	@Override
	public String getClientName()
	{
		return "jira";
	}

	@Override
	public CliClient getNewClient()
	{
		JiraClient client = new JiraClient(getBase());
		client.cloneClient(this);
		return client;
	}

	public void setLicenseClient(DefaultRemoteClient client)
	{
		licenseClient = client;
	}

	/**
	 * Always refuses, for a single action and for a run alike.
	 */
	public String validateLicense(boolean forRun) throws ClientException
	{
		throw new ClientException("No valid license for add-on " + licenseClient.getLicenseAddonKey() + " on " + getServer() + ": "
				+ licenseClient.getClientName() + " actions need a license.");
	}

	public boolean isCloud() throws ClientException, RemoteRestException
	{
		return isCloudAddress();
	}

	protected DefaultRequestHelper get(String request) throws ClientException, RemoteRestException
	{
		DefaultRequestHelper requestHelper = new DefaultRequestHelper(this, SERVICE);
		requestHelper.makeStandardRequest(request);
		return requestHelper;
	}

	public String getServerInfo() throws ClientException, RemoteRestException
	{
		JSONObject info = get("/serverInfo").getResponseJson();
		int format = getInteger("outputFormat");
		StringBuilder buffer = new StringBuilder();
		for(Object key : format == 999 ? new TreeSet<Object>(info.keySet()).toArray() : format == 2 ? DETAIL_SERVER_INFO : BASIC_SERVER_INFO)
		{
			PrettyUtils.appendLine(buffer, key.toString(), info.get(key));
		}
		return standardFinishNew("Jira server information", buffer);
	}

	public JiraClient getUserHelper()
	{
		return this;
	}

	public JiraClient getProjectHelper()
	{
		return this;
	}

	public JiraClient getIssueHelper()
	{
		return this;
	}

	public JiraClient getSystemHelper()
	{
		return this;
	}

	/**
	 * Finds a user by name, and by key too when asked.
	 *
	 * @return the user, or null when blank or not found and no exception is asked for
	 */
	public RemoteUser getUserInternal(String user, boolean byKeyToo, boolean throwException) throws ClientException, RemoteRestException
	{
		for(String parameter : StringUtils.isBlank(user) ? new String[0] : byKeyToo ? new String[] {"username", "key"} : new String[] {"username"})
		{
			try
			{
				return new RemoteUser(get("/user?" + parameter + "=" + URLEncoder.encode(user, StandardCharsets.UTF_8)).getResponseJson());
			}
			catch(RemoteResourceNotFoundException ignore)
			{
			}
		}
		if(throwException)
		{
			throw new ClientException("User " + CliUtils.quoteString(user) + " not found.");
		}
		return null;
	}

	public RemoteUser getUser2(String accountId, String email, String userId, boolean quiet) throws ClientException, RemoteRestException
	{
		return getUserInternal(userId, true, true);
	}

	public RemoteUser getCurrentUser() throws ClientException, RemoteRestException
	{
		return new RemoteUser(get("/myself").getResponseJson());
	}

	public RemoteProject getRemoteProject(String project) throws ClientException, RemoteRestException
	{
		try
		{
			return new RemoteProject(get("/project/" + URLEncoder.encode(project, StandardCharsets.UTF_8)).getResponseJson());
		}
		catch(RemoteResourceNotFoundException exception)
		{
			throw new NotDefinedException("Project " + CliUtils.quoteString(project) + " not found.");
		}
	}

	public RemoteIssue getIssueSimple(String issue) throws ClientException, RemoteRestException
	{
		try
		{
			return new RemoteIssue(get("/issue/" + URLEncoder.encode(issue, StandardCharsets.UTF_8) + "?fields=project").getResponseJson());
		}
		catch(RemoteResourceNotFoundException exception)
		{
			throw new ClientException("Issue " + CliUtils.quoteString(issue) + " not found.");
		}
	}

	public ApplicationInfo getApplicationInfo() throws ClientException, RemoteRestException
	{
		JSONObject property = get("/application-properties?key=jira.date.picker.java.format").getResponseJson();
		return new ApplicationInfo((String) property.get("value"));
	}
}
