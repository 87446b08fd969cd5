/*
 * Base for every request helper here. It builds request URLs against either a fixed cloud base or
 * the configured server. On cloud addresses it authenticates with a bearer token instead of the
 * default connection setup.
 */
package com.galdalin.tempo.cli.requesthelpers;

import com.galdalin.tempo.cli.TempoClient;

import java.net.URLConnection;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

public class TempoRequestHelper extends DefaultRequestHelper {
    private static String CLOUD_BASE_URL = "https://api.tempo.io/core";

    public TempoRequestHelper(TempoClient client, String service) {
        super(client, service);
        this.client = client;
        // Authorization is turned on only when the client uses a cloud address.
        setUseAuthorization(client.isCloudAddress());
    }



    protected String getApiString(String api) {
        // Cloud URLs carry no version segment, so each subclass's default version matters only for
        // server addresses.
        return client.isCloudAddress() ? "" : api;
    }

    /**
     * Build the request URL with its parameters and make the request
     *
     * @param request - URL argument of request
     */
    public void makeRequest(String request) throws CliClient.ClientException, CliClient.RemoteRestException {

        String url = null;
        if (client.isCloudAddress()) {
            url = CLOUD_BASE_URL + getService() + request;
        } else {
            url = getServerWithService() + request;
        }

        // request already has a query part, so parameters are appended with '&'
        if (url.contains("?") && getParametersNotNull().startsWith("?")) {
            // For example, with a query already in the URL, parameters "?limit=5" become
            // "&limit=5"; only the first "?" is replaced.
            setParameters(parameters.replaceFirst("\\?", "&"));
        }

        makeUrlRequest(url + getParametersNotNull());
    }


    public void setConnectionProperties(URLConnection connection, boolean useAuthorization) throws CliClient.ClientException, CliClient.RemoteRestException {
        if (useAuthorization) {
            // Timeouts are set here because the default setup is skipped on this path.
            setConnectionPropertiesForTimeout(connection);
            String authorization;
            // A parent client's token takes precedence over this client's own; an empty token adds
            // no Authorization header.
            if (null == client.getParentClient()) {
                authorization = client.getString("tempoToken");
            } else {
                authorization = client.getParentClient().getString("tempoToken");
            }
            if (!authorization.equals("")) {
                connection.setRequestProperty("Authorization", "Bearer " + authorization);
            }
        } else {
            super.setConnectionProperties(connection);
        }
    }
}
