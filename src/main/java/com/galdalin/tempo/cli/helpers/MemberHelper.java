package com.galdalin.tempo.cli.helpers;

import static org.swift.common.cli.CliUtils.quoteString;

import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteMember;
import com.galdalin.tempo.cli.objects.RemoteRole;
import com.galdalin.tempo.cli.objects.RemoteTeam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.objects.TrackingCounts;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper.RequestType;
import org.swift.jira.cli.objects.ApplicationInfo;

/**
 * Helper methods for members.
 * 
 */
public class MemberHelper extends Helper
{
	/**
	 * API version used for Data Center member requests.
	 */
	static final String MEMBER_API = "2";

	/*
	 * Inits the class.
	 */
	public MemberHelper(TempoClient inClient) throws ClientException, RemoteRestException
	{
		super(inClient);
	}

	// ******************************************************************************************************************
	// ADD

	/**
	 * Adds members to a team.
	 */
	public String addMembers(String team, String members, String type, String role, int availability, String from, String to,
			boolean doContinue) throws ClientException, RemoteRestException
	{
		// A blank type defaults to USER. An unrecognised type makes toType return null, which is
		// rejected on the next line.
		RemoteMember.TYPE memberType = StringUtils.isBlank(type) ? RemoteMember.TYPE.USER : RemoteMember.TYPE.toType(type);
		
		if (memberType == null) throw new ClientException("Invalid type specified. Valid types are " + RemoteMember.TYPE.getListOfValues());
		
		List<RemoteRole> roles = client.getRoleHelper().getRoleListInternal(Integer.MAX_VALUE, null);
		// A blank role selects the default role from the full role list.
		RemoteRole memberRole = StringUtils.isBlank(role) ? RemoteRole.findDefault(roles)
				: RemoteRole.findByNameOrId(role, roles);
		if (memberRole == null) throw new ClientException("Role " + quoteString(role) + " was not found.");
		RemoteTeam theTeam = client.getTeamHelper().getTeamInternal(team);
		List<String> entryList = CsvUtilities.csvDataAsListWithSingleQuote(members);
		// Every entry is attempted before any failure is reported.
		TrackingCounts counts = addMembers(theTeam, entryList, memberType, memberRole, availability, from, to, doContinue);
		// Example: 3 entries with one failure and no continue gives "1 members not added. 2
		// members added…" and throws. With continue, the failure counts as other and the summary
		// is returned.
		String ret = counts.getBadCount() == 0 ? "" : counts.getBadCount() + " members not added. ";
		ret += counts.getGoodCount() + " members added to team " + quoteString(theTeam.getName()) + '.';
		if (counts.getBadCount() > 0) throw new ClientException(ret);
		return ret;
	}
	
    public TrackingCounts addMembers(RemoteTeam team, List<String> entryList, RemoteMember.TYPE type,
			RemoteRole role, int availability, String from, String to, boolean doContinue)
			throws ClientException, RemoteRestException
    {
        TrackingCounts ret = new TrackingCounts();
        // Quiet suppresses only the success messages. Errors are always printed.
        boolean isQuiet = client.getJsapResult().userSpecified("quiet");
        
        for(String entry : entryList)
        {
            try
            {
            	String msg = addMember(team, entry, type, role, availability, from, to);
                if (!isQuiet) client.getOut().println(msg);
                ret.addGood();
            }
            catch(RemoteRestException|ClientException e)
            {
                // With continue, a failure counts as other, so the caller does not throw.
                if (doContinue)
                    ret.addOther();
                else
                    ret.addBad();

                client.getOut().println(e.getMessage());
            }
        }

        return ret;
    }
    
