/*
 * Manages links between Tempo accounts and Jira projects: adding, removing, looking them up and
 * listing them. Public commands resolve the account through the client's account helper and the
 * project through the Jira client, then call the *Internal methods, which build JSON bodies or
 * path suffixes and send them through the client's shared account-link request helper. Each
 * request body and path branches on the inherited isCloud flag, since the cloud and server APIs
 * use different field names and paths. Lookups by project search the account's own link list
 * locally, while a cloud lookup by link id issues a GET.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteAccount;
import com.galdalin.tempo.cli.objects.RemoteAccountLink;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.jira.cli.objects.RemoteProject;

public class AccountLinkHelper extends Helper
{
    static final String API = "1";

    //---------------------------------------------------------------------------------------------
    // Common methods
    //---------------------------------------------------------------------------------------------

    public AccountLinkHelper(TempoClient client)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        super(client);
    }

    //---------------------------------------------------------------------------------------------
    // Standard
    //---------------------------------------------------------------------------------------------

    public String addAccountLink(String accountSpec
            , String project
            , boolean defaultAccount
            , boolean replace
            , boolean doContinue)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        String retMsg;
        RemoteProject remoteProject = client.getJiraClient().getProjectHelper().getRemoteProject(project);
        RemoteAccount remoteAccount = client.getAccountHelper().getAccountInternal(null, accountSpec, !replace, true);

        // A null message means no existing link was found, so the add below runs only in that
        // case.
        retMsg = null;

        // Check if exists
        if ( !replace )
        {
            // With replace set this check is skipped, and a new link is posted even if one already
            // exists for the project. Otherwise a found link either throws or, with doContinue,
            // ends in an Ignore message and no request is sent.
            RemoteAccountLink remoteAccountLink  = getAccountLinkInternal(remoteAccount, remoteProject, false);
            if (remoteAccountLink != null)
            {
                retMsg = "Account link already exists with id " + remoteAccountLink.getIdString() + ". " + remoteAccountLink.getDescriptiveMessage();
                if ( doContinue )
                {
                    retMsg += " Ignore.";
                }
                else
                {
                    throw new CliClient.ClientException(retMsg);
                }
            }
        }

        if (retMsg == null)
        {
            RemoteAccountLink remoteAccountLink = addAccountLinkInternal(remoteAccount, remoteProject.getId(), defaultAccount);
            // The name part is added only when the returned link has a non-blank name, e.g. id 12
            // with no name gives "Account link added with id 12."
            retMsg = "Account link added with id " + remoteAccountLink.getId() + (StringUtils.isBlank(remoteAccountLink.getName()) ? "" : (" " + remoteAccountLink.getName())) + ".";
        }

        return retMsg;
    }

    /**
     * Posts one project-scoped link and returns it parsed from the response. Cloud bodies carry
     * accountKey and scopeId; server bodies carry accountId, scope, linkType MANUAL and the
     * defaultAccount flag, so defaultAccount has no effect on cloud.
     */
    public RemoteAccountLink addAccountLinkInternal(RemoteAccount remoteAccount
            , Long projectId
            , boolean defaultAccount)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        JSONObject postObjJson = new JSONObject();
        postObjJson.put(isCloud ? "accountKey" : "accountId", isCloud ? remoteAccount.getKey() : remoteAccount.getId());
        postObjJson.put("scopeType", "PROJECT");
        if ( !isCloud ) postObjJson.put("linkType", "MANUAL");

        postObjJson.put(isCloud ? "scopeId" : "scope", projectId);
        if ( !isCloud ) postObjJson.put("defaultAccount", defaultAccount);

        DefaultRequestHelper accountLinkRequestHelper = client.getAccountLinkRequestHelper();
        accountLinkRequestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        accountLinkRequestHelper.setPostData(postObjJson);
        // Cloud posts to the helper's base path, while server appends /link.
        accountLinkRequestHelper.makeStandardRequest(isCloud ? "" : "/link");

        RemoteAccountLink remoteAccountLink = new RemoteAccountLink(accountLinkRequestHelper.getResponseJson(), isCloud);
        // The new id is recorded under accountLinkId in the client's replace map, in addition to
        // being returned.
        client.getReplaceMap().put("accountLinkId", remoteAccountLink.getIdString());

        return remoteAccountLink;
    }

    public String removeAccountLink(String accountSpec
            , Long accountLinkId
            , String project
            , boolean doContinue)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        String retMsg;
        RemoteAccount remoteAccount = client.getAccountHelper().getAccountInternal(null, accountSpec, true, true);

        if (accountLinkId != null)
        {
            // When doContinue is false this lookup throws on a missing link, so a null here only
            // occurs in continue mode and is reported with Ignore.
            RemoteAccountLink remoteAccountLink = getAccountLinkInternal(remoteAccount, accountLinkId, !doContinue);

            if ( remoteAccountLink == null )
            {
                retMsg = getAccountLinkNotFoundMessage(remoteAccount.getKey(), accountLinkId) + " Ignore.";
            }
            else
            {
                retMsg = removeAccountLinkInternal(remoteAccountLink, doContinue);
            }
        }
        else
        {
            retMsg = removeAccountLinkInternal(remoteAccount, project, doContinue);
        }

        return retMsg;
    }

    public String removeAccountLinkInternal(RemoteAccount remoteAccount, String project , boolean doContinue)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        String retMsg;

        if ( "@all".equalsIgnoreCase(project) )
        {
            for (RemoteAccountLink remoteAccountLink : remoteAccount.getLinkList() )
            {
                // Each removal message is printed as it happens unless the quiet option was given;
                // the returned summary carries only the count.
                String opMsg = removeAccountLinkInternal(remoteAccountLink, doContinue);

                if (!client.getJsapResult().userSpecified("quiet"))
                {
                    client.getOut().println(opMsg);
                }
            }
            // The count is the size of the account's link list, e.g. three links give "3 project
            // links removed."
            retMsg = remoteAccount.getLinkList().size() + " project links removed.";
        }
        else
        {
            RemoteProject remoteProject = client.getJiraClient().getProjectHelper().getRemoteProject(project);

            RemoteAccountLink remoteAccountLink = null;

            // Server searches the account's link list with RemoteAccountLink.findByScopeId, and
            // cloud goes through getAccountLinkInternal, which uses the account's
            // findAccountLinkByScopeId; both match on the Jira project id.
            if ( !isCloud )
            {
                remoteAccountLink = RemoteAccountLink.findByScopeId(remoteProject.getId(), remoteAccount.getLinkList());
            }
            else
            {
                remoteAccountLink = getAccountLinkInternal(remoteAccount, remoteProject, false);
            }

            if (remoteAccountLink == null)
            {
                // The not-found text uses the link-key variant with the project key, not the
                // project-specific message.
                retMsg = getAccountLinkNotFoundMessage(remoteAccount.getKey(), remoteProject.getKey());

                if ( doContinue )
                {
                    retMsg += " Ignore.";
                }
                else
                {
                    throw new CliClient.ClientException(retMsg);
                }
            }
            else
            {
                retMsg = removeAccountLinkInternal(remoteAccountLink, doContinue);
            }
        }

        return retMsg;
    }

    /**
     * Deletes one link by id, at "/<id>" on cloud or "/link/<id>" on server. Request failures
     * propagate to the caller, and the returned message takes its descriptive text from the local
     * link object.
     */
    public String removeAccountLinkInternal(RemoteAccountLink accountLink, boolean doContinue)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        DefaultRequestHelper accountLinkRequestHelper = client.getAccountLinkRequestHelper();
        accountLinkRequestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);

        accountLinkRequestHelper.makeStandardRequest((isCloud ? "/" : "/link/") + accountLink.getIdString());

        return "Account link " + CliUtils.quoteString(accountLink.getIdString()) + " removed. " + accountLink.getDescriptiveMessage();
    }

    /**
     * Finds the account's link whose scope is the project's id, searching only the links already
     * held on the account object. With required set a miss throws; otherwise null is returned.
     */
    public RemoteAccountLink getAccountLinkInternal(RemoteAccount remoteAccount, RemoteProject remoteProject, boolean required)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        RemoteAccountLink remoteAccountLink = remoteAccount.findAccountLinkByScopeId(remoteProject.getId());

        if ( required && remoteAccountLink == null )
        {
            throw new CliClient.ClientException(getAccountLinkNotFoundMessageForProject(remoteAccount.getKey(), remoteProject.getKey()));
        }

        return remoteAccountLink;
    }

    /**
     * On server the link is looked up in the account's link list; on cloud it is fetched by id
     * with a GET. With throwException false, cloud request errors are swallowed and a miss yields
     * null. With it true, request errors are rethrown and a null result throws a not-found error.
     */
    public RemoteAccountLink getAccountLinkInternal(RemoteAccount remoteAccount, Long accountLinkId, boolean throwException)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        RemoteAccountLink remoteAccountLink = null;
        if ( !isCloud )
        {
            remoteAccountLink = remoteAccount.findAccountLinkById(accountLinkId);
        }
        else
        {
            try
            {
                remoteAccountLink = getAccountLinkById(Long.toString(accountLinkId));
            }
            catch (CliClient.RemoteRestException | CliClient.ClientException e)
            {
                if ( throwException) throw e;
            }
        }

        if ( throwException && remoteAccountLink == null )
        {
            throw new CliClient.ClientException(getAccountLinkNotFoundMessage(remoteAccount.getKey(), accountLinkId));
        }

        return remoteAccountLink;
    }

    /**
     * Sends a GET to "/<id>" on the account-link endpoint and parses the response in the current
     * cloud or server format.
     */
    public RemoteAccountLink getAccountLinkById(String accountLinkId)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        DefaultRequestHelper accountLinkRequestHelper = client.getAccountLinkRequestHelper();
        accountLinkRequestHelper.setRequestType(DefaultRequestHelper.RequestType.GET);

        accountLinkRequestHelper.makeStandardRequest("/" + accountLinkId);

        return new RemoteAccountLink(accountLinkRequestHelper.getResponseJson(), isCloud);
    }

    protected String getAccountLinkNotFoundMessage(String accountKey, Long accountLinkId)
    {
        return "Account link for account " + CliUtils.quoteString(accountKey) + " with link id " + accountLinkId + " not found.";
    }

    protected String getAccountLinkNotFoundMessage(String accountKey, String linkKey)
    {
        return "Account link for account " + CliUtils.quoteString(accountKey) + " with link key " + CliUtils.quoteString(linkKey) + " not found.";
    }

    protected String getAccountLinkNotFoundMessageForProject(String accountKey, String projectKey)
    {
        return "Account link for account " + CliUtils.quoteString(accountKey) + " with project " + projectKey + " not found.";
    }

    public String getAccountLinkList(Long accountId
            , String account
            , int limit
            , Pattern projectMatcher)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        String retMsg;
        RemoteAccount remoteAccount = client.getAccountHelper().getAccountInternal(accountId, account, true, true);
        List<RemoteAccountLink> accountLinkList = new ArrayList<>();

        StringBuilder strBuf = new StringBuilder();

        // The header is skipped when output is appended to an existing file, so the file keeps a
        // single header row.
        if ( !client.isExistingFileWithAppend() )
        {
            RemoteAccountLink.appendCsvHeader(strBuf);
            strBuf.append("\n");
        }

        for ( RemoteAccountLink accountLink : remoteAccount.getLinkList() )
        {
            // A name must match the whole pattern through matches(), and a null name is treated as
            // empty; e.g. "PRJ.*" keeps "PRJ-Main" but not "Old PRJ". A null pattern keeps every
            // link.
            if ( projectMatcher == null || projectMatcher.matcher(StringUtils.defaultString(accountLink.getName())).matches() )
            {
                accountLinkList.add(accountLink);
                accountLink.appendCsv(strBuf);
                strBuf.append("\n");
            }

            // The limit counts only kept links and is checked after each link is examined.
            if ( accountLinkList.size() >= limit )
            {
                break;
            }
        }

        retMsg = accountLinkList.size() + " accounts in list";

        return client.standardFinishNew(retMsg, accountLinkList.size() > 0, strBuf);
    }

}
