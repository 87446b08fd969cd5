/*
 * Reads Tempo work attributes through the client's core request helper, either to list them as CSV
 * or to find the attribute that represents accounts. Both paths fetch through
 * getWorkAttributeListInternal, which parses the cloud results array or the server top-level array
 * and applies an optional whole-name regex and a limit in response order, without sorting.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteWorkAttribute;
import com.galdalin.tempo.cli.objects.RemoteWorkAttributeType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

public class CoreHelper extends Helper
{
    static final String API = "1";

    //---------------------------------------------------------------------------------------------
    // Common methods
    //---------------------------------------------------------------------------------------------

    public CoreHelper(TempoClient client)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        super(client);
    }

    //---------------------------------------------------------------------------------------------
    // Standard
    //---------------------------------------------------------------------------------------------

    public RemoteWorkAttribute findAccountWorkAttribute(boolean throwException)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        RemoteWorkAttribute remoteWorkAttribute = null;

        // All attributes are loaded with no limit so the search sees every one, and the first
        // account-type entry wins.
        List<RemoteWorkAttribute> remoteWorkAttributeList = getWorkAttributeListInternal(Integer.MAX_VALUE, null);

        for ( RemoteWorkAttribute entry : remoteWorkAttributeList )
        {
            // Cloud compares the type string with TYPE_ACCOUNT ignoring case, while server asks
            // the type object through isAccountType. The null check comes first, so an attribute
            // without a type is skipped rather than dereferenced.
            if ( (isCloud ? entry.getTypeCloud() != null : entry.getType() != null) && (isCloud ? entry.getTypeCloud().equalsIgnoreCase(RemoteWorkAttributeType.TYPE_ACCOUNT) : entry.getType().isAccountType()) )
            {
                remoteWorkAttribute = entry;
                break;
            }
        }

        // With no match the result is null: throwException turns that into a ClientException, and
        // otherwise the message is printed only in verbose mode.
        if ( remoteWorkAttribute == null )
        {
            String errMsg = RemoteWorkAttributeType.TYPE_ACCOUNT + " work attribute not defined for this instance. See Tempo documentation for Configuring Worklog Attributes.";
            if ( throwException )
            {
                throw new CliClient.ClientException(errMsg);
            }
            else
            {
                if ( client.getVerbose() )
                {
                    client.getOut().println(errMsg);
                }
            }
        }

        return remoteWorkAttribute;
    }

    public String getWorkAttributeList(int limit, Pattern patternMatcher)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        List<RemoteWorkAttribute> workAttributeList = getWorkAttributeListInternal(limit, patternMatcher);
        StringBuilder strBuf = new StringBuilder();

        // The CSV header is left out when output is appended to an existing file.
        if ( !client.isExistingFileWithAppend() )
        {
            RemoteWorkAttribute.appendCsvHeader(strBuf);
            strBuf.append("\n");
        }

        for (RemoteWorkAttribute workAttribute : workAttributeList)
        {
            workAttribute.appendCsv(strBuf);
            strBuf.append("\n");
        }

        String retMsg = workAttributeList.size() + " work attributes in list";

        return client.standardFinishNew(retMsg, workAttributeList.size() > 0, strBuf);
    }

    public List<RemoteWorkAttribute> getWorkAttributeListInternal(int limit, Pattern nameMatcher)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        DefaultRequestHelper workAttributeRequestHelper = client.getCoreRequestHelper();
        workAttributeRequestHelper.makeStandardRequest(isCloud ? "" : "/work-attribute", isCloud ? "" : API);

        List<RemoteWorkAttribute> workAttributeList = new ArrayList<>();

        JSONArray workAttributeArrayJson = isCloud ? (JSONArray) workAttributeRequestHelper.getResponseJson().get("results") : workAttributeRequestHelper.getResponseJsonArray();

        for (Object o : workAttributeArrayJson )
        {
            if (o instanceof JSONObject)
            {
                // The attribute is built with isCloud because its type is read differently on each
                // API, through getTypeCloud or getType.
                RemoteWorkAttribute workAttribute = new RemoteWorkAttribute((JSONObject)o, isCloud);

                if ( nameMatcher == null || nameMatcher.matcher(workAttribute.getName()).matches()  )
                {
                    workAttributeList.add(workAttribute);
                }
            }

            // The limit counts only kept attributes, so with limit 1 the loop stops after the
            // first match.
            if ( workAttributeList.size() >= limit )
            {
                break;
            }
        }

        return workAttributeList;
    }

}
