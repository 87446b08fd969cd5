/*
 * Represents a scope with an id, a type and a self value, created either from JSON or from an id
 * and a type, and written as CSV or labelled lines.
 */
package com.galdalin.tempo.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdEntity;

public class RemoteScope extends IdEntity
{
    protected String type;
    protected String self;



    public RemoteScope(JSONObject jsonObject)
    {
        super(jsonObject);

        this.type = JsonUtils.getString(jsonObject, "type");
        // Self is read only in this constructor.
        this.self= JsonUtils.getString(jsonObject, "self");
    }

    /**
     * Builds a scope without JSON, so self stays null here.
     */
    public RemoteScope(long scopeId, String type)
    {
        super(scopeId);

        this.type = type;
    }

    public static void appendCsvHeader(StringBuilder csv)
    {
        csv.append("\"Id\"");
        csv.append(",\"Self\"");
        csv.append(",\"Type\"");
    }

    public void appendCsv(StringBuilder csv)
    {
        // Column order Id, Self, Type must match appendCsvHeader; Type is last, so it takes no
        // trailing comma.
        CliUtils.appendDoubleQuoteStringWithComma(csv, getId());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getSelf());
        CliUtils.appendDoubleQuoteString(csv, getType());
    }



    public void appendFormattedOutput(StringBuilder main)
    {
        PrettyUtils.appendLine(main, "Id", getId());
        PrettyUtils.appendLine(main, "Self", getSelf());


        PrettyUtils.appendLine(main, "Type", getType());
    }



    public String getSelf()
    {
        return self;
    }

    public void setSelf(String value)
    {
        this.self = value;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String value)
    {
        this.type = value;
    }
}
