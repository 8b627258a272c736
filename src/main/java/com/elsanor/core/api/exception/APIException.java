/*
 * Abstract checked base for the API error types; subclasses pass an optional message and cause
 * straight to Exception.
 */
package com.elsanor.core.api.exception;

public abstract class APIException extends Exception
{
	public APIException()
	{
	}

	public APIException(String message)
	{
		super(message);
	}

	public APIException(String message, Exception cause)
	{
		super(message, cause);
	}
}
