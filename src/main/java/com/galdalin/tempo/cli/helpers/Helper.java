package com.galdalin.tempo.cli.helpers;

import com.galdalin.tempo.cli.TempoClient;

import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;

/**
 * Base class for all helpers.
 * 
 */
public class Helper
{
	/**
	 * The client in use.
	 */
	protected TempoClient client;

	/**
	 * Is this a cloud instance?
	 */
	boolean isCloud;

	/**
	 * The standard number of objects to process in an operation.
	 */
	static final int CHUNK_SIZE = 100;

	/*
	 * Inits the class.
	 */
	Helper(TempoClient inClient) throws ClientException, RemoteRestException
	{
		client = inClient;
		// Fixed at construction. Subclasses use it to choose between cloud and Data Center paths
		// and payloads.
		isCloud = client.getJiraClient().isCloud();
	}
}
