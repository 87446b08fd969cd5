package org.swift.common.cli;

/**
 * Stand-in for the maker's CLI framework: the constants a client's own constants extend.
 */
public class Constants
{
}
