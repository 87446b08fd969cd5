/*
 * Represents one link of an account, read from JSON in one of two layouts chosen by a cloud flag,
 * and writes it as CSV columns, indented text or a one-line message. Its scope holds the linked
 * target's id and type. The CSV and text output read scope directly, so a scope must be set before
 * they are called. A static helper finds a link in a list by scope id.
 */
package com.galdalin.tempo.cli.objects;

import com.galdalin.tempo.cli.entities.IdNameKeyEntity;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class RemoteAccountLink extends IdNameKeyEntity
{
    protected Long accountId;
    protected String projectKey;
    protected String linkType;
    protected boolean defaultAccount;
    protected RemoteScope scope;

    /**
     * Reads only the base fields, so scope and the other link fields stay unset.
     */
    public RemoteAccountLink( JSONObject jsonObject )
    {
        super( jsonObject );
    }

    public RemoteAccountLink( JSONObject jsonObject, boolean cloud )
    {
        super( jsonObject );

        // In cloud mode the scope comes from a nested "scope" object and the other link fields are
        // not read. Otherwise the scope is built from a scalar "scope" id plus "scopeType", and
        // accountId, linkType and defaultAccount are read from the same object.
        if( cloud )
        {
            JSONObject subObject = JsonUtils.getJson( jsonObject, "scope" );
            if( subObject != null )
                this.scope = new RemoteScope( subObject );
        }
        else
        {
            this.scope = new RemoteScope( JsonUtils.getLongOrNull( jsonObject, "scope" ), JsonUtils.getString( jsonObject, "scopeType" ) );
            this.accountId = JsonUtils.getLongOrNull( jsonObject, "accountId" );
            this.linkType = JsonUtils.getString( jsonObject, "linkType" );
            this.defaultAccount = JsonUtils.getBoolean( jsonObject, "defaultAccount" );
        }
    }

    /**
     * Must stay in step with appendCsv: the base columns, then Type, LinkType and Default.
     */
    public static void appendCsvHeader( StringBuilder stringBuilder )
    {
        IdNameKeyEntity.appendCsvHeader( stringBuilder );
        stringBuilder.append( ',' );
        stringBuilder.append( "\"Type\",\"LinkType\",\"Default\"" );
    }

    public void appendCsv( StringBuilder stringBuilder )
    {
        super.appendCsv( stringBuilder );
        stringBuilder.append( ',' );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, scope.getType() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, getLinkType() );
        CliUtils.appendDoubleQuoteString( stringBuilder, isDefaultAccount() );
    }

    public void appendFormattedOutput( StringBuilder stringBuilder )
    {
        appendFormattedOutput( stringBuilder, 0 );
    }

    public void appendFormattedOutput( StringBuilder stringBuilder, int indent )
    {
        super.appendFormattedOutput( stringBuilder, indent );

        PrettyUtils.appendLine( stringBuilder, "Type", scope.getType(), indent );
        PrettyUtils.appendLine( stringBuilder, "Link type", getLinkType(), indent );
        // The project id and key lines appear only when the scope type is "PROJECT", and the key
        // line is skipped when no key is set.
        if( scope.getType().equals( "PROJECT" ) )
        {
            PrettyUtils.appendLine( stringBuilder, "Project id", scope.getId(), indent );
            PrettyUtils.appendLineNotNull( stringBuilder, "Project key", getProjectKey(), indent );
        }
        PrettyUtils.appendLine( stringBuilder, "Default account", CliUtils.getYesNo( isDefaultAccount() ), indent );
    }

    public RemoteScope getScope()
    {
        return scope;
    }

    public void setScope( RemoteScope scope )
    {
        this.scope = scope;
    }

    public Long getAccountId()
    {
        return accountId;
    }

    public void setAccountId( Long accountId )
    {
        this.accountId = accountId;
    }

    public String getProjectKey()
    {
        return projectKey;
    }

    public void setProjectKey( String projectKey )
    {
        this.projectKey = projectKey;
    }

    public String getLinkType()
    {
        return linkType;
    }

    public void setLinkType( String linkType )
    {
        this.linkType = linkType;
    }

    public boolean isDefaultAccount()
    {
        return defaultAccount;
    }

    public void setDefaultAccount( boolean defaultAccount )
    {
        this.defaultAccount = defaultAccount;
    }

    /**
     * Names the project key when one is set, otherwise the scope id. A blank link type with scope
     * id 10 gives "Linking to 10.", and link type "MANUAL" with key "ABC" gives "MANUAL link type
     * linking to ABC."
     */
    public String getDescriptiveMessage()
    {
        if( StringUtils.isBlank( getLinkType() ) )
            return "Linking to " + ( getProjectKey() != null ? getProjectKey() : getScope().getId() ) + ".";
        else
            return getLinkType() + " link type linking to " + ( getProjectKey() != null ? getProjectKey() : getScope().getId() ) + ".";
    }

    /**
     * Returns null for a null list or a null id. Because equals is called on the given id, a link
     * whose scope id is null simply fails to match. The first match wins.
     */
    public static RemoteAccountLink findByScopeId( Long id, List<RemoteAccountLink> accountLinkList )
    {
        if( accountLinkList != null )
        {
            if( id != null )
            {
                for( RemoteAccountLink accountLink : accountLinkList )
                {
                    if( id.equals( accountLink.getScope().getId() ) )
                        return accountLink;
                }
            }
        }
        return null;
    }
}
