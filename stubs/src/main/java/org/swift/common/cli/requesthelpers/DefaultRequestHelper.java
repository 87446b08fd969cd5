package org.swift.common.cli.requesthelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteResourceNotFoundException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;

/**
 * Stand-in for the maker's CLI framework: makes the REST requests of a client on its server, with its credentials,
 * and keeps the answer.
 */
public class DefaultRequestHelper
{
	public enum RequestType { GET, POST, PUT, DELETE }

	static final int TIMEOUT_MILLISECONDS = 60000;

	protected DefaultRemoteClient client;
	protected String service;
	protected String parameters;
	protected RequestType requestType = RequestType.GET;
	protected String postData;
	protected boolean useAuthorization;
	protected String response;

	public DefaultRequestHelper(DefaultRemoteClient client, String service)
	{
		this.client = client;
		this.service = service;
	}

	protected String getApiString()
	{
		return "";
	}

	public String getService()
	{
		return service;
	}

	public String getServerWithService()
	{
		return StringUtils.removeEnd(client.getServer(), "/") + StringUtils.defaultString(service);
	}

	public void setUseAuthorization(boolean useAuthorization)
	{
		this.useAuthorization = useAuthorization;
	}

	public void setRequestType(RequestType requestType)
	{
		this.requestType = requestType;
	}

	public void setPostData(JSONObject postData)
	{
		this.postData = postData == null ? null : postData.toJSONString();
	}

	public void setParameters(String parameters)
	{
		this.parameters = parameters;
	}

	public void setParameters(Map<String, String> parameterMap)
	{
		StringBuilder buffer = new StringBuilder();
		for(Map.Entry<String, String> entry : new TreeMap<>(parameterMap).entrySet())
		{
			buffer.append(buffer.length() == 0 ? '?' : '&').append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
		}
		parameters = buffer.toString();
	}

	public String getParametersNotNull()
	{
		return StringUtils.defaultString(parameters);
	}

	public void makeStandardRequest(String request) throws ClientException, RemoteRestException
	{
		makeStandardRequest(request, getApiString());
	}

	public void makeStandardRequest(String request, String api) throws ClientException, RemoteRestException
	{
		String path = StringUtils.isEmpty(api) ? "" : "/" + api;
		makeRequest(path + (request.isEmpty() || request.startsWith("/") ? request : "/" + request));
	}

	public void makeRequest(String request) throws ClientException, RemoteRestException
	{
		makeUrlRequest(getServerWithService() + request + getParametersNotNull());
	}

	/**
	 * Makes the request on a path of the server and returns the body of the answer.
	 */
	public String renderRequest(String request, String type, String data) throws ClientException, RemoteRestException
	{
		setRequestType(StringUtils.isBlank(type) ? RequestType.GET : RequestType.valueOf(type.toUpperCase()));
		postData = StringUtils.defaultIfBlank(data, null);
		makeRequest(request);
		return response;
	}

	public void makeUrlRequest(String url) throws ClientException, RemoteRestException
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(requestType.name());
			setConnectionProperties(connection, useAuthorization);
			if(postData != null && (requestType == RequestType.POST || requestType == RequestType.PUT))
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				try(OutputStream output = connection.getOutputStream())
				{
					output.write(postData.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			response = input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
			if(status == 404)
			{
				throw new RemoteResourceNotFoundException(getErrorMessage(status, url));
			}
			if(status >= 400)
			{
				throw new RemoteRestException(getErrorMessage(status, url));
			}
		}
		catch(IOException exception)
		{
			throw new RemoteRestException("Unable to connect to " + url + ": " + exception.getMessage());
		}
	}

	protected String getErrorMessage(int status, String url) throws ClientException
	{
		Object json = JSONValue.parse(response);
		JSONArray messages = json instanceof JSONObject ? JsonUtils.getJsonArray((JSONObject) json, "errorMessages") : null;
		String detail = messages == null || messages.isEmpty() ? response : StringUtils.join(messages, " ");
		return StringUtils.isBlank(detail) ? "Request " + url + " failed with status " + status + "." : detail;
	}

	public void setConnectionPropertiesForTimeout(URLConnection connection)
	{
		connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
		connection.setReadTimeout(TIMEOUT_MILLISECONDS);
	}

	public void setConnectionProperties(URLConnection connection)
	{
		setConnectionPropertiesForTimeout(connection);
		connection.setRequestProperty("Accept", "application/json");
		if(StringUtils.isNotBlank(client.getUser()))
		{
			String credentials = client.getUser() + ":" + client.getPassword();
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		else if(StringUtils.isNotBlank(client.getToken()))
		{
			connection.setRequestProperty("Authorization", "Bearer " + client.getToken());
		}
	}

	public void setConnectionProperties(URLConnection connection, boolean useAuthorization) throws ClientException, RemoteRestException
	{
		setConnectionProperties(connection);
	}

	public JSONObject getResponseJson() throws ClientException
	{
		return JsonUtils.getJson(response);
	}

	public JSONArray getResponseJsonArray() throws ClientException
	{
		Object json = JSONValue.parse(response);
		if(!(json instanceof JSONArray))
		{
			throw new ClientException("Expected a list from the server, got: " + response);
		}
		return (JSONArray) json;
	}
}
