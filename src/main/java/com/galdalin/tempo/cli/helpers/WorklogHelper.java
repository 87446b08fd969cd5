/*
 * Creates, reads, updates, deletes and lists Tempo worklogs over REST, shaping each JSON body or
 * query in one of two forms chosen by the inherited isCloud flag. Each public method that returns
 * a String wraps an Internal method that makes the request and returns RemoteWorklog objects; add
 * and update first convert duration strings to seconds. Add, update and the run-from loop store a
 * worklog id under "worklogId" in the client's replace map so later action lines can refer to it.
 * Every request gets its helper from client.getWorkLogRequestHelper and sets the request type,
 * post data or parameters before calling makeStandardRequest.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteAccount;
import com.galdalin.tempo.cli.objects.RemoteWorkAttribute;
import com.galdalin.tempo.cli.objects.RemoteWorklog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.TimeDurationUtils;
import org.swift.common.cli.objects.TrackingCounts;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.jira.cli.objects.RemoteIssue;
import org.swift.jira.cli.objects.RemoteUser;

public class WorklogHelper extends Helper {

    public WorklogHelper(TempoClient client) throws CliClient.ClientException, CliClient.RemoteRestException {
        super(client);
    }

    /**
     * Converts each duration with TimeDurationUtils.getSeconds, delegates to addWorklogInternal,
     * and records the new id for later replacement.
     */
    public String addWorklog(String issue, String startDate, String timeSpent, String remainingEstimate
            , String billingTimeSpent, String comment, String userId, String account) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteWorklog work = addWorklogInternal(issue, startDate, TimeDurationUtils.getSeconds(timeSpent)
                , TimeDurationUtils.getSeconds(remainingEstimate), TimeDurationUtils.getSeconds(billingTimeSpent), comment, userId, account);
        client.getReplaceMap().put("worklogId", work.getIdString());
        return "Worklog entry added with id " + work.getIdString() + ".";
    }

    /**
     * Builds the POST body. Cloud mode sends issueKey and authorAccountId. Server mode sends a
     * nested issue object, an author name, comment and billedSeconds. Both modes then add
     * description, start date, time spent and remaining estimate.
     */
    public RemoteWorklog addWorklogInternal(String issue, String startDate, long timeSpent, long remainingEstimate
            , long billingTimeSpent, String comment, String userId , String account) throws CliClient.RemoteRestException, CliClient.ClientException {
        JSONObject json = new JSONObject();
        JSONObject authorJson = new JSONObject();

        if(isCloud) {
            json.put("issueKey", issue);

            RemoteUser remoteUser;
            // With no userId the worklog is attributed to the current user; otherwise the user is
            // looked up by id, and its user key becomes authorAccountId.
            if (StringUtils.isBlank(userId)) {
               remoteUser = client.getJiraClient().getUserHelper().getCurrentUser();
            }
            else {
                remoteUser = client.getJiraClient().getUserHelper().getUser2(null, null, userId, false);
            }
            json.put("authorAccountId", remoteUser.getUserKey());
        }
        else {
            JSONObject issueJson = new JSONObject();
            issueJson.put("key", issue);
            issueJson.put("remainingEstimateSeconds", remainingEstimate);
            json.put("issue", issueJson);
            // authorJson is attached before it is filled, so the name put into it on the next line
            // still ends up in the body.
            json.put("author", authorJson);
            authorJson.put("name", StringUtils.isNotBlank(userId) ? userId : client.getUser());
            json.put("comment", comment);
            json.put("billedSeconds", billingTimeSpent);
        }

        // Set in both modes, so a server body carries the comment under both "comment" and
        // "description".
        json.put("description", comment);
        // A blank start date defaults to the current time, formatted by the date helper and then
        // converted again below.
        if (StringUtils.isBlank(startDate)) {
            startDate = client.getDateFormatHelper().getCalendarAsString(Calendar.getInstance());
        }
        // Cloud takes a date only (yyyy-MM-dd). Server takes a full timestamp with milliseconds
        // and a zone offset.
        json.put (isCloud ? "startDate" : "dateStarted", isCloud ?
                client.getDateFormatHelper().convertDateString(startDate, "yyyy-MM-dd")
                : client.getDateFormatHelper().convertDateString(startDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        json.put("timeSpentSeconds", timeSpent);
        json.put("remainingEstimateSeconds", remainingEstimate);

        // The account is resolved to a RemoteAccount and sent as a one-element attribute array
        // whose key name depends on the mode.
        if (StringUtils.isNotBlank(account)) {
            RemoteAccount remoteAccount = client.getAccountHelper().getAccountInternal(null, account ,false, true);
            JSONArray valuesArray = new JSONArray();
            valuesArray.add(getAccountJson(remoteAccount));
            if(!isCloud) {
                json.put("workAttributeValues", valuesArray);
            }
            else {
                json.put("attributes", valuesArray);
            }
        }

        DefaultRequestHelper helper = client.getWorkLogRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        // Cloud posts to the helper's base path (empty suffix) and server posts to /worklogs; the
        // response JSON becomes the returned worklog.
        helper.makeStandardRequest(isCloud ? "" :"/worklogs");
        return new RemoteWorklog(helper.getResponseJson(), isCloud);
    }

    public String getWorklog(Long id) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteWorklog worklog = getWorklogInternal(id);
        StringBuilder builder = new StringBuilder();
        worklog.appendFormattedOutput(builder, client.getDateFormatHelper());
        String message = "Data for worklog " + worklog.getIdString();
        return client.standardFinishNew(message, builder);
    }

    /**
     * In cloud mode the path is the id alone, so id 42 gives "42"; in server mode it gives
     * "/worklogs/42".
     */
    public RemoteWorklog getWorklogInternal(Long id) throws CliClient.ClientException, CliClient.RemoteRestException {
        DefaultRequestHelper helper = client.getWorkLogRequestHelper();
        helper.makeStandardRequest(isCloud ? "" +id :"/worklogs/" + id);
        return new RemoteWorklog(helper.getResponseJson(), isCloud);
    }

    /**
     * Fetches the existing worklog first so the update can reuse its issue key, id and start date.
     * Account comes before userId here, the reverse of addWorklog.
     */
    public String updateWorklog(Long id, String startDate, String timeSpent, String remainingEstimate
            , String billingTimeSpent, String comment, String account, String userId) throws CliClient.ClientException, CliClient.RemoteRestException {

        RemoteWorklog work = getWorklogInternal(id);
        updateWorklogInternal(work, startDate, TimeDurationUtils.getSeconds(timeSpent)
                , TimeDurationUtils.getSeconds(remainingEstimate), TimeDurationUtils.getSeconds(billingTimeSpent)
                , comment, account, userId);
        client.getReplaceMap().put("worklogId", work.getIdString());
        return "Worklog entry added with id " + work.getIdString() + ".";
    }

    /**
     * Null Long arguments and a null comment are left out of the body, except that cloud mode
     * always sends remainingEstimateSeconds, even when it is null.
     */
    public void updateWorklogInternal(RemoteWorklog worklog, String startDate, Long timeSpent, Long remainingEstimate
            , Long billingTimeSpent, String comment, String account, String userId) throws CliClient.RemoteRestException, CliClient.ClientException {

        JSONObject json = new JSONObject();

        // On server the remaining estimate travels inside a nested issue object that also needs
        // the issue key. In cloud mode this block adds nothing; the estimate is set further down.
        if (remainingEstimate != null) {
            JSONObject issueJson = new JSONObject();

            if (!isCloud){
                issueJson.put("key", worklog.getIssue());
                issueJson.put("remainingEstimateSeconds", remainingEstimate);
                json.put("issue", issueJson);
            }
        }

        if(isCloud) {
            json.put("issueKey", worklog.getIssue());
            // Unlike addWorklogInternal, cloud mode looks the author up by userId with no fallback
            // to the current user.
            RemoteUser remoteUser = client.getJiraClient().getUserHelper().getUser2(null, null, userId, false);
            json.put("authorAccountId", remoteUser.getUserKey());
            json.put("remainingEstimateSeconds", remainingEstimate);
        }

        if (comment != null) {
            json.put(isCloud ? "description" : "comment", comment);
        }

        // A blank start date reuses worklog.getStartDate() as it is, without converting it;
        // otherwise the given date is converted to the same mode-specific pattern used when
        // adding.
        json.put(isCloud ? "startDate" :"dateStarted" , StringUtils.isBlank(startDate) ? worklog.getStartDate() : isCloud ?
                client.getDateFormatHelper().convertDateString(startDate, "yyyy-MM-dd")
                : client.getDateFormatHelper().convertDateString(startDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));

        // Billed seconds are sent only to server.
        if (billingTimeSpent != null && !isCloud) {
            json.put("billedSeconds", billingTimeSpent);
        }

        if (timeSpent != null) {
            json.put("timeSpentSeconds", timeSpent);
        }

        if (StringUtils.isNotBlank(account)) {
            RemoteAccount remoteAccount = client.getAccountHelper().getAccountInternal(null, account ,false, true);
            JSONArray valuesArray = new JSONArray();
            valuesArray.add(getAccountJson(remoteAccount));
            if(!isCloud) {
                json.put("workAttributeValues", valuesArray);
            }
            else {
                json.put("attributes", valuesArray);
            }
        }

        DefaultRequestHelper helper = client.getWorkLogRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(json);
        // PUT goes to the worklog id in cloud mode and to /worklogs/{id} on server; the response
        // is not read.
        helper.makeStandardRequest(isCloud ? worklog.getIdString() :"/worklogs/" + worklog.getIdString());
    }

/**
* Returns the JSON object which will be used to create/update the worklog.
*/

    protected JSONObject getAccountJson(RemoteAccount account) throws CliClient.ClientException, CliClient.RemoteRestException {
        JSONObject json = new JSONObject();
        // Server form: the account key is the value, and the account work attribute's id is nested
        // under workAttribute. Cloud form: a flat pair of the attribute key and the account key.
        if(!isCloud) {
            json.put("value" ,account.getKey());
            JSONObject attributeJson = new JSONObject();
            json.put("workAttribute", attributeJson);
            attributeJson.put("id", client.getCoreHelper().findAccountWorkAttribute(true).getId());
        }
        else {
            RemoteWorkAttribute attribute = client.getCoreHelper().findAccountWorkAttribute(true);
            json.put("key", attribute.getKey());
            json.put("value", account.getKey());
        }
        return json;
    }

    /**
     * A not-found response becomes a ClientException naming the id; other exceptions propagate
     * unchanged.
     */
    public String removeWorklog(Long id) throws CliClient.ClientException, CliClient.RemoteRestException {
        try {
            DefaultRequestHelper helper = client.getWorkLogRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            helper.makeStandardRequest(isCloud ? "" + id :"/worklogs/" + id);
        } catch (CliClient.RemoteResourceNotFoundException exception) {
            throw new CliClient.ClientException("Worklog entry with id " + id + " was not found.");
        }
        return "Worklog entry with id " + id + " reoved.";
    }

    public String getWorklogList(String team, String userId, String project, String issue, String account, String fromDate, String toDate
            , int limit, Pattern pattern) throws CliClient.ClientException, NumberFormatException, CliClient.RemoteRestException {
        List<RemoteWorklog> list = getWorklogListInternal(team, userId, project, issue, account, fromDate, toDate, limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The CSV header is written only when output is not being appended to an existing file, so
        // appended runs do not repeat it.
        if (!client.isExistingFileWithAppend()) {
            RemoteWorklog.appendCsvHeader(builder);
            builder.append("\n");
        }
        for (RemoteWorklog entry : list) {
            entry.appendCsv(builder, client.getDateFormatHelper());
            builder.append("\n");
        }
        String message = list.size() + " worklogs in list";
        // The list.size() > 0 flag tells standardFinishNew whether any rows were produced.
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * The issue is resolved first because its key filters the results on the client side after the
     * request.
     */
    public List<RemoteWorklog> getWorklogListInternal(String team, String userId, String project, String issue, String account, String fromDate, String toDate
            , int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteIssue remoteIssue = StringUtils.isBlank(issue) ? null : client.getJiraClient().getIssueHelper().getIssueSimple(issue);
        Map<String, String> parameters = new HashMap<>();
        if (StringUtils.isNotBlank(team)) {
            parameters.put("teamId", client.getTeamHelper().getTeamInternal(team).getIdString());
        }
        if (StringUtils.isNotBlank(userId)) {
            parameters.put("username", userId);
        }
        // A project takes precedence. Only without one does the issue narrow the query, by issue
        // key in cloud mode and by the issue's project key on server.
        if (StringUtils.isNotBlank(project)) {
            parameters.put(isCloud ? "project" :"projectKey", client.getJiraClient().getProjectHelper().getRemoteProject(project).getKey());
        }
        else if (remoteIssue != null) {
            parameters.put(isCloud ? "issue" : "projectKey",
                    isCloud ? remoteIssue.getKey() : remoteIssue.getProjectKey());
        }
        if (StringUtils.isNotBlank(account)) {
            parameters.put("accountKey", client.getAccountHelper().getAccountInternal(null, account, false, true).getKey());
        }
        // When a date is missing, a fixed far-past or far-future bound is sent instead, so the
        // query always has both ends of the range.
        if (StringUtils.isNotBlank(fromDate)) {
            parameters.put(isCloud ? "from" :"dateFrom", client.getDateFormatHelper().convertDateString(fromDate, new SimpleDateFormat("yyyy-MM-dd")));
        }
        else {
            parameters.put(isCloud ? "from" :"dateFrom", "1900-01-01");
        }
        if (StringUtils.isNotBlank(toDate)) {
            parameters.put(isCloud ? "to" :"dateTo", client.getDateFormatHelper().convertDateString(toDate, new SimpleDateFormat("yyyy-MM-dd")));
        }
        else {
            parameters.put(isCloud ? "to" :"dateTo", "2199-01-01");
        }

        DefaultRequestHelper helper = client.getWorkLogRequestHelper();
        helper.setParameters(parameters);
        helper.makeStandardRequest(isCloud ? "" :"/worklogs");
        List<RemoteWorklog> list = new ArrayList<>();
        // Cloud wraps the array under "results", while server returns a bare array.
        JSONArray jsonArray = isCloud ? (JSONArray) helper.getResponseJson().get("results") :
                helper.getResponseJsonArray();
        for (Object object : jsonArray) {
            if (object instanceof JSONObject) {
                RemoteWorklog entry = new RemoteWorklog((JSONObject)object, isCloud);
                // The pattern must match the whole comment (matches, not find), so "fix" rejects
                // the comment "fix login" but "fix.*" accepts it.
                if ((remoteIssue == null || remoteIssue.getKey().equals(entry.getIssue())) &&
                        	    (pattern == null || pattern.matcher(entry.getComment()).matches())) {
                    list.add(entry);
                }
            }
            // The limit is checked after every element, including ones that fail the filter, so a
            // limit of 0 or less stops after the first element with an empty list.
            if (list.size() >= limit) {
                break;
            }
        }
        return list;
    }

    /**
     * For each listed worklog, sets worklogId and runs every action line from the run-from list,
     * counting successes and failures. Non-action lines are skipped.
     */
    public String runFromWorklogList(String team, String userId, String project, String issue, String account, String fromDate, String toDate
            , int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();
        List<String> lineList = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        List<RemoteWorklog> list = getWorklogListInternal(team, userId, project, issue, account, fromDate, toDate, limit, pattern);
        for (RemoteWorklog entry : list) {
            // The check is made once per worklog: after a failure, the remaining lines for the
            // current worklog still run, but later worklogs are skipped unless "continue" was
            // given.
            if (tracking.noBad() || continueOnError) {
                client.getReplaceMap().put("worklogId", entry.getIdString());
                for (String line : lineList) {
                    line = client.findReplace(line);
                    if (client.isActionLine(line, quiet)) {
                        line = client.updateLineWithCommon(line);
                        // findReplace runs again after updateLineWithCommon, so placeholders in
                        // text that call adds are also replaced.
                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                            tracking.addGood();
                        } else {
                            tracking.addBad();
                        }
                    }
                }
            }
        }
        // The completion message is built from the good and bad counts.
        return client.getRunActionCompletionMessage(tracking, quiet);
    }



}
