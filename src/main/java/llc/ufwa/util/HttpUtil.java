package llc.ufwa.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import llc.ufwa.exception.UnauthorizedException;

/**
 * Opens URLs for reading.
 */
public final class HttpUtil {

  private HttpUtil() {
  }

  /**
   * Opens url with the given request headers. A 401 throws UnauthorizedException, any other error
   * status an IOException. The caller closes the stream.
   */
  public static InputStream openStream(URL url, Map<String, String> headers) throws IOException, UnauthorizedException {
    final URLConnection connection = url.openConnection();
    for (Map.Entry<String, String> header : headers.entrySet()) {
      connection.setRequestProperty(header.getKey(), header.getValue());
    }
    if (connection instanceof HttpURLConnection
        && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
      ((HttpURLConnection) connection).disconnect();
      throw new UnauthorizedException(url.toString());
    }
    return connection.getInputStream();
  }

}
