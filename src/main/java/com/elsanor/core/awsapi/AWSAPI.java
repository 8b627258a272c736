/*
 * Contract for uploading one stream of known length and content type, returning an AWSAPIResponse
 * or throwing APIException.
 */
package com.elsanor.core.awsapi;

import com.elsanor.core.api.exception.APIException;

import java.io.InputStream;

public interface AWSAPI
{
	public AWSAPIResponse uploadMedia(InputStream input, final String contentType, String extension, long length) throws APIException;
}
