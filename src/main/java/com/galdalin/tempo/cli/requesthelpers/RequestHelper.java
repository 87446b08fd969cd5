/*
 * Generic helper with no service path, reporting API version 3 on server addresses and an empty
 * version on cloud.
 */
package com.galdalin.tempo.cli.requesthelpers;

import com.galdalin.tempo.cli.TempoClient;

public class RequestHelper extends TempoRequestHelper {
    final static String DEFAULT_API = "3";

    public RequestHelper(TempoClient client) {
        super(client, null);
    }

    protected String getApiString() {
        return getApiString(DEFAULT_API);
    }

}
