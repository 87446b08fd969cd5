/*
 * Fetches Tempo programs over REST and either resolves one by name or id or renders a filtered,
 * capped list as CSV. getProgram and getProgramList both go through getProgramListInternal. That
 * method sends the request on the path and API version chosen by isCloud, keeps JSON objects whose
 * name matches the pattern, stops at the limit and sorts the result.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteProgram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

public class ProgramHelper extends Helper
{
	/**
	 * API version sent with non-cloud program requests; cloud requests use an empty version.
	 */
	static final String API = "2";

	public ProgramHelper(final TempoClient client) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		super(client);
	}
	
	/**
	 * Get one program based on program name or id.
	 * 
	 * @param program
	 * 		Either the program name or id.
	 * 
	 * @param throwException
	 * 		If program is not found throw an exception.
	 * 
	 * @return
	 * 		The program, or null if it is not found and no exception is requested.
	 * 
	 * @throws CliClient.ClientException
	 * 		For errors.
	 * 
	 * @throws CliClient.RemoteRestException
	 * 		For errors.
	 */
	public RemoteProgram getProgram(final String program,  final boolean throwException) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		// Every lookup fetches the whole program list with no cap or filter and matches locally,
		// so a single lookup costs a full list request.
		final RemoteProgram rem = RemoteProgram.findByNameOrId(program, getProgramListInternal(Integer.MAX_VALUE, null));
		
		if(throwException && rem == null) 
		{
			throw new CliClient.ClientException("Program " + CliUtils.quoteString(program) + " was not found.");
		}
		
		return rem;
	}

	public String getProgramList(final int limit, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		final List<RemoteProgram> list = getProgramListInternal(limit, pattern);

		final StringBuilder builder = new StringBuilder();
		
		// The header is omitted when appending to an existing file so it appears only once in the
		// output.
		if(!client.isExistingFileWithAppend())
		{
			RemoteProgram.appendCsvHeader(builder);
			builder.append("\n");
		}
		
		for(RemoteProgram entry : list)
		{
			entry.appendCsv(builder);
			builder.append("\n");
		}
		
		final String message = list.size() + " programs in list";
		return client.standardFinishNew(message, list.size() > 0, builder);
	}
	
	public List<RemoteProgram> getProgramListInternal(final int limit, final Pattern pattern)	throws CliClient.ClientException, CliClient.RemoteRestException
	{
		final DefaultRequestHelper helper = client.getProgramRequestHelper();
		helper.makeStandardRequest(isCloud ? "" : "/program", isCloud ? "" : API);
		final List<RemoteProgram> list = new ArrayList<RemoteProgram>();
		
		// Cloud responses nest the array under "results", while server responses are a bare array.
		JSONArray array = isCloud ? (JSONArray)helper.getResponseJson().get("results") : helper.getResponseJsonArray();		
		
		for(Object object : array)
		{
			if(object instanceof JSONObject)
			{
				final RemoteProgram rem = new RemoteProgram((JSONObject) object);
				
				// matches() needs the whole name to match, so pattern "Dev" does not keep a
				// program named "Developer".
				if(pattern == null || pattern.matcher(rem.getName()).matches())
				{
					list.add(rem);
				}
			}
			
			// The limit counts kept programs; entries that are not objects, or that fail the
			// pattern, do not use it up.
			if(list.size() >= limit)
			{
				break;
			}
		}
		
		// Only the capped list is sorted, so which programs survive the limit depends on response
		// order.
		Collections.sort(list);
		return list;
	}
}
