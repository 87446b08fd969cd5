/*
 * Extends the shared CLI constants with a Tempo cloud API version value.
 */
package com.galdalin.tempo.cli;

public class Constants extends org.swift.common.cli.Constants {
    public static final String CLOUD_API_VERSION = "3";
}
