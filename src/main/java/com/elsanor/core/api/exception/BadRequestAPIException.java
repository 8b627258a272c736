/*
 * Checked APIException subtype with no state of its own; each constructor only forwards the
 * message and cause to the base.
 */
package com.elsanor.core.api.exception;

public class BadRequestAPIException extends APIException
{
	public BadRequestAPIException()
	{
	}

	public BadRequestAPIException(String message)
	{
		super(message);
	}

	public BadRequestAPIException(String message, Exception cause)
	{
		super(message, cause);
	}
}
