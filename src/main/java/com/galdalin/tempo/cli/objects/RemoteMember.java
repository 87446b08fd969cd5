/*
 * Holds one team member read from JSON, together with its team, its optional membership details
 * and its group names, and writes it as a CSV row or as labelled lines. Both output methods read
 * the team's fields first, so team must be set before either is called. The nested enums turn free
 * text into a type value and return null, rather than failing, on unknown input.
 */
package com.galdalin.tempo.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdNameDescriptionEntity;

public class RemoteMember extends IdNameDescriptionEntity
{
    /**
     * Set from the member's "type" text. It is null when that text is missing or matches no
     * MEMBER_TYPE constant.
     */
    protected MEMBER_TYPE type;
    /**
     * Null when the JSON has no "groupForUser" array, and an empty list when the array holds no
     * strings.
     */
    protected List<String> groupList;
    protected RemoteMembership membership;
    /**
     * Boxed so that a missing value stays null instead of becoming false.
     */
    protected Boolean activeInJira;
    protected RemoteTeam team;

    public enum TYPE { USER, GROUP;
        /**
         * Returns "USER, GROUP", the allowed values as one string.
         */
        public static String getListOfValues()
        {
            return USER + ", " + GROUP;
        }
        /**
         * Ignores case, so "group" gives GROUP. Null or "admin" gives null, because the failed
         * valueOf is caught.
         */
        public static TYPE toType( String value )
        {
            if( value != null )
            {
                value = value.toUpperCase();
                try
                {
                    return TYPE.valueOf( value.toUpperCase() );
                }
                catch( Exception ignore )
                {
                    // ignore
                }
            }

            return null;
        }
    }

    public enum MEMBER_TYPE { USER, GROUP_USER;
        public static String getListOfValues()
        {
            return USER + ", " + GROUP_USER;
        }
        /**
         * Works the same way as TYPE.toType: "group_user" gives GROUP_USER, and any unknown text
         * gives null.
         */
        public static MEMBER_TYPE toType( String value )
        {
            if( value != null )
            {
                value = value.toUpperCase();
                try
                {
                    return MEMBER_TYPE.valueOf( value.toUpperCase() );
                }
                catch( Exception ignore )
                {
                    // ignore
                }
            }

            return null;
        }
    };


    /**
     * The description slot holds the display name, as in the JSON constructor.
     */
    public RemoteMember( RemoteTeam team, Long id, String name, String description )
    {
        super( id, name, description );
        this.team = team;
    }

    public RemoteMember( RemoteTeam team, JSONObject jsonObject )
    {
        this.team = team;

        // The id comes from the top-level object, while name, display name, type and activeInJira
        // come from the nested "member" object.
        this.id = JsonUtils.getLongOrNull( jsonObject, "id" );

        JSONObject subObject = JsonUtils.getJson( jsonObject, "member" );
        this.name = JsonUtils.getString( subObject, "name" );
        this.description = JsonUtils.getString( subObject, "displayname" );
        this.type = MEMBER_TYPE.toType( JsonUtils.getString( subObject, "type" ) );

        this.activeInJira = JsonUtils.getBooleanOrNull( subObject, "activeInJira" );

        subObject = JsonUtils.getJson( jsonObject, "membership" );
        if( subObject != null )
            this.membership = new RemoteMembership( subObject );

        // Keeps only the string elements of the array and drops other values without notice.
        JSONArray jsonArray = JsonUtils.getJsonArray( jsonObject, "groupForUser" );
        if( jsonArray != null )
        {
            groupList = new ArrayList<>();
            for( Object object : jsonArray )
            {
                if( object instanceof String )
                    groupList.add( (String) object );
            }
        }
    }

    /**
     * Writes eight member columns, the last followed by a comma, then the six membership columns;
     * appendCsv writes its values in this same order.
     */
    public static void appendCsvHeader( StringBuilder stringBuilder )
    {
        stringBuilder.append( "\"Team\",\"Team Name\",\"Id\",\"Name\",\"Display Name\",\"Type\",\"Groups\",\"Active In Jira\"," );
        RemoteMembership.appendCsvHeader( stringBuilder );
    }

    public void appendCsv( StringBuilder stringBuilder, DateFormatHelper dateHelper )
    {
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, team.getIdString() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, team.getName() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, getIdString() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, getName() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, getDescription() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, getType() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, getGroupListAsString() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, isActiveInJira() );
        // Without a membership, six empty fields keep the row as wide as the header.
        if( membership != null )
            membership.appendCsv( stringBuilder, dateHelper );
        else
            RemoteMembership.appendEmptyFields( stringBuilder );
    }

    /**
     * Membership lines are printed only when a membership exists, because text output needs no
     * placeholders.
     */
    public void appendFormattedOutput( StringBuilder stringBuilder, DateFormatHelper dateHelper )
    {
        PrettyUtils.appendLine( stringBuilder, "Team id", team.getIdString() );
        PrettyUtils.appendLine( stringBuilder, "Team name", team.getName() );
        PrettyUtils.appendLine( stringBuilder, "Member id", getIdString() );
        PrettyUtils.appendLine( stringBuilder, "Member name", getName() );
        PrettyUtils.appendLine( stringBuilder, "Display name", getDescription() );
        PrettyUtils.appendLine( stringBuilder, "Type", getType() );
        PrettyUtils.appendLine( stringBuilder, "Groups", getGroupListAsString() );
        PrettyUtils.appendLine( stringBuilder, "Active in Jira", isActiveInJira() );
        if( membership != null )
            membership.appendFormattedOutput( stringBuilder, dateHelper );
    }

    public RemoteTeam getTeam()
    {
        return team;
    }

    public void setTeam( RemoteTeam team )
    {
        this.team = team;
    }

    public MEMBER_TYPE getType()
    {
        return type;
    }

    public void setType( MEMBER_TYPE type )
    {
        this.type = type;
    }

    public List<String> getGroupList()
    {
        return groupList;
    }

    /**
     * Joins the group names with a comma and no space for the Groups column.
     */
    public String getGroupListAsString()
    {
        return CliUtils.listToSeparatedString( getGroupList(), "," );
    }

    public void setGroupList( List<String> groupList )
    {
        this.groupList = groupList;
    }

    public RemoteMembership getMembership()
    {
        return membership;
    }

    public void setMembership( RemoteMembership membership )
    {
        this.membership = membership;
    }

    public Boolean isActiveInJira()
    {
        return activeInJira;
    }

    public void setActiveInJira( Boolean activeInJira )
    {
        this.activeInJira = activeInJira;
    }
}
