package org.swift.jira.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

/**
 * Stand-in for the maker's Jira client: a Jira user as the REST API gives it.
 */
public class RemoteUser
{
	protected JSONObject json;

	public RemoteUser(JSONObject json)
	{
		this.json = json == null ? new JSONObject() : json;
	}

	public String getUserId()
	{
		return JsonUtils.getString(json, "name");
	}

	public String getUserKey()
	{
		return JsonUtils.getString(json, json.containsKey("accountId") ? "accountId" : "key");
	}

	public String getDisplayName()
	{
		return JsonUtils.getString(json, "displayName");
	}

	public JSONObject getJson()
	{
		return json;
	}
}
