/*
 * Overrides the default cross-client account conversions. When the client is a TempoClient,
 * account names and ids are resolved through its account helper; any other client falls back to
 * the inherited behavior.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.helpers.DefaultCrossClientHelper;

public class CrossClientHelper extends DefaultCrossClientHelper
{
    public CrossClientHelper(TempoClient client)
    {
        super(client);
    }

    @Override
    public String convertTempoAccountNameToId(String accountNameOrId)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        if ( client instanceof TempoClient )
        {
            // Looks the account up by its name or id text and returns its id as a string.
            return ((TempoClient)client).getAccountHelper().getAccountInternal(null, accountNameOrId, false, true).getIdString();
        }
        else
        {
            return super.convertTempoAccountNameToId(accountNameOrId);
        }
    }

    @Override
    public String convertTempoAccountId(String accountNameOrId)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        if ( client instanceof TempoClient )
        {
            // The text is parsed as an id, with 0 as the fallback value passed to getLong, and the
            // account's name is returned.
            return ((TempoClient)client).getAccountHelper().getAccountInternal(CliUtils.getLong(accountNameOrId, 0L), null, false, true).getName();
        }
        else
        {
            return super.convertTempoAccountId(accountNameOrId);
        }
    }
}
