/*
 * Wraps a customer JSON object; all its fields and output come from IdNameKeyEntity.
 */
package com.galdalin.tempo.cli.objects;

import com.galdalin.tempo.cli.entities.IdNameKeyEntity;

import org.json.simple.JSONObject;

public class RemoteCustomer extends IdNameKeyEntity
{
    public RemoteCustomer( JSONObject jsonObject )
    {
        super( jsonObject );
    }
}
