/*
 * Names the two CSV header columns for a category type, with an optional prefix; prefix "Category"
 * gives "Category Type","Category Type Name".
 */
package com.galdalin.tempo.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.entities.IdNameEntity;

public class RemoteCategoryType extends IdNameEntity
{
    public RemoteCategoryType( JSONObject jsonObject )
    {
        super( jsonObject );
    }

    public static void appendCsvHeader( StringBuilder stringBuilder )
    {
        stringBuilder.append( "\"Type\",\"Type Name\"" );
    }

    public static void appendCsvHeader( StringBuilder stringBuilder, String prefix  )
    {
        stringBuilder.append( "\"" + prefix + " Type\",\"" + prefix + " Type Name\"" );
    }
}
