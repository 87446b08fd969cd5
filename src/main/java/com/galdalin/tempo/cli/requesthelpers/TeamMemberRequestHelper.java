/*
 * Request helper for team memberships. The service path follows the client's cloud flag, and
 * getApiString yields version 1 on server addresses and an empty string on cloud.
 */
package com.galdalin.tempo.cli.requesthelpers;

import com.galdalin.tempo.cli.TempoClient;

import org.swift.common.cli.CliClient;

public class TeamMemberRequestHelper extends TempoRequestHelper {
    final static String SERVICE = "/rest/tempo-teams";
    final static String CLOUD_SERVICE = "/3/team-memberships";
    final static String DEFAULT_API = "1";

    public TeamMemberRequestHelper(TempoClient client) throws CliClient.ClientException, CliClient.RemoteRestException {
        super(client, client.getJiraClient().isCloud() ? CLOUD_SERVICE : SERVICE);
    }

    protected String getApiString() {
        return getApiString(DEFAULT_API);
    }

}
