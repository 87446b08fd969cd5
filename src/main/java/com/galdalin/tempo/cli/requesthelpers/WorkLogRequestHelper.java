/*
 * Request helper for worklogs. It picks the cloud path or the timesheets server service, and it
 * reports API version 3 on server addresses and an empty version on cloud.
 */
package com.galdalin.tempo.cli.requesthelpers;

import com.galdalin.tempo.cli.TempoClient;

import org.swift.common.cli.CliClient;

public class WorkLogRequestHelper extends TempoRequestHelper {
    final static String SERVICE = "/rest/tempo-timesheets";
    final static String CLOUD_SERVICE = "/3/worklogs";
    final static String DEFAULT_API = "3";

    public WorkLogRequestHelper(TempoClient client) throws CliClient.ClientException, CliClient.RemoteRestException {
        super(client, client.getJiraClient().isCloud() ? CLOUD_SERVICE : SERVICE);
    }

    protected String getApiString() {
        return getApiString(DEFAULT_API);
    }

}
