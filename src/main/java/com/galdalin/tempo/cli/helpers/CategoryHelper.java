/*
 * Creates, updates, removes and lists Tempo work categories, and looks up category types. Each
 * lookup by id, key or name first downloads the full category or type list through
 * getCategoryListInternal or getCategoryTypeListInternal and searches it locally, so an add with a
 * type, an update or a remove costs at least one list request before its write. Writes go through
 * the client's shared category request helper, with the verb, body and path set just before the
 * call, and paths and body fields differ between cloud and server according to the inherited
 * isCloud flag. Successful adds and updates record the category's key, id and name in the client's
 * replace map.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteCategory;
import com.galdalin.tempo.cli.objects.RemoteCategoryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

public class CategoryHelper extends Helper
{
    static final String API = "1";

    //---------------------------------------------------------------------------------------------
    // Common methods
    //---------------------------------------------------------------------------------------------

    public CategoryHelper(TempoClient client)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        super(client);
    }

    //---------------------------------------------------------------------------------------------
    // Standard
    //---------------------------------------------------------------------------------------------

    public String addCategory(String key
            , String name
            , String categoryTypeSpec
            , boolean update
            , boolean doContinue)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        String retMsg;
        // A blank type spec means no type; otherwise an unknown type throws here, before any
        // category request is made.
        RemoteCategoryType remoteCategoryType = StringUtils.isBlank(categoryTypeSpec) ? null : getCategoryTypeInternal(categoryTypeSpec, true);

        try
        {
            RemoteCategory remoteCategory = addCategoryInternal(key, name, remoteCategoryType);

            retMsg = "Category " + CliUtils.quoteString(key) + " added with id " + remoteCategory.getId() + " and name " + CliUtils.quoteString(remoteCategory.getName()) + ".";
        }
        catch (CliClient.RemoteRestException e)
        {
            // An existing category is detected only by the phrase "already exists" in the error
            // message; any other REST error is rethrown regardless of update or doContinue.
            boolean alreadyExists = e.getMessage().contains("already exists");

            // Try to update if the category already exists
            if ( alreadyExists && update)
            {
                // No id is passed, so updateCategory locates the existing category by key, leaves
                // the key unchanged and only replaces a non-blank name.
                retMsg = updateCategory(null, key, name);
            }
            else
            {
                if (doContinue && alreadyExists)
                {
                    retMsg = e.getMessage() + ". Ignore.";
                }
                else
                {
                    throw e;
                }
            }
        }

        return retMsg;
    }

    /**
     * Posts a new category and returns it parsed from the response.
     */
    public RemoteCategory addCategoryInternal(String key, String name, RemoteCategoryType remoteCategoryType)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        JSONObject postObjJson = new JSONObject();
        // Key and name fall back to each other when blank, e.g. key "" and name "Dev" post both
        // fields as "Dev".
        postObjJson.put("key", StringUtils.isBlank(key) ? name : key);
        postObjJson.put("name", StringUtils.isBlank(name) ? key : name);

        if ( remoteCategoryType != null )
        {
            JSONObject typeObjJson = new JSONObject();

            // Cloud sends only the type name as typeName, while server sends a nested categorytype
            // object. The nested object is put into the body before its id and name are filled in,
            // which works because the body holds a reference to that object.
            postObjJson.put(isCloud ? "typeName" : "categorytype", isCloud ? remoteCategoryType.getName() : typeObjJson);
            typeObjJson.put("id", remoteCategoryType.getId());
            typeObjJson.put("name", remoteCategoryType.getName());
        }

        DefaultRequestHelper categoryRequestHelper = client.getCategoryRequestHelper();
        categoryRequestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        categoryRequestHelper.setPostData(postObjJson);
        // Cloud posts to the helper's base path, while server appends /category.
        categoryRequestHelper.makeStandardRequest(isCloud ? "" : "/category");

        RemoteCategory remoteCategory = new RemoteCategory(categoryRequestHelper.getResponseJson());
        client.getReplaceMap().put("category", remoteCategory.getKey());
        client.getReplaceMap().put("categoryId", remoteCategory.getIdString());
        client.getReplaceMap().put("categoryName", remoteCategory.getName());

        return remoteCategory;
    }

    /**
     * With an id, the category is fetched by id and given the new key, after checking that no
     * other category already uses that key. Without an id, the key selects the category and stays
     * unchanged. A blank name keeps the current name.
     */
    public String updateCategory(Long id, String key, String name)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        RemoteCategory remoteCategory;
        // The key from before any change is kept because the cloud PUT addresses the category by
        // its old key.
        String currentKey;

        if ( id != null )
        {
            remoteCategory = getCategoryInternal(id, null, true);
            currentKey = remoteCategory.getKey();

            RemoteCategory remoteCategoryTestKey = getCategoryInternal(null, key, false);

            if ( remoteCategoryTestKey != null && !remoteCategoryTestKey.getId().equals(id) )
            {
                throw new CliClient.ClientException("Category with key " + CliUtils.quoteString(key) + " already exists.");
            }

            remoteCategory.setKey(key);
        }
        else
        {
            remoteCategory = getCategoryInternal(null, key, true);
            currentKey = remoteCategory.getKey();
        }

        if ( StringUtils.isNotBlank(name) )
        {
            remoteCategory.setName(name);
        }

        remoteCategory = updateCategoryInternal(remoteCategory, currentKey);

        return "Category with id " + remoteCategory.getId() + " updated with key " + CliUtils.quoteString(remoteCategory.getKey()) + " and name " + CliUtils.quoteString(remoteCategory.getName()) + ".";
    }

    /**
     * Cloud sends a PUT to the URL-encoded current key and leaves id out of the body; server sends
     * it to /category/<id> and includes the id.
     */
    public RemoteCategory updateCategoryInternal(RemoteCategory remoteCategory, String currentKey)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        JSONObject postObjJson = new JSONObject();

        if ( !isCloud )
        {
            postObjJson.put("id", remoteCategory.getId());
        }

        postObjJson.put("key", remoteCategory.getKey());
        postObjJson.put("name", remoteCategory.getName());

        DefaultRequestHelper categoryRequestHelper = client.getCategoryRequestHelper();
        categoryRequestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        categoryRequestHelper.setPostData(postObjJson);
        categoryRequestHelper.makeStandardRequest(isCloud ? CliUtils.encodeHandlePlus(currentKey) : ("/category/" + remoteCategory.getIdString()));

        // The returned object is rebuilt from the response, so callers and the replace map see
        // what the server stored.
        remoteCategory = new RemoteCategory(categoryRequestHelper.getResponseJson());
        client.getReplaceMap().put("category", remoteCategory.getKey());
        client.getReplaceMap().put("categoryId", remoteCategory.getIdString());
        client.getReplaceMap().put("categoryName", remoteCategory.getName());

        return remoteCategory;
    }

    /**
     * Removes one category named by key, name or id; with doContinue a miss is reported with
     * Ignore instead of being thrown.
     */
    public String removeCategory(String category
            , boolean doContinue)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        String retMsg;
        // A spec that parses as a number is treated as an id. For ids, and in continue mode,
        // getCategoryInternal is told not to throw, so the not-found case is handled below with
        // the same message.
        boolean isId = CliUtils.getLong(category, null) != null;
        RemoteCategory remoteCategory = getCategoryInternal(null, category, !doContinue && !isId);

        if ( remoteCategory == null )
        {
            retMsg = getCategoryNotFoundMessage(category);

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
            retMsg = removeCategoryInternal(remoteCategory, doContinue);
        }

        return retMsg;
    }

    /**
     * Cloud deletes by URL-encoded key and server by /category/<id>. A not-found response becomes
     * an Ignore message with doContinue or a ClientException otherwise; other REST errors
     * propagate.
     */
    public String removeCategoryInternal(RemoteCategory category, boolean doContinue)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        String retMsg;

        try
        {
            DefaultRequestHelper categoryRequestHelper = client.getCategoryRequestHelper();
            categoryRequestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            categoryRequestHelper.makeStandardRequest(isCloud ? CliUtils.encodeHandlePlus(category.getKey()) : "/category/" + category.getIdString());

            retMsg = "Category " + CliUtils.quoteString(category.getKey()) + " removed.";
        }
        catch (CliClient.RemoteResourceNotFoundException e)
        {
            // This message names the category by its name, while the success message uses its key.
            retMsg = getCategoryNotFoundMessage(category.getName());
            if ( doContinue )
            {
                retMsg += " Ignore.";
            }
            else
            {
                throw new CliClient.ClientException(retMsg);
            }
        }

        return retMsg;
    }

    /**
     * Loads the full list with no limit or filter, then matches locally. An id goes to findById as
     * a string; otherwise the text is tried with findByNameOrId and then with findByDescription.
     */
    public RemoteCategory getCategoryInternal(Long id, String name, boolean throwException)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        RemoteCategory remoteCategory = null;
        List<RemoteCategory> categoryList = getCategoryListInternal(Integer.MAX_VALUE, null);

        if ( id != null)
        {
            remoteCategory = RemoteCategory.findById(Long.toString(id), categoryList);
        }
        else
        {
            remoteCategory = RemoteCategory.findByNameOrId(name, categoryList);

            if ( remoteCategory == null )
            {
                remoteCategory = RemoteCategory.findByDescription(name, categoryList, false);
            }
        }

        if ( throwException && remoteCategory == null )
        {
            // The message shows the id when one was given, and otherwise the text that was
            // searched for.
            throw new CliClient.ClientException(getCategoryNotFoundMessage(id != null ? Long.toString(id) : name));
        }

        return remoteCategory;
    }

    protected String getCategoryNotFoundMessage(String category)
    {
        return "Category " + CliUtils.quoteString(category) + " not found.";
    }

    /**
     * Writes the filtered, limited list as CSV, with a header unless output is appended to an
     * existing file.
     */
    public String getCategoryList(int limit, Pattern patternMatcher)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        List<RemoteCategory> categoryList = getCategoryListInternal(limit, patternMatcher);
        StringBuilder strBuf = new StringBuilder();

        if ( !client.isExistingFileWithAppend() )
        {
            RemoteCategory.appendCsvHeader(strBuf);
            strBuf.append("\n");
        }

        for (RemoteCategory category : categoryList)
        {
            category.appendCsv(strBuf);
            strBuf.append("\n");
        }

        String retMsg = categoryList.size() + " categories in list";

        return client.standardFinishNew(retMsg, categoryList.size() > 0, strBuf);
    }

    /**
     * Cloud wraps the array in a results field of the response object, while server returns a
     * top-level array. Entries that are not JSON objects are skipped, and the name pattern must
     * match the whole name.
     */
    public List<RemoteCategory> getCategoryListInternal(int limit, Pattern nameMatcher)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        DefaultRequestHelper categoryRequestHelper = client.getCategoryRequestHelper();
        categoryRequestHelper.makeStandardRequest(isCloud ? "" : "/category/", isCloud ? "" : API);

        List<RemoteCategory> categoryList = new ArrayList<>();

        JSONArray categoryArrayJson = isCloud ? (JSONArray) categoryRequestHelper.getResponseJson().get("results") : categoryRequestHelper.getResponseJsonArray();

        for (Object o : categoryArrayJson )
        {
            if (o instanceof JSONObject)
            {
                RemoteCategory category = new RemoteCategory((JSONObject)o);

                if ( nameMatcher == null || nameMatcher.matcher(category.getName()).matches()  )
                {
                    categoryList.add(category);
                }
            }

            // The limit is applied in response order and sorting runs only afterwards, so the kept
            // entries are the first ones returned, then ordered by the category's natural
            // ordering.
            if ( categoryList.size() >= limit )
            {
                break;
            }
        }
        Collections.sort(categoryList);

        return categoryList;
    }

    //---------------------------------------------------------------------------------------------
    // Category types
    //---------------------------------------------------------------------------------------------

    public RemoteCategoryType getCategoryTypeInternal(String categoryTypeSpec, boolean throwException)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        // Types are resolved like categories: the full list is loaded and then searched locally by
        // name or id. On a miss the error lists every valid type name.
        List<RemoteCategoryType> categoryTypeList = getCategoryTypeListInternal(Integer.MAX_VALUE, null);
        RemoteCategoryType remoteCategoryType = (RemoteCategoryType) RemoteCategoryType.findByNameOrId(categoryTypeSpec, categoryTypeList, true);

        if ( throwException && remoteCategoryType == null )
        {
            throw new CliClient.ClientException(getCategoryTypeNotFoundMessage(categoryTypeSpec, categoryTypeList));
        }

        return remoteCategoryType;
    }

    protected String getCategoryTypeNotFoundMessage(String type, List<RemoteCategoryType> categoryTypeList)
    {
        return "Category type " + CliUtils.quoteString(type) + " not found. Valid types are " + RemoteCategoryType.getNameListAsStringWithCommaBlank(categoryTypeList) + ".";
    }

    public List<RemoteCategoryType> getCategoryTypeListInternal(int limit, Pattern nameMatcher)
            throws CliClient.ClientException,
                   CliClient.RemoteRestException
    {
        // Uses the same fetch, filter and sort as getCategoryListInternal, against the
        // category-type endpoint, which is /category/type on server.
        DefaultRequestHelper categoryTypeRequestHelper = client.getCategoryTypeRequestHelper();
        categoryTypeRequestHelper.makeStandardRequest(isCloud ? "" : "/category/type", isCloud ? "" : API);

        List<RemoteCategoryType> categoryTypeList = new ArrayList<>();

        JSONArray categoryTypeArrayJson = isCloud ? (JSONArray) categoryTypeRequestHelper.getResponseJson().get("results") : categoryTypeRequestHelper.getResponseJsonArray();

        for (Object o : categoryTypeArrayJson )
        {
            if (o instanceof JSONObject)
            {
                RemoteCategoryType type = new RemoteCategoryType((JSONObject)o);

                if ( nameMatcher == null || nameMatcher.matcher(type.getName()).matches()  )
                {
                    categoryTypeList.add(type);
                }
            }

            if ( categoryTypeList.size() >= limit )
            {
                break;
            }
        }
        Collections.sort(categoryTypeList);

        return categoryTypeList;
    }


}
