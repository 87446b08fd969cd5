/*
 * Parses a team from JSON into id, name, description, lead, lead account id, mission and program.
 * It writes the team as CSV or labelled lines, after the parent's columns or lines. RemoteProgram
 * also builds one of these for each team inside a program's JSON. leadAccountId is kept and
 * exposed through its getter, but neither output method writes it.
 */
package com.galdalin.tempo.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdNameDescriptionEntity;

public class RemoteTeam extends IdNameDescriptionEntity
{
    protected String lead;
    protected String leadAccountId;
    protected String mission;
    protected String program;

    // --------------------------------------------------------------------------------------------------
    //  Constructors
    // --------------------------------------------------------------------------------------------------

    public RemoteTeam(Long id, String name, String description)
    {
        super(id, name, description);
    }

    public RemoteTeam(JSONObject jsonObject)
    {
        // Id is read with getLongOrNull, so a missing id gives null instead of a default number;
        // the description comes from the summary property.
        this(JsonUtils.getLongOrNull(jsonObject, "id"),
             JsonUtils.getString(jsonObject, "name"),
             JsonUtils.getString(jsonObject, "summary"));

        this.lead = JsonUtils.getString(jsonObject, "lead");
        this.leadAccountId = JsonUtils.getString(jsonObject, "leadAccountId");
        this.mission = JsonUtils.getString(jsonObject, "mission");
        // Program uses getStringOrNull while the other strings use getString, so an absent program
        // can stay null.
        this.program = JsonUtils.getStringOrNull(jsonObject, "program");
    }

    // --------------------------------------------------------------------------------------------------
    //  Methods
    // --------------------------------------------------------------------------------------------------



    public static void appendCsvHeader(StringBuilder csv)
    {
        // Lead, Mission and Program are the columns appendCsv writes itself; the earlier ones are
        // left to the parent's appendCsv.
        csv.append("\"Id\"");
        csv.append(",\"Name\"");
        csv.append(",\"Description\"");
        csv.append(",\"Lead\"");
        csv.append(",\"Mission\"");
        csv.append(",\"Program\"");
    }

    public void appendCsv(StringBuilder csv)
    {
        super.appendCsv(csv);
        // Comma between the parent's columns and Lead.
        csv.append(',');


        CliUtils.appendDoubleQuoteStringWithComma(csv, getLead());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getMission());
        // Program is the last column, so it takes no trailing comma.
        CliUtils.appendDoubleQuoteString(csv, getProgram());
    }



    public void appendFormattedOutput(StringBuilder main)
    {
        super.appendFormattedOutput(main);

        PrettyUtils.appendLine(main, "Lead", getLead());
        PrettyUtils.appendLine(main, "Mission", getMission());

        // Program line comes last, after lead and mission, as in the CSV order.
        PrettyUtils.appendLine(main, "Program", getProgram());
    }



    public String getLead()
    {
        return lead;
    }

    public void setLead(String value)
    {
        this.lead = value;
    }

    public String getLeadAccountId()
    {
        return leadAccountId;
    }

    public void setLeadAccountId(String value)
    {
        this.leadAccountId = value;
    }

    public String getMission()
    {
        return mission;
    }

    public void setMission(String value)
    {
        this.mission = value;
    }

    public String getProgram()
    {
        return program;
    }

    public void setProgram(String value)
    {
        this.program = value;
    }
}
