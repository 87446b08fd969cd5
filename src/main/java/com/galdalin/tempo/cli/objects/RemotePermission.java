/*
 * Builds a team's permission entry from its JSON object and renders it as a CSV row or as labelled
 * text lines. The constructor keeps the owning team, reads the weight, and collects group names
 * and user names into sorted sets. The output methods call the parent first, then add weight,
 * groups and users in the same order as the static header. Groups and users are each joined into
 * one comma-separated string before output.
 */
package com.galdalin.tempo.cli.objects;

import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.StringIdNameDescriptionEntity;

public class RemotePermission extends StringIdNameDescriptionEntity
{
    /**
     * Team passed in by the caller; it is not read from the JSON.
     */
    protected RemoteTeam team;

    protected String weight;
    /**
     * Stays null when the JSON has no groups array, so getGroupSet can return null; the TreeSet
     * keeps names sorted and drops duplicates, e.g. ["b","a","b"] becomes a,b.
     */
    protected TreeSet<String> groupSet;
    protected TreeSet<String> userSet;

    // --------------------------------------------------------------------------------------------------
    //  Constructors
    // --------------------------------------------------------------------------------------------------

    public RemotePermission(RemoteTeam team, JSONObject jsonObject)
    {
        super(jsonObject);

        this.team = team;

        this.weight = JsonUtils.getString(jsonObject, "weight");

        JSONArray groupArray = JsonUtils.getJsonArray(jsonObject, "groups");

        if (groupArray != null)
        {
            groupSet = new TreeSet<>();

            for (Object entry : groupArray)
            {
                // Entries that are not strings are skipped rather than failing the parse.
                if (entry instanceof String)
                {
                    groupSet.add((String) entry);
                }
            }
        }

        JSONArray userArray = JsonUtils.getJsonArray(jsonObject, "users");

        if (userArray != null)
        {
            userSet = new TreeSet<>();

            for (Object entry : userArray)
            {
                // Users arrive as objects and only their name property is kept; entries that are
                // not objects are skipped.
                if (entry instanceof JSONObject)
                {
                    userSet.add(JsonUtils.getString((JSONObject) entry, "name"));
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------------
    //  Methods
    // --------------------------------------------------------------------------------------------------

    public static void appendCsvHeader(StringBuilder csv)
    {
        // Six columns; appendCsv must write its values in this same order.
        csv.append("\"Id\"");
        csv.append(",\"Name\"");
        csv.append(",\"Description\"");
        csv.append(",\"Weight\"");
        csv.append(",\"Groups\"");
        csv.append(",\"Users\"");
    }

    public void appendCsv(StringBuilder csv)
    {
        super.appendCsv(csv);
        // Separates the columns written by the parent from the Weight column.
        csv.append(',');

        CliUtils.appendDoubleQuoteStringWithComma(csv, getWeight());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getGroupListAsString());
        // The last column uses the variant without a trailing comma, so the row does not end with
        // a separator.
        CliUtils.appendDoubleQuoteString(csv, getMemberListAsString());
    }

    public void appendFormattedOutput(StringBuilder main)
    {
        super.appendFormattedOutput(main);

        PrettyUtils.appendLine(main, "Weight", getWeight());
        PrettyUtils.appendLine(main, "Groups", getGroupListAsString());
        PrettyUtils.appendLine(main, "Users", getMemberListAsString());
    }

    // --------------------------------------------------------------------------------------------------
    //  Gets and Sets
    // --------------------------------------------------------------------------------------------------

    public String getWeight()
    {
        return weight;
    }

    public void setWeight(String value)
    {
        this.weight = value;
    }

    public Set<String> getGroupSet()
    {
        return groupSet;
    }

    public String getGroupListAsString()
    {
        return CliUtils.listToSeparatedString(getGroupSet(), ",");
    }

    public Set<String> getUserSet()
    {
        return userSet;
    }

    public String getMemberListAsString()
    {
        // Joins the user set, so the Users column and line show user names.
        return CliUtils.listToSeparatedString(getUserSet(), ",");
    }

    public RemoteTeam getTeam()
    {
        return team;
    }

    public void setTeam(RemoteTeam value)
    {
        this.team = value;
    }
}
