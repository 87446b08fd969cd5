package org.swift.jira.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

/**
 * Stand-in for the maker's Jira client: a Jira project as the REST API gives it.
 */
public class RemoteProject
{
	protected Long id;
	protected String key;

	public RemoteProject(JSONObject json)
	{
		id = JsonUtils.getLongOrNull(json, "id");
		key = JsonUtils.getString(json, "key");
	}

	public Long getId()
	{
		return id;
	}

	public String getKey()
	{
		return key;
	}
}
