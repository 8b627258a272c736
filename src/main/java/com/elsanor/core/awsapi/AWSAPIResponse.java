/*
 * Serializable holder for one upload's result: the base URL, the object key stored as fileURL, a
 * text dump of the call, and the response's Location header. Fields start null and are filled
 * through the setters by AWSAPIImpl.
 */
package com.elsanor.core.awsapi;

import java.io.Serializable;

public class AWSAPIResponse implements Serializable
{
	private String baseURL = null;
	private String fileURL = null;
	// Contains additional details about the call, like request and response headers
	private String extras = null;

	private String location = null;

	public String getBaseURL()
	{
		return baseURL;
	}

	public void setBaseURL(String baseURL)
	{
		this.baseURL = baseURL;
	}

	public String getFileURL()
	{
		return fileURL;
	}

	public void setFileURL(String fileURL)
	{
		this.fileURL = fileURL;
	}

	public String getExtras()
	{
		return extras;
	}

	public void setExtras(String extras)
	{
		this.extras = extras;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getFullFileURL()
	{
		return this.baseURL + "/" + this.fileURL;
	}
}
