package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;

import org.swift.common.cli.helpers.DefaultRequestHelper;

public class CoreRequestHelper extends DefaultRequestHelper
{
    final static String SERVICE = "/rest/tempo-core";
    /**
     * Version 1 here, as in the accounts and teams helpers; only RequestHelper, which gives no
     * service path, returns 3.
     */
    final static String DEFAULT_API = "1";

    public CoreRequestHelper(final TempoClient client)
    {
        super(client, SERVICE);
    }

    /**
     * Gets the API string used to form API calls. This can be changed by subclasses. By default we return the
     * DEFAULT_API property.
     *
     * @return API string used to formulate calls
     */
    protected String getApiString()
    {
        return DEFAULT_API;
    }
}
