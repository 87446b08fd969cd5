package org.swift.common.cli;

/**
 * Stand-in for the maker's CLI framework: the type of the server information a client may hold.
 */
public class ServerInfo
{
}
