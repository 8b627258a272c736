/*
 * Uploads one stream as a multipart form POST to a fixed URL, sending the access key, policy and
 * signature given at construction. uploadMedia builds a random object key under keyPrefix, adds
 * the text form fields and then the file part, and sends them through API.doAWS. The reply is
 * wrapped in an AWSAPIResponse whose extras come from buildExtras, a readable dump of the request
 * headers, the form fields and the response status, headers and body. Any IOException, including a
 * bad URL, is logged and rethrown as an AWSAPIException.
 */
package com.elsanor.core.awsapi;

import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.api.exception.AWSAPIException;
import com.elsanor.core.util.API;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class AWSAPIImpl implements AWSAPI
{
	private static final Logger logger = LoggerFactory.getLogger(AWSAPIImpl.class);
	/**
	 * All six values are fixed at construction and reused for every upload; policy, accessKey and
	 * signature are sent as given and are not computed here.
	 */
	private final String userAgent;
	private final String keyPrefix;
	private final String policy;
	private final String accessKey;
	private final String signature;
	private final String postURL;

	public AWSAPIImpl(String postURL, String keyPrefix, String policy, String accessKey, String signature, String userAgent)
	{
		this.userAgent = userAgent;
		this.keyPrefix = keyPrefix;
		this.policy = policy;
		this.accessKey = accessKey;
		this.signature = signature;
		this.postURL = postURL;
	}

	/**
	 * Key is prefix, a random UUID, a dot and the ending, so "jpg" yields "<prefix><uuid>.jpg"; no
	 * separator is added after the prefix, so any slash must already end it.
	 */
	private String uuidFilePath(String prefix, final String fileEnding)
	{
		return prefix + UUID.randomUUID().toString() + "." + fileEnding;
	}

	/**
	 * Each header, parameter and body section ends with a newline; response header names that are
	 * null are skipped rather than printed.
	 */
	private String buildExtras(API.Response response, Map<String, String> requestHeaders, String key, String contentType)
	{
		StringBuilder extras = new StringBuilder();
		extras.append("[Status: ").append(response.getResponseCode()).append("]\n");
		extras.append("[Request Headers]\n");
		for (String header : requestHeaders.keySet())
			extras.append(header).append(": ").append(requestHeaders.get(header)).append("\n");

		extras.append("\n[Request Params]\n");

		// The form fields are rebuilt as JSON for display only; acl and the other values must
		// match the parts sent in uploadMedia for the dump to be accurate, and the dump includes
		// the policy and signature.
		JSONObject obj = new JSONObject();
		obj.put("key", key);
		obj.put("acl", "private");
		obj.put("AWSAccessKeyId", this.accessKey);
		obj.put("Policy", this.policy);
		obj.put("Signature", this.signature);
		obj.put("Content-Type", contentType);
		extras.append(obj.toString()).append("\n");

		extras.append("\n[Response Headers]\n");
		for (String header : response.getHeaders().keySet())
		{
			if (header == null)
				continue;

			extras.append(header).append(": ").append(response.getHeader(header)).append("\n");
		}

		if (response.getResponse().isEmpty())
			extras.append("\n[Response body was empty]");
		else
		{
			extras.append("\n[Response Body]\n");
			extras.append(response.getResponse());
		}

		return extras.toString();
	}

	@Override
	public AWSAPIResponse uploadMedia(InputStream input, final String contentType, String extension, long length) throws APIException
	{
		String filePath = this.uuidFilePath(this.keyPrefix, extension);

		// Boundary is the current epoch milliseconds in upper-case hex after "Boundary+", e.g.
		// 1000 ms would give "Boundary+3E8"; the same string goes into the Content-Type header and
		// into doAWS so both agree.
		String boundary = "Boundary+" + Long.toHexString(System.currentTimeMillis()).toUpperCase();

		try
		{
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Host", this.postURL.replace("https://", "").replace("http://", ""));
			headers.put("Accept", "*/*");
			headers.put("Accept-Encoding", "gzip, deflate");
			headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
			headers.put("Accept-Language", "en;q=1");
			headers.put("User-Agent", this.userAgent);

			// A malformed postURL throws MalformedURLException, an IOException, which the catch
			// below wraps.
			URL postUrl = new URL(this.postURL);

			// Construct the streaming parts list.
			List<API.StreamingPart> parts = new ArrayList<API.StreamingPart>();
			// A fresh list is made for each part rather than cleared and reused, so no two parts
			// share one list object.
			List<String> lines;

			// AWSAccessKeyId
			lines = new ArrayList<String>();
			lines.add("Content-Disposition: form-data; name=\"AWSAccessKeyId\"");
			parts.add(new API.StreamingPart(lines, this.accessKey));

			// Content-Type
			lines = new ArrayList<String>();
			lines.add("Content-Disposition: form-data; name=\"Content-Type\"");
			parts.add(new API.StreamingPart(lines, contentType));

			// Policy
			lines = new ArrayList<String>();
			lines.add("Content-Disposition: form-data; name=\"Policy\"");
			parts.add(new API.StreamingPart(lines, this.policy));

			// Signature
			lines = new ArrayList<String>();
			lines.add("Content-Disposition: form-data; name=\"Signature\"");
			parts.add(new API.StreamingPart(lines, this.signature));

			// acl
			lines = new ArrayList<String>();
			lines.add("Content-Disposition: form-data; name=\"acl\"");
			// This acl value is repeated in buildExtras; change both together.
			parts.add(new API.StreamingPart(lines, "private"));

			// key
			lines = new ArrayList<String>();
			lines.add("Content-Disposition: form-data; name=\"key\"");
			// The same key is used as the file part's filename and is returned as fileURL.
			parts.add(new API.StreamingPart(lines, filePath));

			// The actual file
			lines = new ArrayList<String>();
			// The file part is added after every text field, since S3 browser-form POST uploads
			// ignore fields that follow the file.
			lines.add("Content-Disposition: form-data; name=\"file\"; filename=\"" + filePath + "\"");
			lines.add("Content-Type: " + contentType);

			// The caller's stream is wrapped in a BufferedInputStream, and length is given to the
			// part along with it.
			parts.add(new API.StreamingPart(lines, new BufferedInputStream(input), length));

			API.Response response = API.doAWS(postUrl, headers, parts, boundary);

			AWSAPIResponse apiResponse = new AWSAPIResponse();
			apiResponse.setBaseURL(this.postURL);
			apiResponse.setFileURL(filePath);
			// fileURL holds only the object key; getFullFileURL joins it with the base URL.
			apiResponse.setExtras(this.buildExtras(response, headers, filePath, contentType));
			apiResponse.setLocation(response.getHeader("Location"));
			return apiResponse;
		}
		catch (IOException e)
		{
			// Both a bad URL and a failed upload arrive here; the fixed message text is the same
			// for both, so the wrapped cause tells them apart.
			logger.error("ERROR:", e);
			throw new AWSAPIException("MalformedURLException", e);
		}
	}
}
