package org.swift.common.cli;

/**
 * Stand-in for the maker's CLI framework (org.swift.common.cli), written from the project's callers:
 * the base type of every client, with the exceptions and exit codes the clients share.
 */
public abstract class CliClient
{
	public abstract CliClient getNewClient();

	public enum ExitCode
	{
		SUCCESS(0), PARAMETER_PROBLEM(1), CLIENT_EXCEPTION(2), REMOTE_EXCEPTION(3);

		private final int value;

		ExitCode(int value)
		{
			this.value = value;
		}

		public int value()
		{
			return value;
		}
	}

	public static class ClientException extends Exception
	{
		public ClientException(String message)
		{
			super(message);
		}
	}

	public static class RemoteRestException extends Exception
	{
		public RemoteRestException(String message)
		{
			super(message);
		}
	}

	public static class RemoteResourceNotFoundException extends RemoteRestException
	{
		public RemoteResourceNotFoundException(String message)
		{
			super(message);
		}
	}

	public static class NotDefinedException extends ClientException
	{
		public NotDefinedException(String message)
		{
			super(message);
		}
	}

	public static class InvalidActionClientException extends ClientException
	{
		public InvalidActionClientException(String message)
		{
			super(message);
		}
	}
}
