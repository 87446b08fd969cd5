package org.swift.common.entities;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

/**
 * Stand-in for the maker's CLI framework (org.swift.common.entities), written from the project's callers:
 * an entity known by a numeric id.
 */
public class IdEntity
{
	protected Long id;

	public IdEntity()
	{
	}

	public IdEntity(Long id)
	{
		this.id = id;
	}

	/** Reads "id". */
	public IdEntity(JSONObject json)
	{
		this(JsonUtils.getLongOrNull(json, "id"));
	}

	public Long getId()
	{
		return id;
	}

	/** The id as text, "" when there is none. */
	public String getIdString()
	{
		return id == null ? "" : id.toString();
	}
}
