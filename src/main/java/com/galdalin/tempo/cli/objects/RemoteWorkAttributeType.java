/*
 * Holds the type of an on-premise work attribute, read from a nested JSON object as a name, a
 * value and a system flag. It writes the type as three CSV columns or three labelled lines.
 * RemoteWorkAttribute embeds these columns in its own rows and calls appendEmptyFields when it has
 * no type.
 */
package com.galdalin.tempo.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.NameDescriptionEntity;

public class RemoteWorkAttributeType extends NameDescriptionEntity
{
    protected String value;
    protected boolean systemType;

    public static String TYPE_ACCOUNT = "ACCOUNT";
    // --------------------------------------------------------------------------------------------------
    //  Constructors
    // --------------------------------------------------------------------------------------------------

    public RemoteWorkAttributeType(JSONObject jsonObject)
    {
        // The description passed to the parent is always empty, since only a name is read from the
        // JSON.
        super(JsonUtils.getString(jsonObject, "name"), "");

        this.value = JsonUtils.getString(jsonObject, "value");
        this.systemType = JsonUtils.getBoolean(jsonObject, "systemType");
    }

    // --------------------------------------------------------------------------------------------------
    //  Methods
    // --------------------------------------------------------------------------------------------------

    public void appendFormattedOutput(StringBuilder main)
    {
        // The Type label shows value and Type name shows name, matching the CSV header's Type and
        // Type Name.
        PrettyUtils.appendLine(main, "Type", getValue());
        PrettyUtils.appendLine(main, "Type name", getName());

        PrettyUtils.appendLine(main, "System type", isSystemType());
    }



    public static void appendCsvHeader(StringBuilder csv)
    {
        csv.append("\"Type\"");
        csv.append(",\"Type Name\"");
        csv.append(",\"System Type\"");
    }

    public void appendCsv(StringBuilder csv)
    {
        CliUtils.appendDoubleQuoteStringWithComma(csv, getValue());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getName());
        CliUtils.appendDoubleQuoteString(csv, isSystemType());
    }

    public static void appendEmptyFields(StringBuilder csv)
    {
        // Three matches the three columns of appendCsv and of the header.
        CliUtils.appendEmptyFields(csv, 3);
    }

    // --------------------------------------------------------------------------------------------------
    //  Gets and Sets
    // --------------------------------------------------------------------------------------------------



    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public boolean isSystemType()
    {
        return systemType;
    }

    public void setSystemType(boolean value)
    {
        this.systemType = value;
    }

    public boolean isAccountType()
    {
        // Calling equals on the constant means a null value gives false rather than an exception;
        // only the exact ACCOUNT string in value returns true.
        return TYPE_ACCOUNT.equals(getValue());
    }
}
