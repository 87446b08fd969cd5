package org.swift.jira.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

/**
 * Stand-in for the maker's Jira client: a Jira issue as the REST API gives it.
 */
public class RemoteIssue
{
	protected String key;
	protected String projectKey;

	public RemoteIssue(JSONObject json)
	{
		key = JsonUtils.getString(json, "key");
		projectKey = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getJson(json, "fields"), "project"), "key");
	}

	public String getKey()
	{
		return key;
	}

	public String getProjectKey()
	{
		return projectKey;
	}
}
