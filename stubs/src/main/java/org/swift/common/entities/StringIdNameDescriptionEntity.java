package org.swift.common.entities;

import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * Stand-in for the maker's CLI framework (org.swift.common.entities), written from the project's callers:
 * an entity with a text id, a name and a description, sorted by name (ignoring case), then id.
 */
public class StringIdNameDescriptionEntity implements Comparable<StringIdNameDescriptionEntity>
{
	private static final Comparator<StringIdNameDescriptionEntity> ORDER = Comparator
			.comparing(StringIdNameDescriptionEntity::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
			.thenComparing(StringIdNameDescriptionEntity::getId, Comparator.nullsFirst(Comparator.naturalOrder()));

	protected String id;
	protected String name;
	protected String description;

	/** Reads "id" (a number is taken as its text), "name" and "description". */
	public StringIdNameDescriptionEntity(JSONObject json)
	{
		id = JsonUtils.getStringOrNull(json, "id");
		name = JsonUtils.getString(json, "name");
		description = JsonUtils.getString(json, "description");
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public int compareTo(StringIdNameDescriptionEntity other)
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

	/** The same as appendCsv(csv), so that a subclass's row is written. */
	public void appendCsv(StringBuilder csv, DateFormatHelper dateFormatHelper)
	{
		appendCsv(csv);
	}

	public void appendFormattedOutput(StringBuilder text)
	{
		PrettyUtils.appendLine(text, "Id", id);
		PrettyUtils.appendLine(text, "Name", name);
		PrettyUtils.appendLine(text, "Description", description);
	}

	/** Matches the name (exactly, then ignoring case when asked), else the id; null when none matches. */
	public static <T extends StringIdNameDescriptionEntity> T findByNameOrId(String nameOrId, List<T> list, boolean ignoreCase)
	{
		return IdNameEntity.find(nameOrId, list, StringIdNameDescriptionEntity::getName, StringIdNameDescriptionEntity::getId, ignoreCase);
	}
}
