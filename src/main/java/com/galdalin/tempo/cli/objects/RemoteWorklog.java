/*
 * Holds one worklog entry read from a cloud or server REST response and turns it back into CSV
 * rows, labelled text lines or a JSON body. The two-argument constructor maps each platform's
 * field names onto one set of fields. It also pulls the account key out of the work-attribute
 * list. Dates are kept as the raw strings received and are only reformatted through a
 * DateFormatHelper when output is produced. Instances sort by raw start-date string, either
 * through compareTo or the shared static comparator.
 */
package com.galdalin.tempo.cli.objects;

import java.util.Comparator;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdEntity;
import org.swift.jira.cli.objects.RemoteUser;

public class RemoteWorklog extends IdEntity implements Comparable<RemoteWorklog> {

    /**
     * Issue key, read through the path "issue", "key"; getJson never sends it.
     */
    protected String issue;
    protected Long timeSpentInSeconds;
    protected String comment;
    /**
     * Dates are stored exactly as the response or a setter supplied them; the DateFormatHelper
     * overloads reformat them only for display.
     */
    protected String startDate;
    protected String createDate;
    protected String updateDate;
    /**
     * May be null when set through setAuthor; the CSV and text output write an empty string in
     * that case.
     */
    protected RemoteUser author;
    /**
     * Value of the first work attribute whose type is the account type; stays null when none
     * matches.
     */
    protected String accountKey;


    public RemoteWorklog() {
        super();
    }

    /**
     * Reads only the id; every other field is left null.
     */
    public RemoteWorklog(JSONObject json) throws CliClient.ClientException, CliClient.RemoteRestException {
        super(JsonUtils.getLong(json, "id"));
    }

    /**
     * Cloud and server responses name the same values differently. On cloud the id comes from
     * tempoWorklogId, dates from startDate/createdAt/updatedAt and the comment from description.
     * Otherwise id, dateStarted, dateCreated, dateUpdated and comment are used.
     */
    public RemoteWorklog(JSONObject json, boolean isCloud) throws CliClient.ClientException, CliClient.RemoteRestException {
        super(JsonUtils.getLong(json, isCloud ? "tempoWorklogId" : "id"));
        issue = JsonUtils.getString(json, "issue", "key");
        setTimeSpentInSeconds(JsonUtils.getLong(json, "timeSpentSeconds"));
        startDate = JsonUtils.getString(json, isCloud ? "startDate" : "dateStarted");
        createDate = JsonUtils.getString(json, isCloud ? "createdAt" : "dateCreated");
        updateDate = JsonUtils.getString(json, isCloud ? "updatedAt" : "dateUpdated");
        // The author value is fetched as a string and handed to JsonUtils.getJson before
        // RemoteUser reads it.
        author = new RemoteUser(JsonUtils.getJson(JsonUtils.getString(json, "author")));
        comment = JsonUtils.getString(json, isCloud ? "description" : "comment");

        setAccountKeyFromJson(json);
    }

