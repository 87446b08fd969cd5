/*
 * Builds an account from a JSON object and writes it out as a CSV row or as labelled text lines.
 * The constructor reads status, the global flag and the optional lead, customer, contact and
 * category sub-objects. Link details arrive separately through addLinkDetails. Both output methods
 * walk the fields in a fixed order, so the CSV header and each row must stay aligned column for
 * column. Helpers search the link list by id, scope id or project key, and a static helper picks
 * an account from a list by key, then name, then id.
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

public class RemoteAccount extends IdNameKeyEntity
{
    protected String status;
    /**
     * Boxed so that a missing "global" value stays null rather than becoming false.
     */
    protected Boolean global;
    protected RemotePerson lead;
    protected RemoteCustomer customer;
    protected RemotePerson contact;
    protected RemoteCategory category;
    /**
     * Starts empty so that lookups and output work before addLinkDetails is called.
     */
    protected List<RemoteAccountLink> linkList = new ArrayList<>();

    public RemoteAccount( JSONObject jsonObject )
    {
        super( jsonObject );

        this.status = JsonUtils.getString( jsonObject, "status" );
        this.global = JsonUtils.getBooleanOrNull( jsonObject, "global" );

        // Each nested object is optional, and its field stays null when getJson finds nothing for
        // the key; the output methods test for that null.
        JSONObject subObject = JsonUtils.getJson( jsonObject, "lead" );
        if( subObject != null )
            this.lead = new RemotePerson( subObject );

        subObject = JsonUtils.getJson( jsonObject, "customer" );
        if( subObject != null )
            this.customer = new RemoteCustomer( subObject );

        subObject = JsonUtils.getJson( jsonObject, "contact" );
        if( subObject != null )
            this.contact = new RemotePerson( subObject );

        subObject = JsonUtils.getJson( jsonObject, "category" );
        if( subObject != null )
            this.category = new RemoteCategory( subObject );
    }

    /**
     * Replaces the whole link list with one link per JSON object in the array and skips other
     * element types. A null array keeps the current list. The cloud flag is passed to each link to
     * choose how its scope is read.
     */
    public void addLinkDetails( JSONArray jsonArray, boolean cloud )
    {
        if( jsonArray != null )
        {
            linkList = new ArrayList<>();
            for( Object object : jsonArray )
            {
                if( object instanceof JSONObject )
                    linkList.add( new RemoteAccountLink( ( JSONObject ) object, cloud ) );
            }
        }
    }

    /**
     * Column order here must match appendCsv: the base columns, then the Lead, Customer, Contact
     * and Category groups, then Status, Global and Links.
     */
    public static void appendCsvHeader( StringBuilder stringBuilder )
    {
        IdNameKeyEntity.appendCsvHeader( stringBuilder );
        stringBuilder.append( ',' );
        RemotePerson.appendCsvHeader( stringBuilder, "Lead" );
        stringBuilder.append( ',' );
        RemoteCustomer.appendCsvHeader( stringBuilder, "Customer" );
        stringBuilder.append( ',' );
        RemotePerson.appendCsvHeader( stringBuilder, "Contact" );
        stringBuilder.append( ',' );
        RemoteCategory.appendCsvHeader( stringBuilder, "Category" );
        stringBuilder.append( ',' );
        stringBuilder.append( "\"Status\",\"Global\",\"Links\"" );
    }

    public void appendCsv( StringBuilder stringBuilder )
    {
        super.appendCsv( stringBuilder );

        // A present sub-object writes its own separating comma before its columns. An absent one
        // writes placeholder fields through appendEmptyFields, so the later columns keep their
        // positions.
        if( lead != null )
        {
            stringBuilder.append( ',' );
            lead.appendCsv( stringBuilder );
        }
        else
            RemotePerson.appendEmptyFields( stringBuilder );

        if( customer != null )
        {
            stringBuilder.append( ',' );
            customer.appendCsv( stringBuilder );
        }
        else
            RemoteCustomer.appendEmptyFields( stringBuilder );

        if( contact != null )
        {
            stringBuilder.append( ',' );
            contact.appendCsv( stringBuilder );
        }
        else
            RemotePerson.appendEmptyFields( stringBuilder );

        if( category != null )
        {
            stringBuilder.append( ',' );
            category.appendCsv( stringBuilder );
        }
        else
            RemoteCategory.appendEmptyFields( stringBuilder );

        // Status and global carry trailing commas, and the last column, Links, does not. Links
        // holds every link's project key joined with commas inside one quoted field, so keys ABC
        // and DEF give "ABC,DEF".
        stringBuilder.append( ',' );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, getStatus() );
        CliUtils.appendDoubleQuoteStringWithComma( stringBuilder, isGlobal() );
        CliUtils.appendDoubleQuoteString( stringBuilder, getProjectKeyListAsCommaSeparated() );
    }

    /**
     * Unlike the CSV, absent sub-objects print nothing here, because labelled lines need no
     * placeholders.
     */
    public void appendFormattedOutput( StringBuilder stringBuilder )
    {
        super.appendFormattedOutput( stringBuilder );

        if( lead != null )
            lead.appendFormattedOutput( stringBuilder, "Lead" );

        if( customer != null )
            customer.appendFormattedOutput( stringBuilder, "Customer" );

        if( contact != null )
            contact.appendFormattedOutput( stringBuilder, "Contact" );

        if( category != null )
            category.appendFormattedOutput( stringBuilder, "Category" );

        // Status is printed only when it is not blank, while Global is printed even when it is
        // null.
        PrettyUtils.appendLineNotBlank( stringBuilder, "Status", getStatus() );
        PrettyUtils.appendLine( stringBuilder, "Global", isGlobal() );
        // A single "Links" heading is followed, for each link, by a "Link" heading at indent 1 and
        // the link's own fields at indent 2.
        if( linkList != null && linkList.size() > 0 )
        {
            PrettyUtils.appendLine( stringBuilder, "Links", "" );
            for( RemoteAccountLink accountLink : linkList )
            {
                PrettyUtils.appendLine( stringBuilder, "Link", "", 1 );
                accountLink.appendFormattedOutput( stringBuilder, 2 );
            }
        }
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus( String status )
    {
        this.status = status;
    }

    public Boolean isGlobal()
    {
        return global;
    }

    public void setGlobal( Boolean global )
    {
        this.global = global;
    }

    public RemotePerson getLead()
    {
        return lead;
    }

    public void setLead( RemotePerson lead )
    {
        this.lead = lead;
    }

    public RemotePerson getContact()
    {
        return contact;
    }

    public void setContact( RemotePerson contact )
    {
        this.contact = contact;
    }

    public RemoteCustomer getCustomer()
    {
        return customer;
    }

    public void setCustomer( RemoteCustomer customer )
    {
        this.customer = customer;
    }

    public RemoteCategory getCategory()
    {
        return category;
    }

    public void setCategory( RemoteCategory category )
    {
        this.category = category;
    }

    public List<RemoteAccountLink> getLinkList()
    {
        return linkList;
    }

    /**
     * Calls equals on each link's id, so every link must have a non-null id. Returns the first
     * match or null.
     */
    public RemoteAccountLink findAccountLinkById( Long id )
    {
        for( RemoteAccountLink accountLink : getLinkList() )
        {
            if( accountLink.getId().equals( id ) )
                return accountLink;
        }
        return null;
    }

    /**
     * Compares against each link's scope id, so every link in the list must have a scope. The
     * first match wins.
     */
    public RemoteAccountLink findAccountLinkByScopeId(  Long id  )
    {
        for( RemoteAccountLink accountLink : getLinkList() )
        {
            if( accountLink.getScope().getId().equals( id ) )
                return accountLink;
        }
        return null;
    }

    /**
     * Skips links without a project key and returns the first link whose key equals projectKey, or
     * null.
     */
    public RemoteAccountLink findAccountLinkByProjectKey( String projectKey )
    {
        for( RemoteAccountLink accountLink : getLinkList() )
        {
            if( accountLink.getProjectKey() != null && accountLink.getProjectKey().equals(  projectKey  ) )
                return accountLink;
        }
        return null;
    }

    /**
     * Makes up to three full passes in order: key, then name, then the inherited findById. If one
     * account has key "X" and another has name "X", the first account is returned, because the key
     * pass covers the whole list before any name is checked.
     */
    public static RemoteAccount findByKeyOrNameOrId( String name, List<RemoteAccount> accountList )
    {
        for( RemoteAccount remoteAccount : accountList )
        {
            if( remoteAccount.getKey().equals( name ) )
                return remoteAccount;
        }

        for( RemoteAccount remoteAccount : accountList )
        {
            if( remoteAccount.getName().equals( name ) )
                return remoteAccount;
        }

        return findById( name, accountList );
    }

    /**
     * Adds one entry per link, including null for a link with no project key, so the list size
     * always equals the number of links.
     */
    public List<String> getProjectKeyList()
    {
        List<String> keyList = new ArrayList<>();
        if( linkList != null )
        {
            for( RemoteAccountLink link : linkList )
            {
                keyList.add( link.getProjectKey() );
            }
        }
        return keyList;
    }


    /**
     * Joins the keys with a comma and no space to fill the Links column of appendCsv.
     */
    public String getProjectKeyListAsCommaSeparated()
    {
        return CliUtils.listToSeparatedString( getProjectKeyList(), ",");
    }
}
