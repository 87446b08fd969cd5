/*
 * Manages Tempo customers for the command line: add, update, remove, look up and list. Every
 * change goes through the client's customer request helper, and the inherited isCloud flag picks
 * the path style: cloud calls address a customer by its key under the base path, while other calls
 * use "/customer" and the numeric id. Lookups never query one customer directly; they load the
 * full list and search it locally. After an add or update, the customer, customerId and
 * customerName entries of the client's replace map hold the returned customer's values.
 */
package com.galdalin.tempo.cli.helpers;

import static org.apache.commons.lang3.StringUtils.isNumeric;
import static org.swift.common.cli.CliUtils.getLong;
import static org.swift.common.cli.CliUtils.quoteString;

import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteCustomer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteResourceNotFoundException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper.RequestType;

/**
 * Helper methods for customer information.
 * 
 */
public class CustomerHelper extends Helper
{
	/**
	 * API version used for Data Center customer requests.
	 */
	static final String API = "1";

	/*
	 * Inits the class.
	 */
	public CustomerHelper(TempoClient inClient) throws ClientException, RemoteRestException
	{
		super(inClient);
	}

	// ******************************************************************************************************************
	// ADD

	/**
	 * Adds the customer.
	 */
	public String addCustomer(String key, String name, boolean doReplace, boolean doContinue)
			throws ClientException, RemoteRestException
	{
		String ret;

		try
		{
			RemoteCustomer customer = addCustomerInternal(key, name);
			ret = "Customer " + quoteString(customer.getKey()) + " added with id " + customer.getId()
					+ " and name " + quoteString(customer.getName()) + '.';
		}
		catch(RemoteRestException e)
		{
			// The server's error message is the only sign of a duplicate key, so this relies on
			// that text containing "already exists"; any other failure is rethrown unless this
			// text matches.
			boolean found = e.getMessage().contains("already exists");
			
			// Replace is checked before continue, so when both flags are set an existing customer
			// is updated, not skipped; updateCustomer gets a null id and finds the customer by
			// key.
			if (found && doReplace)
				ret = updateCustomer(null, key, name);
			else if (doContinue && found)
				ret = e.getMessage() + ". Ignore.";
			else
				throw e;
		}

		return ret;
	}

	/**
	 * Adds the customer returning its info.
	 */
	public RemoteCustomer addCustomerInternal(String key, String name) throws ClientException, RemoteRestException
	{
		JSONObject input = new JSONObject();

		// A blank key or name falls back to the other value, so key "" with name "Acme" sends key
		// "Acme" and name "Acme".
		input.put("key", StringUtils.isBlank(key) ? name : key);
		input.put("name", StringUtils.isBlank(name) ? key : name);

		DefaultRequestHelper customerReq = client.getCustomerRequestHelper();
		customerReq.setRequestType(RequestType.POST);
		customerReq.setPostData(input);
		// Cloud posts to the base path of the customer helper; other instances post to
		// "/customer".
		customerReq.makeStandardRequest(isCloud ? "" : "/customer");

		RemoteCustomer ret = new RemoteCustomer(customerReq.getResponseJson());
		// Later commands can reference the new customer through these replace map entries.
		client.getReplaceMap().put("customer", ret.getKey());
		client.getReplaceMap().put("customerId", ret.getIdString());
		client.getReplaceMap().put("customerName", ret.getName());

		return ret;
	}

	// ******************************************************************************************************************
	// UPDATE

	/**
	 * Updates a customer.
	 */
    public String updateCustomer(Long id, String customer, String name) throws ClientException, RemoteRestException
    {
		RemoteCustomer ret;
		String currentKey;
		
		// With an id, the customer argument is the new key; without one, it only identifies the
		// customer and the key stays as it is.
		if (id != null)
		{
			ret = getCustomerInternal(id, null, true);
			currentKey = ret.getKey();
			// The new key must not belong to a different customer; a lookup returning this same
			// id, or nothing, lets the change go ahead.
			RemoteCustomer other = getCustomerInternal(null, customer, false);
			
			if (other != null && !other.getId().equals(id))
				throw new ClientException("Customer with key " + quoteString(customer) + " already exists.");
			
			ret.setKey(customer);
		}
		else
		{
			ret = getCustomerInternal(null, customer, true);
			// currentKey is taken before any setKey so the cloud request below can still address
			// the customer by its old key.
			currentKey = ret.getKey();
		}

		// A blank name leaves the existing name unchanged.
		if (StringUtils.isNotBlank(name))	ret.setName(name);

		ret = updateCustomerInternal(ret, currentKey);

 		return "Customer with id " + ret.getId() + " updated with key " + quoteString(ret.getKey())
				+ " and name " + quoteString(ret.getName()) + '.';
    }
	
    
	/**
	 * Updates a customer.
	 */
    public RemoteCustomer updateCustomerInternal(RemoteCustomer customer, String currentKey) throws ClientException, RemoteRestException
    {
		JSONObject input = new JSONObject();
		
		// Only non-cloud requests carry the id in the body, matching their id-based path.
		if (!isCloud) input.put("id", customer.getId());
		input.put("key", customer.getKey());
		input.put("name", customer.getName());
		
		DefaultRequestHelper reqHelper = client.getCustomerRequestHelper();
		reqHelper.setRequestType(RequestType.PUT);
        reqHelper.setPostData(input);
		// Cloud addresses the customer by its pre-update key, encoded for the path; other
		// instances use the id.
		reqHelper.makeStandardRequest(isCloud ? CliUtils.encodeHandlePlus(currentKey)
				: "/customer/" + customer.getIdString());
		
		RemoteCustomer ret = new RemoteCustomer(reqHelper.getResponseJson());
		client.getReplaceMap().put("customer", ret.getKey());
		client.getReplaceMap().put("customerId", ret.getIdString());
		client.getReplaceMap().put("customerName", ret.getName());
		return ret;
    }
        
	
	// ******************************************************************************************************************
	// REMOVE

