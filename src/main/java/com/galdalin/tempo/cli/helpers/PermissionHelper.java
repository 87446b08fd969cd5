/*
 * Reads a team's permissions over REST and grants or revokes group and user membership in one of
 * them. setPermission resolves the team through the team helper and loads that team's full
 * permission list to find the named permission. It then edits the permission's group and user sets
 * in place and sends a PUT with the merged lists, but only when a set actually changed. Listing
 * fetches the same list, keeps names matching an optional pattern, caps it at a limit, sorts it
 * and renders it as CSV. The isCloud flag picks the request path and API version for each call.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemotePermission;
import com.galdalin.tempo.cli.objects.RemoteTeam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

public class PermissionHelper extends Helper
{
	/**
	 * API version passed with non-cloud permission requests; cloud requests pass an empty version
	 * string instead.
	 */
	static final String PERMISSION_API = "3";

	public PermissionHelper(final TempoClient client) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		super(client);
	}

	protected RemotePermission getPermission(final RemoteTeam team, final String permission, boolean throwError) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		// Integer.MAX_VALUE with a null pattern means no cap and no filtering, so the lookup sees
		// every permission of the team.
		final List<RemotePermission> list = getPermissionListInternal(team, Integer.MAX_VALUE, null);
		RemotePermission rem = RemotePermission.findByNameOrId(permission, list, true);
		
		// With throwError false, a missing permission yields null rather than an exception, so
		// such callers must check the result.
		if(throwError && rem == null)
		{			
			throw new CliClient.ClientException("Permission " + permission + " was not found.");
		}
		
		return rem;
	}

	public String setPermission(final String team, final String permission, final String groups, final String users, final boolean grant) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		final RemoteTeam remoteTeam = client.getTeamHelper().getTeamInternal(team);
		final RemotePermission remotePermission = getPermission(remoteTeam, permission, true);
		
		// Both comma-separated arguments become lists through the CSV utility before they are
		// merged into the permission's sets.
		final List<String> groupList = CsvUtilities.csvDataAsListWithSingleQuote(groups);
		final List<String> userList = CsvUtilities.csvDataAsListWithSingleQuote(users);
		
		return setPermission(remoteTeam, remotePermission, groupList, userList, grant);
	}

	public String setPermission(final RemoteTeam team, final RemotePermission permission, final List<String> groupList, final List<String> userList, final boolean grant) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		boolean changed = false;
		
		if(grant)
		{
			// addAll reports true only when something new was added, so granting a group that is
			// already present counts as no change.
			changed = permission.getGroupSet().addAll(groupList);
			// The call comes before "|| changed" so the user set is always updated; with the
			// operands swapped, a group change would short-circuit and skip the users.
			changed = permission.getUserSet().addAll(userList) || changed;
		}
		else
		{
			// Revoking removes the names from the permission's own sets in place; names that are
			// not present leave changed false.
			changed = permission.getGroupSet().removeAll(new HashSet<>(groupList));
			changed = permission.getUserSet().removeAll(new HashSet<>(userList)) || changed;
		}
		
		String message = null;
		
		if(changed)
		{
			// The body carries the complete resulting group and user lists, not only the names
			// passed in.
			JSONObject json = new JSONObject();
			json.put("id", permission.getId());
			json.put("groups", new ArrayList<>(permission.getGroupSet()));
			json.put("users", new ArrayList<>(permission.getUserSet()));
			
			DefaultRequestHelper helper = client.getPermissionRequestHelper();
			helper.setRequestType(DefaultRequestHelper.RequestType.PUT);			
			helper.setPostData(json);
			
			try {
				helper.makeStandardRequest(isCloud ? "" : "/permission/team/" + team.getIdString() + "/" + permission.getId(), isCloud ? "" : PERMISSION_API);
			} catch (CliClient.RemoteResourceNotFoundException e) {
				throw new CliClient.ClientException("This action is temporarily disabled for Tempo 9.x until there is REST API support available again.");				
			}
			
			message = "Permission " + CliUtils.quoteString(permission.getName()) + " for team " + CliUtils.quoteString(team.getName()) + " " + (grant ? "granted." : "revoked.");
		}
		else
		{
			// Example: granting group "dev" when "dev" is already on the permission changes
			// neither set, so no request is sent and this message is returned.
			message = "There were no permission changes needed based on the parameters specified.";
		}

		return message;
	}

	public String getPermissionList(final String team, final int limit, final Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException
	{
		final RemoteTeam remoteTeam = client.getTeamHelper().getTeamInternal(team);	
		final List<RemotePermission> list = getPermissionListInternal(remoteTeam, limit, pattern);

		final StringBuilder builder = new StringBuilder();
		
		// The CSV header is written only when output is not being appended to an existing file, so
		// appended output does not repeat it.
		if(!client.isExistingFileWithAppend())
		{
			RemotePermission.appendCsvHeader(builder);
			builder.append("\n");
		}
		
		for(RemotePermission entry : list)
		{
			entry.appendCsv(builder, client.getDateFormatHelper());
			builder.append("\n");
		}
		
		final String message = list.size() + " permissions in list";
		return client.standardFinishNew(message, list.size() > 0, builder);
	}
	
	public List<RemotePermission> getPermissionListInternal(final RemoteTeam team, final int limit, final Pattern pattern)	throws CliClient.ClientException, CliClient.RemoteRestException
	{
		DefaultRequestHelper helper = client.getPermissionRequestHelper();
		try {
			// Cloud requests "<teamId>/permissions" with no version, while server requests
			// "/permission/team/<teamId>" with version 3.
			helper.makeStandardRequest(isCloud ? team.getIdString() + "/permissions" : "/permission/team/" + team.getIdString(), isCloud ? "" : PERMISSION_API);
		} catch (CliClient.RemoteResourceNotFoundException e) {
			throw new CliClient.ClientException("This action is temporarily disabled for Tempo 9.x until there is REST API support available again.");
		}
				
		final List<RemotePermission> list = new ArrayList<RemotePermission>();

		// Cloud wraps the array in a "results" field of an object, while server returns a bare
		// array.
		JSONArray array = isCloud ? (JSONArray) helper.getResponseJson().get("results") : helper.getResponseJsonArray();
				
		for(Object perm : array)
		{
			if(perm instanceof JSONObject)
			{
				final RemotePermission entry = new RemotePermission(team, (JSONObject)perm);
				
				if(pattern == null || pattern.matcher(entry.getName()).matches())
				{
					list.add(entry);
				}
			}
			
			// The limit counts kept entries, not entries read; with limit 2 and entries A (match),
			// B (no match), C (match), the loop stops after C with two entries.
			if(list.size() >= limit)
			{
				break;
			}
		}
		
		// Sorting happens after the cap, so the limit keeps the first matches in response order
		// and only those are sorted.
		Collections.sort(list);
		return list;

	}
}
