/*
 * Parses a program and the teams it contains from JSON, and writes the program's id, name and
 * teams as a CSV row or as labelled lines. Each team object is turned into a RemoteTeam through
 * that class's JSON constructor.
 */
package com.galdalin.tempo.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdNameDescriptionEntity;

public class RemoteProgram extends IdNameDescriptionEntity
{
    protected List<RemoteTeam> teamList;



    public RemoteProgram(JSONObject jsonObject)
    {
        super(jsonObject);

        // Without a teams array teamList stays null, and that null is what getNameList receives in
        // both output methods.
        JSONArray teamsArray = JsonUtils.getJsonArray(jsonObject, "teams");

        if (teamsArray != null)
        {
            teamList = new ArrayList<>();

            for (Object entry : teamsArray)
            {
                // Entries that are not objects are skipped.
                if (entry instanceof JSONObject)
                {
                    teamList.add(new RemoteTeam((JSONObject) entry));
                }
            }
        }
    }



    public static void appendCsvHeader(StringBuilder csv)
    {
        csv.append("\"Id\"");
        csv.append(",\"Name\"");
        csv.append(",\"Teams\"");
    }

    public void appendCsv(StringBuilder csv)
    {
        CliUtils.appendDoubleQuoteStringWithComma(csv, getId());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getName());
        // Three columns in header order: Id, Name, Teams; the last one takes no trailing comma.
        CliUtils.appendDoubleQuoteString(csv, getNameList(getTeamList()));
    }



    public void appendFormattedOutput(StringBuilder main)
    {
        PrettyUtils.appendLine(main, "Id", getId());
        PrettyUtils.appendLine(main, "Name", getName());

        PrettyUtils.appendLine(main, "Teams", getNameList(getTeamList()));
    }



    public List<RemoteTeam> getTeamList()
    {
        return teamList;
    }

    public void setTeamList(List<RemoteTeam> value)
    {
        this.teamList = value;
    }
}
