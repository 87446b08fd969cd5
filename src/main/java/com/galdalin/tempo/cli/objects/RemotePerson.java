/*
 * Holds a person's key, user name and display name, and writes them as three CSV columns or three
 * labelled text lines. A person can be built from plain values, from a JSON object or from a
 * RemoteUser. The prefixed header and output variants let a person be embedded in another entity's
 * row or listing, and appendEmptyFields covers the same three columns.
 */
package com.galdalin.tempo.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.jira.cli.objects.RemoteUser;

public class RemotePerson
{
    protected String key;
    protected String name;
    protected String displayName;



    public RemotePerson(String key, String name, String displayName)
    {
        this.key = key;
        this.name = name;
        this.displayName = displayName;
    }

    public RemotePerson(JSONObject jsonObject)
    {
        // The JSON username property becomes name, so getName returns the user name rather than
        // the display name.
        this(JsonUtils.getString(jsonObject, "key"),
             JsonUtils.getString(jsonObject, "username"),
             JsonUtils.getString(jsonObject, "displayName"));
    }



    public static void appendCsvHeader(StringBuilder csv)
    {
        csv.append("\"Key\"");
        csv.append(",\"Name\"");
        csv.append(",\"Display Name\"");
    }

    public static void appendCsvHeader(StringBuilder csv, String prefix)
    {
        // With prefix "Lead" this writes "Lead Key","Lead Name","Lead Display Name", keeping the
        // column count at three.
        csv.append("\"").append(prefix).append(" Key\"");
        csv.append(",\"").append(prefix).append(" Name\"");
        csv.append(",\"").append(prefix).append(" Display Name\"");
    }

    public static void appendEmptyFields(StringBuilder csv)
    {
        // Three matches the three columns of appendCsv and of both headers.
        CliUtils.appendEmptyFields(csv, 3);
    }

    public void appendCsv(StringBuilder csv)
    {
        CliUtils.appendDoubleQuoteStringWithComma(csv, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getName());
        CliUtils.appendDoubleQuoteString(csv, getDisplayName());
    }



    /** Appends Key, Name and Display Name as plain text lines to the specified stringBuilder **/
    public void appendFormattedOutput(StringBuilder main)
    {
        PrettyUtils.appendLine(main, "Key", getKey());
        PrettyUtils.appendLine(main, "Name", getName());
        PrettyUtils.appendLine(main, "Display name", getDisplayName());
    }

    /** Appends Key, Name and Display Name as plain text lines to the specified stringBuilder **/
    public void appendFormattedOutput(StringBuilder main, String prefix)
    {
        // Labels the key as id here, while the unprefixed variant labels it Key.
        PrettyUtils.appendLine(main, prefix + " id", getKey());
        PrettyUtils.appendLine(main, prefix + " name", getName());
        PrettyUtils.appendLine(main, prefix + " display name", getDisplayName());
    }



    public String getKey()
    {
        return key;
    }

    public void setKey(String value)
    {
        this.key = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String value)
    {
        this.displayName = value;
    }

    public static RemotePerson getInstance(RemoteUser user)
    {
        // Maps the user key to key and the user id to name, mirroring how the JSON constructor
        // puts username into name.
        return new RemotePerson(user.getUserKey(), user.getUserId(), user.getDisplayName());
    }
}
