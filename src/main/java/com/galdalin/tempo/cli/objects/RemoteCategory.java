/*
 * Reads a category and its optional category type from JSON and writes them as CSV columns or text
 * lines. Prefixed header variants let the category's columns sit inside a larger row.
 */
package com.galdalin.tempo.cli.objects;

import com.galdalin.tempo.cli.entities.IdNameKeyEntity;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class RemoteCategory extends IdNameKeyEntity
{
    RemoteCategoryType type;

    public RemoteCategory( JSONObject jsonObject )
    {
        super( jsonObject );
        // The type is read from the "categorytype" key and stays null when that object is missing.
        JSONObject subObject = JsonUtils.getJson( jsonObject, "categorytype" );
        if( subObject != null )
            type = new RemoteCategoryType( subObject );
    }

    public static void appendCsvHeader( StringBuilder stringBuilder )
    {
        IdNameKeyEntity.appendCsvHeader( stringBuilder );
        stringBuilder.append( ',' );
        RemoteCategoryType.appendCsvHeader( stringBuilder );
    }

    /**
     * Writes five empty fields, which a containing row uses when it has no category.
     */
    public static void appendEmptyFields( StringBuilder stringBuilder )
    {
        CliUtils.appendEmptyFields( stringBuilder, 5 );
    }

    public static void appendCsvHeader( StringBuilder stringBuilder, String prefix  )
    {
        IdNameKeyEntity.appendCsvHeader( stringBuilder, prefix );
        stringBuilder.append( ',' );
        RemoteCategoryType.appendCsvHeader( stringBuilder, prefix );
    }

    public void appendCsv( StringBuilder stringBuilder )
    {
        super.appendCsv( stringBuilder );

        // Without a type, two empty fields stand in for the two type columns named in
        // RemoteCategoryType's header.
        if( type != null )
        {
            stringBuilder.append( ',' );
            type.appendCsv( stringBuilder );
        }
        else
            CliUtils.appendEmptyFields( stringBuilder, 2 );
    }

    public void appendFormattedOutput( StringBuilder stringBuilder )
    {
        // The id line is written before the base class output.
        PrettyUtils.appendLine( stringBuilder, "Id", getIdString() );
        super.appendFormattedOutput( stringBuilder );
        if( type != null )
            type.appendFormattedOutput( stringBuilder, "Type" );
    }
}
