package org.swift.common.cli;

/**
 * Stand-in for the maker's CLI framework: where runFromSql finds its database and the select it runs.
 */
public record DatabaseParameters(String driver, String url, String user, String password, String sql)
{
}