	public String addMember(RemoteTeam team, String member, RemoteMember.TYPE type,
			RemoteRole role, int availability, String from, String to) throws ClientException, RemoteRestException
	{
		boolean fromIsSet = StringUtils.isNotBlank(from);
		boolean toIsSet = StringUtils.isNotBlank(to);
		// Application info is fetched only when a date is given, because it supplies the date
		// picker format used for conversion.
		ApplicationInfo appInfo = !fromIsSet && !toIsSet ? null : client.getJiraClient().getSystemHelper().getApplicationInfo();
		String fromStr = !fromIsSet ? "" : client.getDateFormatHelper().convertDateString(from, appInfo.getPickerDateTimeFormat());
		String toStr = !toIsSet ? "" : client.getDateFormatHelper().convertDateString(to, appInfo.getPickerDateTimeFormat());

		JSONObject input = new JSONObject();
		
		if (isCloud)
		{
			// Cloud identifies the user by the user key returned from the user lookup. The from
			// and to values are sent as given, not converted.
			input.put("accountId", client.getJiraClient().getUserHelper().getUserInternal(member, true, true).getUserKey());
			input.put("teamId", team.getId());
			input.put("roleId", role.getId());
			input.put("commitmentPercent", availability);
			if (StringUtils.isNotBlank(from)) input.put("from", from);
			if (StringUtils.isNotBlank(to)) input.put("to", to);
		}
		else
		{
			JSONObject memberSub = new JSONObject();
			input.put("member", memberSub);
			memberSub.put("name", member);
			memberSub.put("type", type.toString());

			JSONObject membershipSub = new JSONObject();
			input.put("membership", membershipSub);
			membershipSub.put("availability", availability);
			// Data Center always sends both dates, using an empty string for any date that is not
			// given.
			membershipSub.put("dateFrom", fromStr);
			membershipSub.put("dateTo", toStr);
			// The role is sent as an object holding only its id.
			membershipSub.put("role", JsonUtils.getElementJson("id", role.getId().longValue()));
			membershipSub.put("teamId", team.getId());
		}

		DefaultRequestHelper reqHelper = client.getTeamMemberRequestHelper();
		reqHelper.setRequestType(RequestType.POST);
        reqHelper.setPostData(input);
		// Data Center posts to the team's member collection using MEMBER_API, and cloud uses the
		// base path.
		reqHelper.makeStandardRequest(isCloud ? "" : "/team/" + team.getIdString() + "/member", isCloud ? "" : MEMBER_API);

        return quoteString(member) + " added to team " + quoteString(team.getName()) + '.';
	}

// ******************************************************************************************************************
	// REMOVE

	/**
	 * Removes members from a team.
	 */
	public String removeMembers(String team, String members, boolean doContinue)
			throws ClientException, RemoteRestException
	{
		RemoteTeam theTeam = client.getTeamHelper().getTeamInternal(team);
		List<String> entryList = CsvUtilities.csvDataAsListWithSingleQuote(members);
		TrackingCounts counts = removeMembers(theTeam, entryList, doContinue);
		String ret = counts.getBadCount() == 0 ? "" : counts.getBadCount() + " members not removed. ";
		ret += counts.getGoodCount() + " members removed from team " + quoteString(theTeam.getName()) + '.';
		if (counts.getOtherCount() > 0) ret += " " + counts.getOtherCount() + " entries were not members.";
		if (counts.getBadCount() > 0) throw new ClientException(ret);
		return ret;
	}

	public TrackingCounts removeMembers(RemoteTeam team, List<String> members, boolean doContinue)
			throws ClientException, RemoteRestException
	{
		TrackingCounts ret = new TrackingCounts();
        boolean isQuiet = client.getJsapResult().userSpecified("quiet");
		// The member list is fetched once, and every name is resolved against it, so removals
		// inside the loop do not refresh it.
		List<RemoteMember> theMembers = getMemberListInternal(team, Integer.MAX_VALUE, null);
		
		for(String name : members)
		{
			RemoteMember member = getMember(team, name, theMembers);
			
			if (member == null)
			{
				String msg = quoteString(name) + " is not a member of the team.";
				if (!isQuiet) client.getOut().println(msg);
				
				// A name that is not a member counts as other with continue, and as bad otherwise,
				// which makes the caller throw.
				if (doContinue)
					ret.addOther();
				else
					ret.addBad();
				
				continue;
			}
			
			try
			{
					String msg = removeMember(team, member);
	                if (!isQuiet) client.getOut().println(msg);
	                ret.addGood();
			}
			catch(RemoteRestException|ClientException e)
			{
				// A failed removal always counts as bad, whether or not continue is set.
				ret.addBad();
                client.getOut().println(e.getMessage());
			}
		}

		return ret;
	}

	/**
	 * Removes a member.
	 */
	public String removeMember(RemoteTeam team, RemoteMember member)
			throws ClientException, RemoteRestException
	{
		DefaultRequestHelper reqHelper = client.getTeamMemberRequestHelper();
		reqHelper.setRequestType(RequestType.DELETE);
		// Cloud addresses the membership by member id alone, while Data Center nests it under the
		// team.
		reqHelper.makeStandardRequest(isCloud ? "" + member.getId() : "/team/" + team.getId() + "/member/" + member.getId(), isCloud ? "" : MEMBER_API);
		return member.getName() + " removed from team " + quoteString(team.getName())
				+ ". Member id was " + member.getId() + '.';
	}

	// ******************************************************************************************************************
	// GET

	public String getMember(String team, String name)
			throws ClientException, RemoteRestException
	{
		RemoteMember member = getMember(team, name, true);
		StringBuilder buf = new StringBuilder();
		member.appendFormattedOutput(buf, client.getDateFormatHelper());
		return client.standardFinishNew("Member information", buf);
	}

	/**
	 * Returns the requested member.
	 */
	public RemoteMember getMember(String team, String name, boolean doTest)
			throws ClientException, RemoteRestException
	{
		// A blank team is passed on as null rather than looked up.
		RemoteTeam theTeam = StringUtils.isBlank(team) ? null : client.getTeamHelper().getTeamInternal(team); 
		return getMember(theTeam, name, doTest);
	}
	
