package org.swift.common.entities;

/**
 * Stand-in for the maker's CLI framework (org.swift.common.entities), written from the project's callers:
 * an entity with a name and a description.
 */
public class NameDescriptionEntity
{
	protected String name;
	protected String description;

	public NameDescriptionEntity(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}
}
