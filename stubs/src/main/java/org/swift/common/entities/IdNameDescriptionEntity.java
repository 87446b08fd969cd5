package org.swift.common.entities;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * Stand-in for the maker's CLI framework (org.swift.common.entities), written from the project's callers:
 * an entity with a numeric id, a name and a description, sorted by name (ignoring case), then id.
 */
public class IdNameDescriptionEntity implements Comparable<IdNameDescriptionEntity>
{
	private static final Comparator<IdNameDescriptionEntity> ORDER = Comparator
			.comparing(IdNameDescriptionEntity::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
			.thenComparing(IdNameDescriptionEntity::getId, Comparator.nullsFirst(Comparator.naturalOrder()));

	protected Long id;
	protected String name;
	protected String description;

	public IdNameDescriptionEntity()
	{
	}

	/** Reads "id", "name" and "description". */
	public IdNameDescriptionEntity(JSONObject json)
	{
		this(JsonUtils.getLongOrNull(json, "id"), JsonUtils.getString(json, "name"), JsonUtils.getString(json, "description"));
	}

	public IdNameDescriptionEntity(Long id, String name, String description)
	{
		this.id = id;
		this.name = name;
		this.description = description;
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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public int compareTo(IdNameDescriptionEntity other)
	{
		return ORDER.compare(this, other);
	}

	/** Three CSV fields: id, name, description. */
	public void appendCsv(StringBuilder csv)
	{
		CliUtils.appendDoubleQuoteStringWithComma(csv, id);
		CliUtils.appendDoubleQuoteStringWithComma(csv, name);
		CliUtils.appendDoubleQuoteString(csv, description);
	}

	/** Three empty CSV fields, each preceded by a comma, in place of appendCsv. */
	public static void appendEmptyFields(StringBuilder csv)
	{
		CliUtils.appendEmptyFields(csv, 3);
	}

	public void appendFormattedOutput(StringBuilder text)
	{
		appendLines(text, 0);
	}

	public void appendFormattedOutput(StringBuilder text, int indent)
	{
		appendLines(text, indent);
	}

	private void appendLines(StringBuilder text, int indent)
	{
		PrettyUtils.appendLine(text, "Id", id, indent);
		PrettyUtils.appendLine(text, "Name", name, indent);
		PrettyUtils.appendLine(text, "Description", description, indent);
	}

	public static String getNameList(List<? extends IdNameDescriptionEntity> list)
	{
		return list == null ? "" : list.stream().map(IdNameDescriptionEntity::getName).collect(Collectors.joining(", "));
	}

	public static <T extends IdNameDescriptionEntity> T findById(String id, List<T> list)
	{
		for (T entity : list)
		{
			if (entity.getIdString().equals(id))
			{
				return entity;
			}
		}
		return null;
	}

	/** Matches the name (exactly, then ignoring case), else the id; null when none matches. */
	public static <T extends IdNameDescriptionEntity> T findByNameOrId(String nameOrId, List<T> list)
	{
		return IdNameEntity.find(nameOrId, list, IdNameDescriptionEntity::getName, IdNameDescriptionEntity::getIdString, true);
	}

	public static <T extends IdNameDescriptionEntity> T findByDescription(String description, List<T> list, boolean ignoreCase)
	{
		for (T entity : list)
		{
			if (description != null && (ignoreCase ? description.equalsIgnoreCase(entity.description) : description.equals(entity.description)))
			{
				return entity;
			}
		}
		return null;
	}
}
