/*
 * Lists Tempo roles as CSV. getRoleListInternal requests roles on the path and version chosen by
 * isCloud, keeps JSON objects whose name fully matches the optional pattern, stops at the limit
 * and sorts. getRoleList writes a header unless appending and passes the rows to the client's
 * standard finish.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

public class RoleHelper extends Helper
{
	/**
	 * API version for non-cloud role requests; cloud passes an empty version.
	 */
	static final String ROLE_API = "2";
	
	public RoleHelper(final TempoClient client) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		super(client);
	}

	public String getRoleList(final int limit, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		final List<RemoteRole> list = getRoleListInternal(limit, pattern);

		final StringBuilder builder = new StringBuilder();
		
		if(!client.isExistingFileWithAppend())
		{
			RemoteRole.appendCsvHeader(builder);
			builder.append("\n");
		}

		for(RemoteRole entry : list)
		{
			entry.appendCsv(builder);
			builder.append("\n");
		}
		
		final String message = list.size() + " roles in list";
		// The second argument is true only when at least one role was listed.
		return client.standardFinishNew(message, list.size() > 0, builder);
	}
	
	public List<RemoteRole> getRoleListInternal(final int limit, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		final DefaultRequestHelper helper = client.getRoleRequestHelper();
		helper.makeStandardRequest(isCloud ? "" : "/role", isCloud ? "" : ROLE_API);
		final List<RemoteRole> list = new ArrayList<RemoteRole>();
		
		// Cloud nests the array under "results"; server returns the array directly.
		JSONArray array = isCloud ? (JSONArray)helper.getResponseJson().get("results") : helper.getResponseJsonArray();		
		
		for(Object object : array)
		{
			if(object instanceof JSONObject)
			{
				final RemoteRole rem = new RemoteRole((JSONObject) object);
				
				// A null pattern keeps every role; otherwise the whole name must match.
				if(pattern == null || pattern.matcher(rem.getName()).matches())
				{
					list.add(rem);
				}
			}
			
			// The check runs after each element, so the list never grows past the limit once it is
			// reached.
			if(list.size() >= limit)
			{
				break;
			}
		}
		
		Collections.sort(list);
		return list;
	}
}
