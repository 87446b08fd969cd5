/*
 * Parses a work attribute from JSON in one of two shapes and writes it as CSV or labelled lines.
 * The two-argument constructor uses isCloud to choose. On-premise JSON carries the type as an
 * object, parsed into RemoteWorkAttributeType, plus externalUrl, required and sequence. Cloud JSON
 * carries the type as a string, a self value and a list of values. Output appends the parent's
 * columns, then the type's three columns or empty fields, then URL, Required and Sequence.
 */
package com.galdalin.tempo.cli.objects;

import com.galdalin.tempo.cli.entities.IdNameKeyEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class RemoteWorkAttribute extends IdNameKeyEntity
{
    protected String externalUrl;
    protected String typeCloud;             // note that on-premise sends type as an object
    protected boolean required;
    protected int sequence;

    protected RemoteWorkAttributeType type;
    /**
     * Starts empty rather than null; only the cloud branch fills it.
     */
    protected List<String> values = new ArrayList<>();



    /**
     * Leaves every field of this class at its default: type null, required false, sequence 0,
     * values empty.
     */
    public RemoteWorkAttribute(JSONObject jsonObject)
    {
        super(jsonObject);
    }

    public RemoteWorkAttribute(JSONObject jsonWorkAttribute, boolean isCloud)
    {
        super(jsonWorkAttribute);

        if (!isCloud)
        {
            // On-premise path; the nested type object is handed to RemoteWorkAttributeType.
            JSONObject jsonType = JsonUtils.getJson(jsonWorkAttribute, "type");
            this.type = new RemoteWorkAttributeType(jsonType);
            this.externalUrl = JsonUtils.getString(jsonWorkAttribute, "externalUrl");
            this.required = JsonUtils.getBoolean(jsonWorkAttribute, "required");
            this.sequence = JsonUtils.getInteger(jsonWorkAttribute, "sequence");
        }
        else
        {
            // The cloud API sends the type as a string
            this.typeCloud = JsonUtils.getString(jsonWorkAttribute, "type");
            // Cloud data has no externalUrl property, so self fills the same field and the URL
            // column.
            this.externalUrl = JsonUtils.getString(jsonWorkAttribute, "self");
            this.required = JsonUtils.getBoolean(jsonWorkAttribute, "required");
            // there's no sequence for the cloud API
            JSONArray valuesArray = JsonUtils.getJsonArray(jsonWorkAttribute, "values");

            if (valuesArray != null)
            {
                for (Object value : valuesArray)
                {
                    values.add((String) value);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------------
    //  Methods
    // --------------------------------------------------------------------------------------------------

    public static void appendCsvHeader(StringBuilder csv)
    {
        // Header order must mirror appendCsv: parent columns, the three type columns, then URL,
        // Required, Sequence.
        IdNameKeyEntity.appendCsvHeader(csv);
        csv.append(',');
        RemoteWorkAttributeType.appendCsvHeader(csv);
        csv.append(',');

        csv.append("\"URL\"");
        csv.append(",\"Required\"");
        csv.append(",\"Sequence\"");
    }

    public void appendCsv(StringBuilder csv)
    {
        super.appendCsv(csv);

        // Cloud-parsed attributes have a null type, since typeCloud holds their type string, so
        // they take the appendEmptyFields branch for the three type columns.
        if (type != null)
        {
            csv.append(',');
            type.appendCsv(csv);
        }
        else
        {
            RemoteWorkAttributeType.appendEmptyFields(csv);
        }

        csv.append(',');

        CliUtils.appendDoubleQuoteStringWithComma(csv, getExternalUrl());
        CliUtils.appendDoubleQuoteStringWithComma(csv, isRequired());
        // For cloud data this writes 0, because the cloud branch never sets sequence.
        CliUtils.appendDoubleQuoteString(csv, getSequence());
    }

    public void appendFormattedOutput(StringBuilder main)
    {
        super.appendFormattedOutput(main);

        // Type lines are printed only for on-premise data; typeCloud and values appear in neither
        // output.
        if (type != null)
        {
            type.appendFormattedOutput(main);
        }

        PrettyUtils.appendLine(main, "External URL", getExternalUrl());
        PrettyUtils.appendLine(main, "Is required", isRequired());
        PrettyUtils.appendLine(main, "Sequence", getSequence());
    }



    public String getExternalUrl()
    {
        return externalUrl;
    }

    public void setExternalUrl(String value)
    {
        this.externalUrl = value;
    }

    public String getTypeCloud()
    {
        return typeCloud;
    }

    public void setTypeCloud(String value)
    {
        this.typeCloud = value;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setRequired(boolean value)
    {
        this.required = value;
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setSequence(int value)
    {
        this.sequence = value;
    }


    public RemoteWorkAttributeType getType()
    {
        return type;
    }

    public void setType(RemoteWorkAttributeType value)
    {
        this.type = value;
    }

    public List<String> getValues()
    {
        return values;
    }

    public void setValues(List<String> values)
    {
        this.values = values;
    }
}
