/*
 * Specializes TempoClient for Tempo Cloud: it reports the client name "tempocloud" and answers
 * isCloud with true directly, never contacting the server to decide.
 */
package com.galdalin.tempo.cli;

import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;

/**
 * Cloud-specific functionality. See parent classes for common functionality.
 *
 */
public class TempoCloudClient extends TempoClient {
    public TempoCloudClient(Base base) {
        super(base);
    }

    @Override
    public String getClientName() {
        return "tempocloud";
    }

    @Override
    public boolean isCloud() throws ClientException, RemoteRestException {
        return true;
    }
}