	/**
	 * Removes a customer.
	 */
	public String removeCustomer(Long id, String customer, boolean doContinue)
			throws ClientException, RemoteRestException
	{
		if (id == null) id = getLong(customer, null);
		
		// With doContinue false a missing customer already throws inside the lookup; with it true
		// the null result is turned into an "Ignore." message.
		RemoteCustomer theCustomer = getCustomerInternal(id, customer, !doContinue);
		String ret;
		
		if (theCustomer == null)
		{
			ret = getCustomerNotFoundMessage(id != null ? Long.toString(id) : customer);
			if (!doContinue) throw new ClientException(ret);
			ret += " Ignore.";
		}
		else
			ret = removeCustomerInternal(theCustomer, doContinue);
		
		return ret;
	}

	/**
	 * Removes a customer.
	 */
	public String removeCustomerInternal(RemoteCustomer customer, boolean doContinue)
			throws ClientException, RemoteRestException
	{
		String ret;
		
		try
		{
			DefaultRequestHelper reqHelper = client.getCustomerRequestHelper();
			reqHelper.setRequestType(RequestType.DELETE);
			// As with update, cloud deletes by key and other instances by id.
			reqHelper.makeStandardRequest(isCloud ? CliUtils.encodeHandlePlus(customer.getKey())
					: "/customer/" + customer.getIdString());
			
	        ret = "Customer " + quoteString(customer.getKey()) + " removed.";
		}
		catch(RemoteResourceNotFoundException e)
		{
			ret = getCustomerNotFoundMessage(customer.getName());
			if (!doContinue) throw new ClientException(ret);
			ret += " Ignore.";
		}

		return ret;
	}

	// ******************************************************************************************************************
	// GET

	/**
	 * Returns the requested customer.
	 */
	public RemoteCustomer getCustomerInternal(Long id, String customer, boolean doTest)
			throws ClientException, RemoteRestException
	{
		// Every lookup fetches the whole customer list and searches it in memory, so its cost
		// grows with the number of customers.
		List<RemoteCustomer> customers = getCustomerListInternal(Integer.MAX_VALUE, null);
		RemoteCustomer ret = null;

		if (id != null)
		{
			ret = RemoteCustomer.findById(Long.toString(id), customers);
		}
		else
		{
			// A numeric string is tried as an id first; if no id matches, the same text is still
			// tried by description and then by name or id, so "42" can match a customer whose key
			// is "42".
			if (isNumeric(customer))
				ret = RemoteCustomer.findById(customer, customers);

			if (ret == null)
				ret = RemoteCustomer.findByDescription(customer, customers, false);

			if (ret == null)
				ret = RemoteCustomer.findByNameOrId(customer, customers);
		}
		
		// doTest turns a failed lookup into an exception; otherwise callers receive null.
		if (doTest && ret == null) throw new ClientException(getCustomerNotFoundMessage(id != null ? Long.toString(id) : customer));
		
		return ret;
	}

	/**
	 * Returns the standard not found message for a customer.
	 */
	protected String getCustomerNotFoundMessage(String customer)
	{
		return "Customer " + quoteString(customer) + " was not found.";
	}

	// ******************************************************************************************************************
	// LIST

	/**
	 * Returns the list of customers.
	 */
	public String getCustomerList(int limit, Pattern criteria)
			throws ClientException, RemoteRestException
	{
		List<RemoteCustomer> entries = getCustomerListInternal(limit, criteria);
		StringBuilder buf = new StringBuilder();
		// The CSV header is written only when not appending to an existing file, so appended
		// output gets no repeated header.
		if (!client.isExistingFileWithAppend())
		{
			RemoteCustomer.appendCsvHeader(buf);
			buf.append("\n");
		}

		for(RemoteCustomer customer : entries)
		{
			customer.appendCsv(buf);
			buf.append("\n");
		}

		String msg = entries.size() + " customers in list";
		// The second argument is true only when at least one customer was listed.
		return client.standardFinishNew(msg, entries.size() > 0, buf);
	}

	/**
	 * Returns the list of customers.
	 */
	@SuppressWarnings("unchecked")
	public List<RemoteCustomer> getCustomerListInternal(int limit, Pattern criteria)
			throws ClientException, RemoteRestException
	{
		DefaultRequestHelper reqHelper = client.getCustomerRequestHelper();
		// The API version is passed only for non-cloud requests.
		reqHelper.makeStandardRequest(isCloud ? "" : "/customer", isCloud ? "" : API);
		
		List<RemoteCustomer> ret = new ArrayList<>();
		// Cloud responses wrap the customers in a "results" array, while other instances return
		// the array itself.
		JSONArray arr = isCloud ? (JSONArray)reqHelper.getResponseJson().get("results") : reqHelper.getResponseJsonArray();

		for(Iterator<Object> iter = arr.iterator(); iter.hasNext(); )
		{
			Object entry = iter.next();

			// Entries that are not JSON objects are skipped and do not count toward the limit.
			if (entry instanceof JSONObject)
			{
				RemoteCustomer customer = new RemoteCustomer((JSONObject)entry);
				
		    	// The pattern must match the whole name: "Ac.*" keeps "Acme", but "cme" does not.
		    	if (criteria == null || criteria.matcher(customer.getName()).matches())
		    		ret.add(customer);
			}
			
			// The limit is applied in server order before sorting, so a limit of 2 keeps the first
			// two matches received and then sorts only those.
			if (ret.size() >= limit) break;
		}
		
		Collections.sort(ret);
		return ret;
	}
}