    /**
     * Walks workAttributeValues and stores the value of the first entry whose
     * workAttribute.type.value equals the account type. A missing array, non-object entries and
     * entries that don't match leave accountKey unchanged.
     */
    protected void setAccountKeyFromJson(JSONObject json) {
        JSONArray workAttributeValues = JsonUtils.getJsonArray(json, "workAttributeValues");
        if(null != workAttributeValues) {
            for(Object entry : workAttributeValues) {
                if(entry instanceof JSONObject) {
                    JSONObject workAttributesJson = JsonUtils.getJson((JSONObject) entry, "workAttribute");
                    JSONObject typeJson = JsonUtils.getJson(workAttributesJson, "type");
                    if(RemoteWorkAttributeType.TYPE_ACCOUNT.equals(JsonUtils.getString(typeJson, "value"))) {
                        accountKey = JsonUtils.getString((JSONObject) entry, "value");
                        // Stop at the first match, so a later account attribute cannot overwrite
                        // it.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Column order here must match the order appendCsv writes values in; both have nine columns.
     */
    static public void appendCsvHeader (StringBuilder buffer) {
        buffer.append("\"Issue\",\"Id\",\"Start\",\"Time Spent Seconds\",");
        buffer.append("\"Author\",\"Created\",\"Updated\",\"Comment\",\"Account\"");
    }

    public void appendCsv(StringBuilder buffer, DateFormatHelper dateFormatHelper) {
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getIssue());
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getId());
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getStartDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getTimeSpentInSeconds());
        // A missing author becomes an empty string rather than a null value.
        CliUtils.appendDoubleQuoteStringWithComma(buffer, null == getAuthor() ? "" : getAuthor().getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getCreateDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getUpdateDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(buffer, getComment());
        // The last column uses the variant without a trailing comma, so no comma follows the
        // account key.
        CliUtils.appendDoubleQuoteString(buffer, getAccountKey());
    }

    public String getFormattedOutput(DateFormatHelper dateFormatHelper) {
        StringBuilder builder = new StringBuilder();
        appendFormattedOutput(builder, dateFormatHelper);
        return builder.toString();
    }
    /**
     * Writes the same values as the CSV row but in a different order: time spent comes before
     * start date, and comment before author.
     */
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        PrettyUtils.appendLine(builder, "Issue", getIssue());
        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Time spent (seconds)", getTimeSpentInSeconds());
        PrettyUtils.appendLine(builder, "Start date", getStartDate(dateFormatHelper));
        PrettyUtils.appendLine(builder, "Create date", getCreateDate(dateFormatHelper));
        PrettyUtils.appendLine(builder, "Update date", getUpdateDate(dateFormatHelper));
        PrettyUtils.appendLine(builder, "Comment", getComment());
        PrettyUtils.appendLine(builder, "Author", getAuthor() == null ? "" : getAuthor().getUserId());
        PrettyUtils.appendLine(builder, "Account", getAccountKey());
    }

    /**
     * Each of the four fields is added only when non-null: the id as a string, the raw start date
     * under "started", the author's own JSON, and the comment. Issue, time spent, the other dates
     * and the account key are never included.
     */
    public JSONObject getJson() throws CliClient.RemoteRestException {
        JSONObject json = new JSONObject();
        if(null != getId()) {
            json.put("id", getIdString());
        }
        if(null != getStartDate()) {
            json.put("started", getStartDate());
        }
        if(null != getAuthor()) {
            json.put("author", this.author.getJson());
        }
        if(null != getComment()) {
            json.put("comment", getComment());
        }
        return json;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public Long getTimeSpentInSeconds() {
        return timeSpentInSeconds;
    }

    public void setTimeSpentInSeconds(Long timeSpentInSeconds) {
        this.timeSpentInSeconds = timeSpentInSeconds;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * The start date is rendered explicitly in UTC, whereas the create and update dates use the
     * helper's overload without a time zone.
     */
    public String getStartDate(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getStartDate(), true, TimeZone.getTimeZone("UTC"));
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setStartDate(String date, DateFormatHelper dateFormatHelper) throws CliClient.ClientException {
        // A null date clears the field. Any other value is passed to the helper together with this
        // pattern, and the helper's result is stored. A value the helper rejects ends in
        // ClientException and is not stored.
        startDate = date == null ? null : dateFormatHelper.convertDateStringWithException(date, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getCreateDate(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getCreateDate(), true);
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public String getUpdateDate(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getUpdateDate(), true);
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public RemoteUser getAuthor() {
        return author;
    }

    public void setAuthor(RemoteUser author) {
        this.author = author;
    }

    public String getAccountKey() { return accountKey; }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    @Override
    public int compareTo(RemoteWorklog object) {
        // Compares the stored start-date strings character by character, so the result follows
        // time order only as far as all strings share one format.
        return getStartDate().compareTo(object.getStartDate());
    }

    /**
     * Shared comparator that delegates to compareTo, for APIs that take a Comparator rather than
     * the natural ordering.
     */
    static public Comparator<RemoteWorklog> comparator = new Comparator<RemoteWorklog>() {
        public int compare(RemoteWorklog o1, RemoteWorklog o2) {
            return o1.compareTo(o2);
        }
    };
}
