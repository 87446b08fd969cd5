/*
 * Implements the account actions of the Tempo CLI: add, update, remove, get, list and
 * run-from-list. Each resolves names to remote objects and sends JSON requests through the
 * client's account request helper. Every request branches on isCloud, which picks between cloud
 * field names with paths keyed by account key, and server field names with paths keyed by numeric
 * id. Lookups by id or name fetch the full account list and search it, attaching link details and
 * project keys only when asked. Add, update and each iteration of runFromAccountList write the
 * account's key, id and name into the client's replace map.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteAccount;
import com.galdalin.tempo.cli.objects.RemoteAccountLink;
import com.galdalin.tempo.cli.objects.RemoteCategory;
import com.galdalin.tempo.cli.objects.RemoteCustomer;
import com.galdalin.tempo.cli.objects.RemotePerson;
import com.galdalin.tempo.cli.objects.RemoteWorklog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.NotDefinedException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.objects.TrackingCounts;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper.RequestType;
import org.swift.jira.cli.objects.RemoteProject;
import org.swift.jira.cli.objects.RemoteUser;

public class AccountHelper extends Helper {
    /**
     * API version passed with the server account list request; cloud requests pass an empty
     * version instead.
     */
    static final String API = "1";

    public AccountHelper(TempoClient client) throws ClientException, RemoteRestException {
        super(client);
    }

    /**
     * Resolves customer and category only when given, and always resolves the lead, then creates
     * the account. A remote error whose message contains "already exists" has two outcomes. With
     * replace set, it becomes an update of the account with this key. With only doContinue set, it
     * becomes an ignored message. Replace wins if both are set, and any other error is rethrown.
     */
    public String addAccount(String key, String name, String lead, String customer, String contact,
                             String category, String status, boolean replace, boolean doContinue)
            throws ClientException, RemoteRestException {
        RemoteCustomer remoteCustomer = StringUtils.isBlank(customer) ? null :
                client.getCustomerHelper().getCustomerInternal(null, customer, true);
        RemoteCategory remoteCategory = StringUtils.isBlank(category) ? null :
                client.getCategoryHelper().getCategoryInternal(null, category, true);
        RemoteUser remoteLead = client.getJiraClient().getUserHelper().getUserInternal(lead, true, true);
        String result;

        try {
            RemoteAccount account = addAccountInternal(key, name, remoteLead, remoteCustomer, contact,
                    remoteCategory, status);
            result = "Account " + CliUtils.quoteString(key) + " added with id " + account.getId() +
                    " and name " + CliUtils.quoteString(account.getName()) + ".";
        } catch (RemoteRestException e) {
            boolean requestSaidExists = e.getMessage().contains("already exists");

            if (requestSaidExists && replace) {
                result = updateAccount(null, key, name, remoteLead, remoteCustomer, contact, remoteCategory,
                        status);
            } else if (doContinue && requestSaidExists) {
                result = e.getMessage() + ". Ignore.";
            } else {
                throw e;
            }
        }

        return result;
    }

    public RemoteAccount addAccountInternal(String key, String name, RemoteUser lead,
                                            RemoteCustomer customer, String contact,
                                            RemoteCategory category, String status)
            throws ClientException, RemoteRestException {
        JSONObject postData = new JSONObject();

        // Key and name fall back to each other, so a blank key with name "Ops" sends both as
        // "Ops".
        postData.put("key", StringUtils.isBlank(key) ? name : key);
        postData.put("name", StringUtils.isBlank(name) ? key : name);
        // Cloud sends the lead's user key as leadAccountId; server sends a lead object holding the
        // user id under "name".
        postData.put(isCloud ? "leadAccountId" : "lead", isCloud ? lead.getUserKey() :
                JsonUtils.getElementJson("name", lead.getUserId()));

        if (StringUtils.isNotBlank(status)) {
            postData.put("status", status);
        }

        if (customer != null) {
            postData.put(isCloud ? "customerKey" : "customer", isCloud ? customer.getKey() :
                    JsonUtils.getElementJson("id", customer.getId().longValue()));
        }

        // Contact is sent only to server; cloud requests leave it out.
        if (StringUtils.isNotBlank(contact) && !isCloud) {
            postData.put("contact", JsonUtils.getElementJson("name", contact));
        }

        if (category != null) {
            postData.put(isCloud ? "categoryKey" : "category", isCloud ? category.getKey() :
                    JsonUtils.getElementJson("id", category.getId().longValue()));
        }

        DefaultRequestHelper requestHelper = client.getAccountRequestHelper();

        requestHelper.setRequestType(RequestType.POST);
        requestHelper.setPostData(postData);
        // Cloud posts to the helper's base path; server posts to /account.
        requestHelper.makeStandardRequest(isCloud ? "" : "/account");

        RemoteAccount remoteAccount = new RemoteAccount(requestHelper.getResponseJson());

        // Overwrites the replace-map entries left by any earlier account operation with this
        // account's values.
        client.getReplaceMap().put("account", remoteAccount.getKey());
        client.getReplaceMap().put("accountId", remoteAccount.getIdString());
        client.getReplaceMap().put("accountName", remoteAccount.getName());

        return remoteAccount;
    }

    /**
     * Unlike addAccount, a blank lead is not resolved and leaves the stored lead unchanged.
     */
    public String updateAccount(Long id, String key, String name, String lead,
                                String customer, String contact, String category, String status)
            throws ClientException, RemoteRestException {
        RemoteCustomer remoteCustomer = StringUtils.isBlank(customer) ? null :
                client.getCustomerHelper().getCustomerInternal(null, customer, true);
        RemoteCategory remoteCategory = StringUtils.isBlank(category) ? null :
                client.getCategoryHelper().getCategoryInternal(null, category, true);
        RemoteUser remoteLead = StringUtils.isBlank(lead) ? null:
                client.getJiraClient().getUserHelper().getUserInternal(lead, true, true);

        return updateAccount(id, key, name, remoteLead, remoteCustomer, contact, remoteCategory,
                status);
    }

    /**
     * Loads the current account, overlays only the non-blank or non-null arguments, and sends the
     * whole record back with a PUT.
     */
    public String updateAccount(Long id, String key, String name, RemoteUser lead,
                                RemoteCustomer customer, String contact, RemoteCategory category, String status)
            throws ClientException, RemoteRestException {
        RemoteAccount remoteAccount;
        String currentKey;

        // With an id, the key may be changed. The account is loaded by id, and the new key is
        // rejected if a different account matches it by key, name, id or description.
        if (id != null) {
            remoteAccount = getAccountInternal(id, null, false, true);
            // Captured before setKey because cloud updates address the account by its existing
            // key.
            currentKey = remoteAccount.getKey();
            RemoteAccount keyCheck = getAccountInternal(null, key, false, false);

            if (keyCheck != null && !keyCheck.getId().equals(id)) {
                throw new ClientException("Account with key " + CliUtils.quoteString(key) + " already exists.");
            }

            remoteAccount.setKey(key);
        } else {
            // Without an id, the key selects the account to update, so the key itself cannot
            // change on this path.
            remoteAccount = getAccountInternal(null, key, false, true);
            currentKey = remoteAccount.getKey();
        }

        if (StringUtils.isNotBlank(name)) {
            remoteAccount.setName(name);
        }

        if (customer != null) {
            remoteAccount.setCustomer(customer);
        }

        if (category != null) {
            remoteAccount.setCategory(category);
        }

        if (lead != null) {
            remoteAccount.setLead(RemotePerson.getInstance(lead));
        }

        if (StringUtils.isNotBlank(contact)) {
            remoteAccount.setContact(RemotePerson.getInstance(client.getJiraClient().getUserHelper().getUserInternal(contact, true, true)));
        }

        if (StringUtils.isNotBlank(status)) {
            // Status is upper-cased, so "closed" is sent as "CLOSED".
            remoteAccount.setStatus(status.toUpperCase());
        }

        remoteAccount = updateAccountInternal(remoteAccount, currentKey);

        return "Account with id " + remoteAccount.getId() + " updated with key " +
                CliUtils.quoteString(remoteAccount.getKey()) + " and name " +
                CliUtils.quoteString(remoteAccount.getName()) + ".";
    }

    /**
     * Builds the full request body from the account object. Key, name and status are always put;
     * lead, customer, contact and category are put only when set.
     */
    public RemoteAccount updateAccountInternal(RemoteAccount account, String currentKey)
            throws ClientException, RemoteRestException {
        JSONObject postData = new JSONObject();

        // No id in cloud!
        if (!isCloud) {
            postData.put("id", account.getId());
        }

        postData.put("key", account.getKey());
        postData.put("name", account.getName());
        postData.put("status", account.getStatus());

        if (account.getLead() != null) {
            // Cloud uses the lead person's key as leadAccountId, server uses the person's name.
            postData.put(isCloud ? "leadAccountId" : "lead", isCloud ? account.getLead().getKey() :
                    JsonUtils.getElementJson("name", account.getLead().getName()));
        }

        if (account.getCustomer() != null) {
            postData.put(isCloud ? "customerKey" : "customer", isCloud ? account.getCustomer().getKey() :
                    JsonUtils.getElementJson("id", account.getCustomer().getId().longValue()));
        }

        if (account.getContact() != null && !isCloud) {
            // The contact's key is sent as the server contact name.
            postData.put("contact", JsonUtils.getElementJson("name", account.getContact().getKey()));
        }

        if (account.getCategory() != null) {
            postData.put(isCloud ? "categoryKey" : "category", isCloud ? account.getCategory().getKey() :
                    JsonUtils.getElementJson("id", account.getCategory().getId().longValue()));
        }

        DefaultRequestHelper requestHelper = client.getAccountRequestHelper();

        requestHelper.setRequestType(RequestType.PUT);
        requestHelper.setPostData(postData);
        // Cloud addresses the account by currentKey, so a new key travels in the body against the
        // old one in the path; server addresses it by id.
        requestHelper.makeStandardRequest(isCloud ? currentKey :
                "/account/" + account.getIdString());

        RemoteAccount newRemoteAccount = new RemoteAccount(requestHelper.getResponseJson());

        client.getReplaceMap().put("account", newRemoteAccount.getKey());
        client.getReplaceMap().put("accountId", newRemoteAccount.getIdString());
        client.getReplaceMap().put("accountName", newRemoteAccount.getName());

        return newRemoteAccount;
    }

    /**
     * Deletes an account found by key, name, id or description. When the removeLinks and
     * removeWorklogs options are set, its links and worklogs are removed first.
     */
    public String removeAccount(String account, boolean doContinue)
            throws ClientException, RemoteRestException {
        // isId is true when the argument parses as a long, for example "42".
        boolean isId = CliUtils.getLong(account, null) != null;
        // Details are requested so the link list is filled before the removeLinks check. The
        // lookup throws by itself only when neither doContinue nor isId holds. Otherwise a miss
        // returns null and is handled below, throwing the same message unless doContinue is set.
        RemoteAccount remoteAccount = getAccountInternal(null, account, true,
                !doContinue && !isId);
        String result;

        if (remoteAccount == null) {
            String message = getAccountNotFoundMessage(account);

            if (doContinue) {
                result = message + " Ignore.";
            } else {
                throw new ClientException(message);
            }
        } else {
            boolean removeLinks = client.hasOption("removeLinks");
            boolean removeWorklogs = client.hasOption("removeWorklogs");

            // Removes every link through "@all" before the account itself is deleted.
            if (removeLinks && remoteAccount.getLinkList().size() > 0) {
                String tmpResult = client.getAccountLinkHelper().removeAccountLinkInternal(remoteAccount, "@all", true);

                if (!client.getJsapResult().userSpecified("quiet")) {
                    client.getOut().println(tmpResult);
                }
            }

            if (removeWorklogs) {
                // Fetches the worklogs filtered by this account's key, with Integer.MAX_VALUE as
                // the limit.
                List<RemoteWorklog> worklogList = client.getWorklogHelper().getWorklogListInternal(null, null, null,
                        null, remoteAccount.getKey(), null, null, Integer.MAX_VALUE, null);

                if (worklogList != null && !worklogList.isEmpty()) {
                    for (RemoteWorklog worklog : worklogList) {
                        // Removes each returned worklog whose account key matches this account or
                        // is null.
                        if (worklog.getAccountKey() == null || worklog.getAccountKey().equals(remoteAccount.getKey())) {
                            String tmpResult = client.getWorklogHelper().removeWorklog(worklog.getId());

                            if (!client.getJsapResult().userSpecified("quiet")) {
                                client.getOut().println(tmpResult);
                            }
                        }
                    }
                }
            }

            // The account is deleted only after its links and worklogs; their progress lines are
            // printed unless quiet is set.
            result = removeAccountInternal(remoteAccount);
        }

        return result;
    }

    public String removeAccountInternal(RemoteAccount account) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getAccountRequestHelper();

        requestHelper.setRequestType(RequestType.DELETE);
        // Cloud deletes by key, server by numeric id.
        requestHelper.makeStandardRequest(isCloud ? account.getKey() : "/account/" +
                account.getIdString());

        return "Account " + CliUtils.quoteString(account.getKey()) + " removed.";
    }

    public String getAccount(Long id, String account)
            throws ClientException, RemoteRestException {
        // throwException is true, so a miss raises ClientException and remoteAccount is never null
        // below.
        RemoteAccount remoteAccount = getAccountInternal(id, account, true, true);
        StringBuilder buffer = new StringBuilder();

        remoteAccount.appendFormattedOutput(buffer);

        String message = "Data for account " + remoteAccount.getKey();

        return client.standardFinishNew(message, buffer);
    }

    /**
     * Does not include details unless requested.
     * @param id the account id to select
     * @param name the account key or name to match
     * @param withDetails true if details are needed
     * @param throwException true to throw exception if not found
     * @return the selected account or null
     * @throws ClientException on error
     * @throws RemoteRestException on error
     */
    public RemoteAccount getAccountInternal(Long id, String name, boolean withDetails,
                                            boolean throwException) throws ClientException, RemoteRestException {
        // Every lookup fetches the complete account list without details and searches it locally.
        // Each call costs one list request, plus one link request when withDetails is set.
        List<RemoteAccount> accountList = getAccountListInternal(Integer.MAX_VALUE, null, false);
        RemoteAccount result = null;

        // An id matches only by id; a name tries key, name or id first, then falls back to
        // description.
        if (id != null) {
            result = RemoteAccount.findById(Long.toString(id), accountList);
        } else {
            result = RemoteAccount.findByKeyOrNameOrId(name, accountList);

            if (result == null) {
                result = RemoteAccount.findByDescription(name, accountList, false);
            }
        }

        if (result == null) {
            if (throwException) {
                throw new ClientException(getAccountNotFoundMessage(id != null ?
                        Long.toString(id) : name));
            }
        } else if (withDetails) {
            // Details are fetched only for the selected account, not the whole list.
            addDetails(result);
        }

        return result;
    }

    protected String getAccountNotFoundMessage(String name) {
        return "Account " + CliUtils.quoteString(name) + " not found.";
    }

    public String getAccountList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteAccount> accountList = getAccountListInternal(limit, pattern, true);
        StringBuilder buffer = new StringBuilder();

        // The CSV header is skipped when appending to an existing file, so the header appears
        // once.
        if (!client.isExistingFileWithAppend()) {
            RemoteAccount.appendCsvHeader(buffer);
            buffer.append("\n");
        }

        for(RemoteAccount account : accountList) {
            account.appendCsv(buffer);
            buffer.append("\n");
        }

        String message = accountList.size() + " accounts in list";

        // The boolean tells standardFinishNew whether any accounts were found.
        return client.standardFinishNew(message, accountList.size() > 0, buffer);
    }

    public List<RemoteAccount> getAccountListInternal(int limit, Pattern pattern, boolean withDetails)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getAccountRequestHelper();

        // Cloud uses the base path with no version; server uses /account with version API.
        requestHelper.makeStandardRequest(isCloud ? "" : "/account", isCloud ? "" : API);

        // Cloud wraps the accounts in a "results" array inside a response object; server returns a
        // bare array.
        JSONArray jsonArray = isCloud ? (JSONArray)requestHelper.getResponseJson().get("results") :
                requestHelper.getResponseJsonArray();
        List<RemoteAccount> accountList = new ArrayList<RemoteAccount>();

        for (Object object : jsonArray) {
            // Entries that are not JSON objects are skipped.
            if (object instanceof JSONObject) {
                RemoteAccount account = new RemoteAccount((JSONObject)object);

                // The pattern must match the whole account name, because matches() is used rather
                // than find().
                if (pattern == null || pattern.matcher(account.getName()).matches()) {
                    accountList.add(account);
                }
            }

            // The limit is checked after each entry, so with limit 2 the first two matching
            // accounts in response order are kept and the rest are never examined.
            if (accountList.size() >= limit) {
                break;
            }
        }

        if (withDetails) {
            for (RemoteAccount account : accountList) {
                addDetails(account);
            }
        }

        // Sorting uses RemoteAccount's natural ordering and happens after limiting, so the limit
        // selects by response order, not by sorted order.
        Collections.sort(accountList);

        return accountList;
    }

    protected void addDetails(RemoteAccount account) throws ClientException, RemoteRestException {
        // Cloud reads links from the account helper at <key>/links under "results". Server uses
        // the link helper at /account/<id>/link, which returns a bare array.
        DefaultRequestHelper requestHelper = isCloud ? client.getAccountRequestHelper() :
                client.getAccountLinkRequestHelper();

        requestHelper.makeStandardRequest(isCloud ? account.getKey() + "/links" :
                "/account/" + account.getId() + "/link");

        JSONArray jsonArray = isCloud ? JsonUtils.getJsonArray(requestHelper.getResponseJson(), "results") :
                requestHelper.getResponseJsonArray();

        // Link details are attached before project keys because addProjectKeyInfo walks the link
        // list.
        account.addLinkDetails(jsonArray, isCloud);
        addProjectKeyInfo(account);
    }

    /**
     * Fills each link's project key by looking up the Jira project with the link scope's id.
     * Accounts without a link list and links without a scope id are skipped.
     */
    protected void addProjectKeyInfo(List<RemoteAccount> accountList)
            throws ClientException, RemoteRestException {
        Map<Long, RemoteProject> projectHsh = new HashMap<Long, RemoteProject>();

        for (RemoteAccount account : accountList) {
            if (account.getLinkList() == null) {
                continue;
            }

            for (RemoteAccountLink accountLink : account.getLinkList()) {
                Long id = accountLink.getScope().getId();

                if (id != null) {
                    // A project is requested from Jira only when projectHsh has no entry for the
                    // id.
                    RemoteProject remoteProject = projectHsh.get(id);

                    if (remoteProject == null) {
                        try {
                            remoteProject = client.getJiraClient().getProjectHelper().getRemoteProject(
                                    Long.toString(id));

                            accountLink.setProjectKey(remoteProject.getKey());
                        } catch (NotDefinedException e) {
                            client.getOut().println("Warning. Project key not available. " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps one account in a list so the list version does the work.
     */
    protected void addProjectKeyInfo(RemoteAccount account)
            throws ClientException, RemoteRestException {
        List<RemoteAccount> accountList = new ArrayList<RemoteAccount>();

        accountList.add(account);
        addProjectKeyInfo(accountList);
    }

    /**
     * Runs every action line of the run-from list once per account, with that account's key, id
     * and name placed in the replace map first.
     */
    public String runFromAccountList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        TrackingCounts counts = new TrackingCounts();
        List<String> lineList = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean doContinue = client.getJsapResult().userSpecified("continue");
        List<RemoteAccount> accountList = getAccountListInternal(limit, pattern, true);

        for (RemoteAccount account : accountList) {
            // After a failure without continue, the remaining accounts are skipped, but the
            // current account's lines still all run.
            if (counts.noBad() || doContinue) {
                client.getReplaceMap().put("account", account.getKey());
                client.getReplaceMap().put("accountId", account.getIdString());
                client.getReplaceMap().put("accountName", account.getName());

                for (String line : lineList) {
                    // Placeholders are replaced before isActionLine decides whether the line is an
                    // action.
                    line = client.findReplace(line);

                    if (client.isActionLine(line, quiet)) {
                        line = client.updateLineWithCommon(line);
                        // Replacement runs again so placeholders in text added by
                        // updateLineWithCommon are also substituted.
                        line = client.findReplace(line);

                        if (client.doSingleRunLine(line, quiet, simulate)) {
                            counts.addGood();
                        } else {
                            counts.addBad();
                        }
                    }
                }
            }
        }

        // The completion message is built from the good and bad counts gathered across all
        // accounts and lines.
        return client.getRunActionCompletionMessage(counts, quiet);
    }
}
