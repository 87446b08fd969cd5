/*
 * Reads a role with an id, a name and a default flag from JSON and prints it as CSV or labelled
 * lines. findDefault picks one role from a list.
 */
package com.galdalin.tempo.cli.objects;

import java.util.List;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdNameDescriptionEntity;

public class RemoteRole extends IdNameDescriptionEntity
{
    protected boolean isDefault;



    public RemoteRole(JSONObject jsonObject)
    {
        super(jsonObject);

        // The JSON default property sets isDefault, which both output methods and findDefault
        // read.
        this.isDefault = JsonUtils.getBoolean(jsonObject, "default");
    }

    public static void appendCsvHeader(StringBuilder csv)
    {
        csv.append("\"Id\"");
        csv.append(",\"Name\"");
        csv.append(",\"Is Default\"");
    }

    public void appendCsv(StringBuilder csv)
    {
        CliUtils.appendDoubleQuoteStringWithComma(csv, getId());
        CliUtils.appendDoubleQuoteStringWithComma(csv, getName());
        CliUtils.appendDoubleQuoteString(csv, isDefault());
    }



    public void appendFormattedOutput(StringBuilder main)
    {
        PrettyUtils.appendLine(main, "Id", getId());
        PrettyUtils.appendLine(main, "Name", getName());
        PrettyUtils.appendLine(main, "Is default", isDefault());
    }



    /** Finds the first role marked as default, otherwise the role with the lowest id **/
    public static RemoteRole findDefault(List<RemoteRole> roleList)
    {
        // Example: ids 5, 3, 7 with only 7 marked default returns 7 as soon as it is reached; with
        // none marked it returns 3; an empty list returns null. A null list throws
        // NullPointerException at the loop.
        RemoteRole defaultRole = null;

        for (RemoteRole role: roleList)
        {
            if (role.isDefault())    // return the first one with isDefault true
            {
                return role;
            }
            else if (defaultRole == null || defaultRole.getId() > role.getId())   // or the one with the lowest Id
            {
                // The strict greater-than keeps the earlier role when two ids are equal.
                defaultRole = role;
            }
        }

        return defaultRole;
    }



    public boolean isDefault()
    {
        return isDefault;
    }

    public void setIsDefault(boolean value)
    {
        this.isDefault = value;
    }
}
