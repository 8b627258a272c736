/*
 * APIException that also carries a map of extra details, kept by reference exactly as passed in
 * and possibly null. hasDetails is true only when that map is non-null and holds at least one
 * entry, so callers can test it before reading getDetails.
 */
package com.elsanor.core.api.exception;

import java.util.Map;

public class DetailedAPIException extends APIException
{
	private final Map<String, Object> details;

	public DetailedAPIException(Map<String, Object> details)
	{
		this.details = details;
	}

	public DetailedAPIException(String message, Map<String, Object> details)
	{
		super(message);
		this.details = details;
	}

	public DetailedAPIException(String message, Exception cause, Map<String, Object> details)
	{
		super(message, cause);
		this.details = details;
	}

	public boolean hasDetails()
	{
		return this.details != null && !this.details.isEmpty();
	}

	public Map<String, Object> getDetails()
	{
		return details;
	}
}
