/*
 * Checked APIException subtype with no state of its own; its three constructors only forward the
 * message and cause to the base.
 */
package com.elsanor.core.api.exception;

public class NotAuthenticatedAPIException extends APIException
{
	public NotAuthenticatedAPIException()
	{
	}

	public NotAuthenticatedAPIException(String message)
	{
		super(message);
	}

	public NotAuthenticatedAPIException(String message, Exception cause)
	{
		super(message, cause);
	}
}
