package org.swift.common.cli.helpers;

import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.DefaultRemoteClient;

/**
 * Stand-in for the maker's CLI framework: conversions one client asks of another. A client that holds no Tempo
 * accounts can't convert them.
 */
public class DefaultCrossClientHelper
{
	protected DefaultRemoteClient client;

	public DefaultCrossClientHelper(DefaultRemoteClient client)
	{
		this.client = client;
	}

	public String convertTempoAccountNameToId(String accountName) throws ClientException, RemoteRestException
	{
		throw new ClientException("Client " + client.getClientName() + " can't convert Tempo account " + accountName + ".");
	}

	public String convertTempoAccountId(String accountId) throws ClientException, RemoteRestException
	{
		throw new ClientException("Client " + client.getClientName() + " can't convert Tempo account " + accountId + ".");
	}
}
