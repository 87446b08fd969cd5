/*
 * Creates, removes, shows and lists Tempo teams over REST, and runs a set of action lines once per
 * team. Every lookup by name or id loads the full team list through getTeamListInternal and
 * matches locally. Adding a team resolves the program and lead first, then posts a body whose
 * fields differ between cloud and server. addTeamInternal and runFromTeamList store the team name
 * and id under "team" and "teamId" in the client's replace map so later lines can substitute them.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteProgram;
import com.galdalin.tempo.cli.objects.RemoteTeam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.objects.TrackingCounts;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.jira.cli.objects.RemoteUser;

public class TeamHelper extends Helper
{
	public TeamHelper(final TempoClient client) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		super(client);
	}

	public String addTeam(final String name, final String summary, final String lead, final String mission, final String program)	throws CliClient.ClientException, CliClient.RemoteRestException
	{
		// A blank program creates the team without one; an unknown program throws before any
		// request is made.
		final RemoteProgram rp = StringUtils.isBlank(program) ? null : client.getProgramHelper().getProgram(program, true);
		final RemoteUser remoteLead = client.getJiraClient().getUserHelper().getUserInternal(lead, true, false);
		// Cloud sends the user key and server sends the user id; when the user lookup returns
		// null, the lead text is sent exactly as given.
		final String leadAccount = remoteLead != null ? (isCloud ? remoteLead.getUserKey() : remoteLead.getUserId()) : lead; 
		RemoteTeam remoteTeam = addTeamInternal(name, summary, leadAccount, mission, rp);
		return "Team " + CliUtils.quoteString(name) + " added with id " + remoteTeam.getId() + ".";
	}

	public RemoteTeam addTeamInternal(final String name, final String summary, final String leadAccount, final String mission, final RemoteProgram remoteProgram)	throws CliClient.ClientException, CliClient.RemoteRestException
	{
		final JSONObject json = new JSONObject();
		json.put("name", name);	
		json.put("summary", summary);	
		// The lead field is named "leadAccountId" on cloud and "lead" on server, and mission is
		// sent only to server.
		json.put(isCloud ? "leadAccountId" : "lead", leadAccount);	
		
		if(!isCloud)
		{
			json.put("mission", mission);	
		}
		
		if(remoteProgram != null) 
		{
			json.put("program", remoteProgram.getId());	
		}
		
		final DefaultRequestHelper helper = client.getTeamRequestHelper();
		helper.setRequestType(DefaultRequestHelper.RequestType.POST);
		helper.setPostData(json);
		helper.makeStandardRequest(isCloud ? "" : "/team");
		
		RemoteTeam remoteTeam = new RemoteTeam(helper.getResponseJson());
		
		// The replace map gets the name and id from the server's response, so later lines refer to
		// the created team.
		client.getReplaceMap().put("team", remoteTeam.getName());
		client.getReplaceMap().put("teamId", remoteTeam.getIdString());
		
		return remoteTeam;
	}

	public String removeTeam(final String team, boolean continueOnMissing) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		// Input counts as an id when it parses as a long.
		final boolean isId = CliUtils.getLong(team, null) != null;
		// The lookup throws only when missing teams are fatal and the input is not numeric; a
		// missing numeric id with continueOnMissing false still reaches the throw below.
		RemoteTeam rt = getTeamInternal(team, !continueOnMissing && !isId);
		
		if(rt == null)
		{
			// Example: missing name "Alpha" with continue returns a not-found message ending in "
			// Ignore." without any delete request.
			if(continueOnMissing && !isId)
			{
				return getTeamNotFoundMessage(team) + " Ignore.";
			}
			else if(continueOnMissing)
			{
				// Example: missing "42" with continue builds a team with id 42 and name "42", so
				// the delete is still attempted by id.
				rt = new RemoteTeam(CliUtils.getLong(team, null), team, null);
			}
			else
			{
				throw new CliClient.ClientException(getTeamNotFoundMessage(team));				
			}
		}
		
		return removeTeamInternal(rt, continueOnMissing);
	}
	
	public String removeTeamInternal(final RemoteTeam remoteTeam, boolean continueOnMissing) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		String message = null;
		
		try
		{
			final DefaultRequestHelper helper = client.getTeamRequestHelper();
			helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
			helper.makeStandardRequest(isCloud ? remoteTeam.getIdString() : "/team/" + remoteTeam.getIdString());
			message = "Team " + CliUtils.quoteString(remoteTeam.getName()) + " removed.";
		} 
		catch (CliClient.RemoteResourceNotFoundException re)
		{
			// A not-found reply to the DELETE is ignored when continueOnMissing is set and raised
			// as a client error otherwise.
			message = getTeamNotFoundMessage(remoteTeam.getName());
			
			if(continueOnMissing)
			{
				message += " Ignore.";
			}
			else
			{
				throw new CliClient.ClientException(message);
			}
		}
		
		return message;
	}

	public String getTeam(final String team)	throws CliClient.ClientException, CliClient.RemoteRestException
	{
		final RemoteTeam rem = getTeamInternal(team);	
		StringBuilder builder = new StringBuilder();
		// The one-argument getTeamInternal throws when the team is missing, so rem is non-null
		// here.
		rem.appendFormattedOutput(builder);
		return client.standardFinishNew("Team information", builder);
	}

	public RemoteTeam getTeamInternal(final String team) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		return getTeamInternal(team, true);
	}

	public RemoteTeam getTeamInternal(final String team, boolean throwTeamNotFound) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		// No cap and no pattern, so name or id matching sees every team.
		final List<RemoteTeam> list = getTeamListInternal(Integer.MAX_VALUE, null);
		RemoteTeam rem = RemoteTeam.findByNameOrId(team, list);

		if(throwTeamNotFound && rem == null)
		{			
			throw new CliClient.ClientException(getTeamNotFoundMessage(team));
		}
		
		return rem;
	}
	
	protected String getTeamNotFoundMessage(final String team)
	{
		return "Team " + CliUtils.quoteString(team) + " not found.";
	}

	public String getTeamList(final int max, final Pattern pattern)	throws CliClient.ClientException, CliClient.RemoteRestException
	{
		final List<RemoteTeam> list = getTeamListInternal(max, pattern);
		final StringBuilder builder = new StringBuilder();
		
		// The header is skipped when appending so an existing file does not get a second header.
		if(!client.isExistingFileWithAppend())
		{
			RemoteTeam.appendCsvHeader(builder);
			builder.append("\n");
		}

		for(RemoteTeam entry : list)
		{
			entry.appendCsv(builder);
			builder.append("\n");
		}
		
		final String message = list.size() + " teams in list";
		return client.standardFinishNew(message, list.size() > 0, builder);
	}
	
	public List<RemoteTeam> getTeamListInternal(final int max, final Pattern pattern)	throws CliClient.ClientException, CliClient.RemoteRestException
	{
		final DefaultRequestHelper helper = client.getTeamRequestHelper();
		helper.makeStandardRequest(isCloud ? "" : "/team");
		
		final List<RemoteTeam> list = new ArrayList<RemoteTeam>();
		
		// Cloud responses nest teams under "results"; server responses are a bare array.
		JSONArray array = isCloud ? (JSONArray)helper.getResponseJson().get("results") : helper.getResponseJsonArray();
		
		for(Object object : array)
		{
			if(object instanceof JSONObject)
			{
				final RemoteTeam team = new RemoteTeam((JSONObject) object);
				
				if(pattern == null || pattern.matcher(team.getName()).matches())
				{
					list.add(team);
				}
			}
			
			// max counts kept teams, not elements read.
			if(list.size() >= max)
			{
				break;
			}
		}
		
		// Sorting follows the cap, so the first matches in response order are the ones kept.
		Collections.sort(list);
		return list;
	}

	public String runFromTeamList(final int max, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		final TrackingCounts tracking = new TrackingCounts();
		final List<String> lines = client.getRunFromLineList();		
		final boolean quiet = client.getJsapResult().userSpecified("quiet");
		final boolean simulate = client.getJsapResult().userSpecified("simulate");
		final boolean continueStatus = client.getJsapResult().userSpecified("continue");
		final List<RemoteTeam> list = getTeamListInternal(max, pattern);
		
		for(RemoteTeam entry : list)
		{
			// After any failed line, the remaining teams are skipped unless continue was given;
			// the loop still iterates but does nothing.
			if(!tracking.noBad() && !continueStatus)
			{
				continue;
			}
			
			// Set for each team before its lines run so that substitution uses the current team.
			client.getReplaceMap().put("team", entry.getName());
			client.getReplaceMap().put("teamId", entry.getIdString());
			
			for(String line : lines)
			{
				// Replacement runs before the action check and again after updateLineWithCommon,
				// so any tokens in the updated line are substituted too.
				line = client.findReplace(line);
				
				if(client.isActionLine(line, quiet))
				{
					line = client.updateLineWithCommon(line);		
					line = client.findReplace(line);
					// Each action line adds one good or one bad count, and that tally drives both
					// the skip check above and the final message.
					if(client.doSingleRunLine(line, quiet, simulate))
					{
						tracking.addGood();
					}
					else
					{
						tracking.addBad();
					}
				}
			}
		}

		return client.getRunActionCompletionMessage(tracking, quiet);
	}
}
