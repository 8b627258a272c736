/*
 * Checked APIException subtype with no state of its own; its three constructors only forward the
 * message and cause to the base.
 */
package com.elsanor.core.api.exception;

public class InvalidVersionAPIException extends APIException
{
	public InvalidVersionAPIException()
	{
	}

	public InvalidVersionAPIException(String message)
	{
		super(message);
	}

	public InvalidVersionAPIException(String message, Exception cause)
	{
		super(message, cause);
	}
}
