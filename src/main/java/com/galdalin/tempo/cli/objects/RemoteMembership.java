/*
 * Holds a member's role, availability, status and date range read from JSON, and writes them as
 * six CSV columns or six labelled lines. Dates are kept as the raw JSON strings. They are
 * formatted only at output time, through the DateFormatHelper passed in, which must be non-null.
 */
package com.galdalin.tempo.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class RemoteMembership
{
    protected RemoteRole role;
    /**
     * Boxed so that a missing "availability" stays null.
     */
    protected Integer availability;
    protected String status;
    /**
     * Raw text of "dateFromANSI"; toDate holds the raw text of "dateToANSI" in the same way.
     */
    protected String fromDate;
    protected String toDate;

    public RemoteMembership( JSONObject jsonObject )
    {
        JSONObject subObject = JsonUtils.getJson( jsonObject, "role" );
        if( subObject != null )
            this.role = new RemoteRole( subObject );
        this.availability = JsonUtils.getIntegerOrNull( jsonObject, "availability" );
        this.status = JsonUtils.getString( jsonObject, "status" );
        this.fromDate = JsonUtils.getString( jsonObject, "dateFromANSI" );
        this.toDate = JsonUtils.getString( jsonObject, "dateToANSI" );
    }

    /**
     * Names six columns, in the same order that appendCsv writes its values.
     */
    public static void appendCsvHeader( StringBuilder stringBuilder )
    {
        stringBuilder.append( "\"Role\",\"Role Name\",\"Status\",\"Availability\",\"From Date\",\"To Date\"" );
    }

    public void appendCsv( StringBuilder stringBuilder, DateFormatHelper dateFormatHelper )
    {
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, getRoleId() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, getRoleName() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, getStatus() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, getAvailability() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, getFromDate( dateFormatHelper ) );
        // The last column has no trailing comma, so the row ends without a dangling separator.
        CliUtils.appendDoubleQuoteString( stringBuilder, getToDate( dateFormatHelper ) );
    }

    public static void appendEmptyFields( StringBuilder stringBuilder )
    {
        // Writes six empty fields, one per header column, for a member with no membership.
        CliUtils.appendEmptyFields( stringBuilder, 6 );
    }

    public void appendFormattedOutput( StringBuilder stringBuilder, DateFormatHelper dateHelper )
    {
        PrettyUtils.appendLine( stringBuilder, "Role id", getRoleId() );
        PrettyUtils.appendLine( stringBuilder, "Role name", getRoleName() );
        PrettyUtils.appendLine( stringBuilder, "Status", getStatus() );
        PrettyUtils.appendLine( stringBuilder, "Availability", getAvailability() );
        PrettyUtils.appendLine( stringBuilder, "From date", getFromDate( dateHelper ) );
        PrettyUtils.appendLine( stringBuilder, "To date", getToDate( dateHelper ) );
    }

    /**
     * Null when there is no role.
     */
    public Long getRoleId()
    {
        return this.role == null ? null : this.role.getId();
    }

    /**
     * Gives an empty string rather than null when there is no role, unlike getRoleId.
     */
    public String getRoleName()
    {
        return this.role == null ? "" : this.role.getName();
    }

    public RemoteRole getRole()
    {
        return role;
    }

    public void setRole( RemoteRole role )
    {
        this.role = role;
    }

    public Integer getAvailability()
    {
        return availability;
    }

    public void setAvailability( Integer availability )
    {
        this.availability = availability;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus( String status )
    {
        this.status = status;
    }

    public String getFromDate()
    {
        return fromDate;
    }
    /**
     * Converts the stored raw date string for display with getJsonDateAsString, passing false as
     * its second argument; getToDate(DateFormatHelper) does the same for the end date.
     */
    public String getFromDate( DateFormatHelper dateFormatHelper )
    {
        return dateFormatHelper.getJsonDateAsString( getFromDate(), false );
    }

    public void setFromDate( String fromDate )
    {
        this.fromDate = fromDate;
    }

    public String getToDate()
    {
        return toDate;
    }

    public String getToDate( DateFormatHelper dateFormatHelper )
    {
        return dateFormatHelper.getJsonDateAsString( getToDate(), false );
    }

    public void setToDate( String toDate )
    {
        this.toDate = toDate;
    }
}