	/**
	 * Returns the requested member.
	 */
	public RemoteMember getMember(RemoteTeam team, String name, boolean doTest)
			throws ClientException, RemoteRestException
	{
		List<RemoteMember> members = getMemberListInternal(team, Integer.MAX_VALUE, null);
		RemoteMember ret = RemoteMember.findByNameOrId(name, members);
		if (doTest && ret == null) throw new ClientException("Member " + quoteString(name) + " was not found.");
		return ret;
	}
	
	/**
	 * Returns the requested member.
	 */
	public RemoteMember getMember(RemoteTeam team, String name, List<RemoteMember> members)
			throws ClientException, RemoteRestException
	{
		return RemoteMember.findByNameOrId(name, members);
	}
	
	// ******************************************************************************************************************
	// LIST

	/**
	 * Returns the list of members.
	 */
	public String getMemberList(String team, int limit, Pattern criteria)
			throws ClientException, RemoteRestException
	{
		RemoteTeam theTeam = client.getTeamHelper().getTeamInternal(team);
		List<RemoteMember> entries = getMemberListInternal(theTeam, limit, criteria);
		StringBuilder buf = new StringBuilder();
		// The CSV header is skipped when appending to an existing file.
		if (!client.isExistingFileWithAppend())
		{
			RemoteMember.appendCsvHeader(buf);
			buf.append("\n");
		}

		for(RemoteMember member : entries)
		{
			member.appendCsv(buf, client.getDateFormatHelper());
			buf.append("\n");
		}

		String msg = entries.size() + " members in list";
		return client.standardFinishNew(msg, entries.size() > 0, buf);
	}

	/**
	 * Returns the list of members.
	 */
	@SuppressWarnings("unchecked")
	public List<RemoteMember> getMemberListInternal(RemoteTeam team, int limit, Pattern criteria)
			throws ClientException, RemoteRestException
	{
		DefaultRequestHelper reqHelper = client.getTeamMemberRequestHelper();
		reqHelper.makeStandardRequest(isCloud ? "" : "/team/" + team.getId() + "/member", isCloud ? "" : MEMBER_API);
		
		List<RemoteMember> ret = new ArrayList<>();
		JSONArray arr = isCloud ? (JSONArray)reqHelper.getResponseJson().get("results") : reqHelper.getResponseJsonArray();
		
		for(Iterator<Object> iter = arr.iterator(); iter.hasNext(); )
		{
			Object entry = iter.next();

			if (entry instanceof JSONObject)
			{
				// Each member keeps a reference to the team it was listed from.
				RemoteMember member = new RemoteMember(team, (JSONObject)entry);
		    	if (criteria == null || criteria.matcher(member.getName()).matches())
		    		ret.add(member);
			}

			// The limit is checked after each entry, so a limit of 0 or less yields an empty list.
			if (ret.size() >= limit) break;
		}
		
		// Sorting by name is case-sensitive and is applied after the limit.
		Collections.sort(ret, new Comparator<RemoteMember>()
				{
					public int compare(RemoteMember first, RemoteMember second)
					{
						return first.getName().compareTo(second.getName());
					}
				});

		return ret;
	}

// ******************************************************************************************************************
	// RUN FROM

	/**
	 * Runs commands from a list of members.
	 */
	public String runFromMemberList(String team, int limit, Pattern criteria)
			throws ClientException, RemoteRestException
	{
		TrackingCounts counts = new TrackingCounts();
		List<String> entries = client.getRunFromLineList();
        boolean isQuiet = client.getJsapResult().userSpecified("quiet");
        boolean isSimulate = client.getJsapResult().userSpecified("simulate");
        boolean doContinue = client.getJsapResult().userSpecified("continue");
        RemoteTeam theTeam = StringUtils.isBlank(team) ? null : client.getTeamHelper().getTeamInternal(team); 
		List<RemoteMember> members = getMemberListInternal(theTeam, limit, criteria);

		for(RemoteMember member : members)
		{
			// After the first failure without continue, the remaining members are skipped,
			// although the loop still runs to the end.
			if (counts.noBad() || doContinue)
			{
				// The replace map is set before this member's lines are processed, so each line
				// can refer to the current member.
				client.getReplaceMap().put("member", member.getName());
				client.getReplaceMap().put("memberId", member.getIdString());

				for(String entry : entries)
				{
					// Substitution runs before the action-line check and again after the common
					// options are added, since those may contain placeholders too.
					entry = client.findReplace(entry);

					if (!client.isActionLine(entry, isQuiet)) continue;
					entry = client.updateLineWithCommon(entry);
					entry = client.findReplace(entry);
	
					// Every line run for every member counts toward the shared good and bad
					// totals.
					if (client.doSingleRunLine(entry, isQuiet, isSimulate))
						counts.addGood();
					else
						counts.addBad();
				}
			}
		}

		return client.getRunActionCompletionMessage(counts, isQuiet);
	}
	
}
