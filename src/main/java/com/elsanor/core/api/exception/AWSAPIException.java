/*
 * Checked APIException that AWSAPIImpl.uploadMedia throws, with the IOException kept as its cause,
 * when building or sending an upload fails.
 */
package com.elsanor.core.api.exception;

public class AWSAPIException extends APIException
{
	public AWSAPIException()
	{
	}

	public AWSAPIException(String message)
	{
		super(message);
	}

	public AWSAPIException(String message, Exception cause)
	{
		super(message, cause);
	}
}
