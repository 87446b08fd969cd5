package org.swift.common.cli;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stand-in for the maker's CLI framework (org.swift.common.cli), written from the project's callers:
 * null-tolerant readers of json-simple objects.
 */
public class JsonUtils
{
	private static Object get(JSONObject json, String key)
	{
		return json == null ? null : json.get(key);
	}

	/** The value as text: "" when missing or null, JSON text for objects and arrays. */
	public static String getString(JSONObject json, String key)
	{
		Object value = get(json, key);
		return value == null ? "" : value instanceof JSONAware ? ((JSONAware) value).toJSONString() : String.valueOf(value);
	}

	public static String getString(JSONObject json, String key, String subKey)
	{
		return getString(getJson(json, key), subKey);
	}

	public static String getStringOrNull(JSONObject json, String key)
	{
		return get(json, key) == null ? null : getString(json, key);
	}

	private static Number getNumber(JSONObject json, String key)
	{
		Object value = get(json, key);
		if (value instanceof Number)
		{
			return (Number) value;
		}
		try
		{
			return value instanceof String ? new BigDecimal(((String) value).trim()) : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static Long getLongOrNull(JSONObject json, String key)
	{
		Number number = getNumber(json, key);
		return number == null ? null : number.longValue();
	}

	/** The value as a number, 0 when missing. */
	public static Long getLong(JSONObject json, String key)
	{
		Long value = getLongOrNull(json, key);
		return value == null ? 0L : value;
	}

	public static Integer getIntegerOrNull(JSONObject json, String key)
	{
		Number number = getNumber(json, key);
		return number == null ? null : number.intValue();
	}

	public static int getInteger(JSONObject json, String key)
	{
		Integer value = getIntegerOrNull(json, key);
		return value == null ? 0 : value;
	}

	public static Boolean getBooleanOrNull(JSONObject json, String key)
	{
		Object value = get(json, key);
		return value instanceof Boolean ? (Boolean) value : value instanceof String ? Boolean.valueOf((String) value) : null;
	}

	public static boolean getBoolean(JSONObject json, String key)
	{
		return Boolean.TRUE.equals(getBooleanOrNull(json, key));
	}

	public static JSONObject getJson(JSONObject json, String key)
	{
		Object value = get(json, key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	/** Parses a JSON object; null for null or blank text. */
	public static JSONObject getJson(String text) throws CliClient.ClientException
	{
		if (StringUtils.isBlank(text))
		{
			return null;
		}
		try
		{
			Object value = new JSONParser().parse(text);
			if (value instanceof JSONObject)
			{
				return (JSONObject) value;
			}
		}
		catch (ParseException e)
		{
			// reported below
		}
		throw new CliClient.ClientException("Invalid JSON object: " + text);
	}

	public static JSONArray getJsonArray(JSONObject json, String key)
	{
		Object value = get(json, key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject getElementJson(String key, Object value)
	{
		JSONObject json = new JSONObject();
		json.put(key, value);
		return json;
	}
}
