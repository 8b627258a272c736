package com.elsanor.core.util;

import com.elsanor.core.api.exception.APIException;
import com.elsanor.core.api.exception.GeneralFailureAPIException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for plain HTTP calls, streamed multipart POSTs, URL encoding and stream copying.
 * Every I/O failure surfaces as GeneralFailureAPIException.
 */
public class API {
	private final static Logger logger = LoggerFactory.getLogger(API.class);
	
	/**
	 * Read timeout in milliseconds, applied to every call. No connect timeout is set.
	 */
	public final static int DefaultTimeout = 30000;
	/**
	 * 64 KiB copy buffer. copyTo allocates a new one per call.
	 */
	public final static int DefaultBufferSize = 65536;
	
	static {
		// this system property lets us set otherwise restricted headers
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}
	
	
	/**
	 * Generic HTTP call used by the API calls to issue an HTTP request.
	 * @param httpMethod HTTP method to use (GET, POST, PATCH, DELETE, PUT).
	 * @param url The URL to contact.
	 * @param headers Any headers that need to go out.
	 * @param postData The body of the request
	 * @return The response. HTTP error codes are not thrown; they must be checked on the returned Response.
	 * @throws APIException if the connection or the stream copying fails.
	 */
	public static Response doHTTP(String httpMethod, URL url, Map<String, String> headers, String postData) throws APIException {
		
		try {
			// An empty body is treated like null. No output stream is opened and doOutput stays
			// false, so a GET is never turned into a body-carrying request.
			boolean sendContent = postData != null && !postData.isEmpty();
			
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(httpMethod);
			connection.setReadTimeout(DefaultTimeout);
			connection.setDoOutput(sendContent);
			connection.setDoInput(true);
			
			// Caller headers are added first, and headers must not be null. The default checks
			// below match keys case-sensitively, so a caller key "accept" does not suppress the
			// default Accept.
			for (Map.Entry<String, String> i : headers.entrySet()) {
				connection.addRequestProperty(i.getKey(), i.getValue());
			}
	
			if (!headers.containsKey("Accept")) {
				connection.addRequestProperty("Accept", "application/json");
			}
			
			if (!headers.containsKey("Content-Type")) {
				connection.addRequestProperty("Content-Type", "application/json");
			}
			
			// All request properties must be set before this point, because HttpURLConnection
			// rejects header changes once connected.
			connection.connect();
			
			if (sendContent) {
				try (OutputStream out = connection.getOutputStream()) {
					copyTo(new ByteArrayInputStream(postData.getBytes("UTF-8")), out);
				} catch (Throwable t) {
					logger.error("writing to output error", t);
					// Logged here, then rethrown as it is.
					throw t;
				}
			}
			
			// Blocks until the status line arrives, or until the read timeout expires.
			int responseCode = connection.getResponseCode();
			InputStream in;
			
			// Only 200, 201 and 204 are read from the input stream. Any other status is read from
			// the error stream, which may be null when there is no body, hence the null check
			// below. This set must match Response.wasError.
			switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					in = connection.getInputStream();
					break;
				default:
					in = connection.getErrorStream();
					break;
			}
			
			ByteArrayOutputStream content = new ByteArrayOutputStream();
	
			if (in != null) {
				try {
					copyTo(in, content);
				} finally {
					in.close();
				}
			}
			
			// The body is decoded with the platform default charset. An absent stream yields an
			// empty string.
			return new Response(content.toString(), connection.getHeaderFields(), responseCode, connection.getResponseMessage());
	
		} catch (IOException e) {
			logger.error("doHTTP error: ", e);
			throw new GeneralFailureAPIException("doHTTP error: ", e);
		}
	}
	
	/**
	 * Always POSTs a multipart body built from parts. Content-Length is computed up front from the
	 * declared part sizes, so it must match what writeMultiPart actually emits.
	 */
	public static Response doAWS(URL url, Map<String, String> headers, List<StreamingPart> parts, String boundary) throws APIException {
		
		try {
			boolean sendContent = parts != null && !parts.isEmpty();
			
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.setReadTimeout(DefaultTimeout);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			
			long contentLength = multiPartContentLength(parts, boundary);
			// ensure streaming mode
			connection.setFixedLengthStreamingMode(sendContent ? contentLength : 0L);
			// Adding Content-Length by hand only works because the static block allows restricted
			// headers.
			connection.addRequestProperty("Content-Length", Long.toString(contentLength));
			
			for (Map.Entry<String, String> i : headers.entrySet()) {
				connection.addRequestProperty(i.getKey(), i.getValue());
			}
	
			connection.connect();
			
			// Closed in the finally block only after the response has been read.
			OutputStream out = connection.getOutputStream();
			try {
				if (sendContent) {
					writeMultiPart(out, parts, boundary);
				}
				
				int responseCode = connection.getResponseCode();
				InputStream in;
				
				switch (responseCode) {
					case HttpURLConnection.HTTP_OK:
					case HttpURLConnection.HTTP_CREATED:
					case HttpURLConnection.HTTP_NO_CONTENT:
						in = connection.getInputStream();
						break;
					default:
						in = connection.getErrorStream();
						break;
				}
				
				ByteArrayOutputStream content = new ByteArrayOutputStream();
	
				if (in != null) {
					try {
						copyTo(in, content);
					} finally {
						in.close();
					}
				}
				
				return new Response(content.toString(), connection.getHeaderFields(), responseCode, connection.getResponseMessage());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			logger.error("doHTTP error: ", e);
			throw new GeneralFailureAPIException("doHTTP error: ", e);
		}
	}

	/**
	 * A simple response package containing important elements from the HTTP Response
	 */
	public static class Response {
		/**
		 * A private copy of the connection's header map. HttpURLConnection puts the status line
		 * under a null key, which HashMap keeps, so getHeader(null) returns it. Key lookups are
		 * case-sensitive.
		 */
		private final Map<String, List<String>> headers = new HashMap<>();
		private final String response;
		private final int responseCode;
		private final String responseMessage;
		
		public Response(String response, Map<String, List<String>> headers, int responseCode, String responseMessage) {
			this.response = response;
			this.headers.putAll(headers);
			this.responseCode = responseCode;
			this.responseMessage = responseMessage;
		}
		
		public String getResponse() {
			return response;
		}
		
		public int getResponseCode() {
			return responseCode;
		}
		
		public String getResponseMessage() {
			return responseMessage;
		}
		
		public Map<String, List<String>> getHeaders() {
			return headers;
		}
		
		public List<String> getHeaders(String key) {
			return headers.get(key);
		}
		
		public String getHeader(String key) {
			List<String> t = getHeaders(key);
			// Returns the first value for the key, or null when the key is absent or has no
			// values.
			return (t != null && !t.isEmpty()) ? t.get(0) : null;
		}
		
		/**
		 * Any code outside 200, 201 and 204 counts as an error, including 202 and redirects.
		 */
		public boolean wasError() {
			return !(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_NO_CONTENT);
		}
		
		public String getResponseStatus() {
			return responseCode+" "+responseMessage;
		}
	}
	
	/**
	 * Discards written bytes and only counts them. The count is public so multiPartContentLength
	 * can add a stream part's declared length without reading the stream.
	 */
	private static class ByteCounter extends OutputStream {
		public volatile long contentLength = 0;
		
		@Override
		public void write(int i) throws IOException {
			contentLength++;
		}
	}
	
	/**
	 * A part is either a stream of declared length or a string. A null stream or null string
	 * leaves the part with only its prefix lines.
	 */
	public static class StreamingPart {
		// prefixStringParts are simply String's that are printed above the (possible) contents of this building Part. Includes
		// things like 'Content-Type: text/plain' and the like that go above the stream data. The '\r\n' separator required in 
		// multipart data is added by the method so do not add that.
		private final List<String> prefixStringParts;
		private final InputStream stream;
		/**
		 * Must equal the exact number of bytes in stream, since it feeds the Content-Length
		 * header.
		 */
		private final long contentLength;
		private final String stringPart;
		private final boolean isStream;
		private final boolean isString;
		
		public StreamingPart(List<String> prefixStringParts, InputStream stream, long contentLength) {
			this.prefixStringParts = prefixStringParts;
			this.stream = stream;
			this.contentLength = contentLength;
			this.stringPart = null;
			isStream = (this.stream != null);
			isString = false;
		}
		
		public StreamingPart(List<String> prefixStringParts, String part) {
			this.prefixStringParts = prefixStringParts;
			this.stream = null;
			this.contentLength = 0;
			this.stringPart = part;
			isStream = false;
			isString = (this.stringPart != null);
		}
	}

	
	/**
	 * Form encoding: a space becomes "+", so "a b&c" becomes "a+b%26c".
	 */
	public static String encode(String query) throws APIException {
		try {
			return URLEncoder.encode(query, "UTF-8");
		} catch (IOException e) {
			logger.error("IOException encoding a HTML query value", e);
			throw new GeneralFailureAPIException("IOException encoding a HTML query value", e);
		}
	}
	
	/**
	 * Copies data unsynchronized through a byte buffer. Closing is up to you.
	 * @param in The InputStream to consume data from.
	 * @param out The OutputStream for the data to write to.
	 * @return The number of bytes copied, or -1 if either stream is null.
	 * @throws APIException
	 */
	public static long copyTo(InputStream in, OutputStream out) throws APIException {
		// Null streams are not touched and give -1 rather than 0.
		if (in == null || out == null) {
			return -1;
		}
		
		byte[] bytes = new byte[DefaultBufferSize];
		long copied = 0;

		try {
			int read = in.read(bytes);
	
			while (read >= 0) {
				copied += read;
				out.write(bytes, 0, read);
				// Flushing each chunk pushes data through a streaming connection as soon as it is
				// read. Only -1 ends the loop, so a read of 0 simply reads again.
				out.flush();
				read = in.read(bytes);
			}
	
			out.flush();
		} catch (IOException e) {
			logger.error("stream copy error: ", e);
			throw new GeneralFailureAPIException("stream copy error: ", e);
		}

		return copied;
	}
	
	/**
	 * Writes "--B\r\n", then for each part: each prefix line plus CRLF, a blank CRLF, the content,
	 * and CRLF "--B". The last part gets an extra "--", and every part ends with CRLF. Stream
	 * parts are consumed and closed, so the list can be written only once. Any change here must be
	 * mirrored in multiPartContentLength byte for byte.
	 */
	public static void writeMultiPart(OutputStream out, List<StreamingPart> parts, String boundary) throws APIException {
		
		try {
			byte[] rnBytes = "\r\n".getBytes("UTF-8");
			byte[] dashBytes = "--".getBytes("UTF-8");
			byte[] boundaryBytes = boundary.getBytes("UTF-8");
			
			out.write(dashBytes);
			out.write(boundaryBytes);
			out.write(rnBytes);
			
			int i = 0;
			
			for (StreamingPart part : parts) {
				for (String f : part.prefixStringParts) {
					out.write(f.getBytes("UTF-8"));
					out.write(rnBytes);
				}
				
				// separates the string parts from binary content (a newline)
				out.write(rnBytes);
				
				if (part.isStream) {
					try {
						long bytesWritten = copyTo(part.stream, out);
						logger.debug("total bytes written: "+bytesWritten);	
					} finally {
						// Closed even when the copy fails.
						part.stream.close();
					}
				} else if (part.isString) {
					out.write(part.stringPart.getBytes("UTF-8"));
				} // if neither then the part has no content
				
				out.write(rnBytes);
				out.write(dashBytes);
				out.write(boundaryBytes);
				
				// The trailing "--" marks the closing delimiter, written only after the last part.
				if (i == parts.size() - 1) {
					out.write(dashBytes);
				}
				
				out.write(rnBytes);
				++i;
			}
		} catch (IOException e) {
			throw new GeneralFailureAPIException("Build Multipart error:", e);
		}
	}
	
	/**
	 * Counts the same byte sequence writeMultiPart emits, without reading streams. For boundary
	 * "xyz" and one string part with prefix "Content-Type: text/plain" and content "hi", the total
	 * is 7+26+2+2+2+5+2+2 = 48.
	 */
	public static long multiPartContentLength(List<StreamingPart> parts, String boundary) throws APIException {
		ByteCounter out = new ByteCounter();
		
		try {
			byte[] rnBytes = "\r\n".getBytes("UTF-8");
			byte[] dashBytes = "--".getBytes("UTF-8");
			byte[] boundaryBytes = boundary.getBytes("UTF-8");
			
			out.write(dashBytes);
			out.write(boundaryBytes);
			out.write(rnBytes);
			
			int i = 0;
			
			for (StreamingPart part : parts) {
				for (String f : part.prefixStringParts) {
					out.write(f.getBytes("UTF-8"));
					out.write(rnBytes);
				}
				
				// separates the string parts from binary content (a newline)
				out.write(rnBytes);
				
				if (part.isStream) {
					out.contentLength += part.contentLength;
				} else if (part.isString) {
					out.write(part.stringPart.getBytes("UTF-8"));
				} // if neither then the part has no content
				
				out.write(rnBytes);
				out.write(dashBytes);
				out.write(boundaryBytes);
				
				if (i == parts.size() - 1) {
					out.write(dashBytes);
				}
				
				out.write(rnBytes);
				++i;
			}
		} catch (IOException e) {
			throw new GeneralFailureAPIException("Build Multipart error:", e);
		}
		
		return out.contentLength;
	}
}
