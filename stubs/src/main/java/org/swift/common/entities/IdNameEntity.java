package org.swift.common.entities;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * Stand-in for the maker's CLI framework (org.swift.common.entities), written from the project's callers:
 * an entity with a numeric id and a name, sorted by name (ignoring case), then id.
 */
public class IdNameEntity implements Comparable<IdNameEntity>
{
	private static final Comparator<IdNameEntity> ORDER = Comparator.comparing(IdNameEntity::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
			.thenComparing(IdNameEntity::getId, Comparator.nullsFirst(Comparator.naturalOrder()));

	protected Long id;
	protected String name;

	/** Reads "id" and "name". */
	public IdNameEntity(JSONObject json)
	{
		id = JsonUtils.getLongOrNull(json, "id");
		name = JsonUtils.getString(json, "name");
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public int compareTo(IdNameEntity other)
	{
		return ORDER.compare(this, other);
	}

	/** Two CSV fields: id, name. */
	public void appendCsv(StringBuilder csv)
	{
		CliUtils.appendDoubleQuoteStringWithComma(csv, id);
		CliUtils.appendDoubleQuoteString(csv, name);
	}

	public void appendFormattedOutput(StringBuilder text, String prefix)
	{
		PrettyUtils.appendLine(text, prefix + " id", id);
		PrettyUtils.appendLine(text, prefix + " name", name);
	}

	/** Matches the name (exactly, then ignoring case when asked), else the id; null when none matches. */
	public static IdNameEntity findByNameOrId(String nameOrId, List<? extends IdNameEntity> list, boolean ignoreCase)
	{
		return find(nameOrId, list, IdNameEntity::getName, entity -> entity.id == null ? null : entity.id.toString(), ignoreCase);
	}

	/** The finder the entity classes share: name exactly, then name ignoring case when asked, then id text. */
	static <T> T find(String nameOrId, List<T> list, Function<T, String> name, Function<T, String> id, boolean ignoreCase)
	{
		for (T entity : list)
		{
			if (nameOrId != null && nameOrId.equals(name.apply(entity)))
			{
				return entity;
			}
		}
		for (T entity : list)
		{
			if (ignoreCase && nameOrId != null && nameOrId.equalsIgnoreCase(name.apply(entity)))
			{
				return entity;
			}
		}
		for (T entity : list)
		{
			if (nameOrId != null && nameOrId.equals(id.apply(entity)))
			{
				return entity;
			}
		}
		return null;
	}

	public static String getNameListAsStringWithCommaBlank(List<? extends IdNameEntity> list)
	{
		return list == null ? "" : list.stream().map(IdNameEntity::getName).collect(Collectors.joining(", "));
	}
}
