/*
 * Request helper for worklog calls. The base service path depends on whether the Jira client is
 * cloud, and the default API version is 3.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.requesthelpers.TempoRequestHelper;

import org.swift.common.cli.CliClient;

public class WorkLogRequestHelper extends TempoRequestHelper 
{
	static final String SERVICE = "/rest/tempo-timesheets";
	static final String CLOUD_SERVICE = "/3/worklogs";
	static final String DEFAULT_API = "3";
	
	public WorkLogRequestHelper(final TempoClient client) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		// The cloud check happens once at construction, so the chosen service path stays fixed for
		// this helper.
		super(client, client.getJiraClient().isCloud() ? CLOUD_SERVICE : SERVICE);
	}

	protected String getApiString()
	{
		return getApiString(DEFAULT_API);
	}
}
