/*
 * Checked APIException subtype with no state of its own; its three constructors only forward the
 * message and cause to the base.
 */
package com.elsanor.core.api.exception;

public class GeneralFailureAPIException extends APIException
{
	public GeneralFailureAPIException()
	{
	}

	public GeneralFailureAPIException(String message)
	{
		super(message);
	}

	public GeneralFailureAPIException(String message, Exception cause)
	{
		super(message, cause);
	}
}
