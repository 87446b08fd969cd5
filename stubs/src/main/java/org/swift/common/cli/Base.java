package org.swift.common.cli;

/**
 * Stand-in for the maker's CLI framework: the shared base that a client and the clients it delegates to are made with.
 */
public class Base
{
}
