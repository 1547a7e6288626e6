package app.cache.handler;

import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpResponse;

import app.cache.request.OpenCacheRequest;

/**
 * The Proxy Response Status
 */
public class ProxyResponse {
  public boolean handled = false;
  public boolean modified = false;
  public boolean cacheable = false;
  public long timestamp = 0;
  public long maxAge = 0;
  public NameValuePair source = null;
  public String contentType = null;
  public boolean offline = false;
  public boolean notFound = false;

  public long getTimestamp() {
    return timestamp;
  }

  public boolean isModified() {
    return modified;
  }

  public String getContentType() {
    return contentType;
  }

  public boolean isCacheable() {
    return cacheable;
  }

  public long getMaxAge() {
    return maxAge;
  }

  public boolean isOffline() {
    return offline;
  }

  public boolean isHandled()
  {
    return handled;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setCacheable(boolean cacheable) {
    this.cacheable = cacheable;
  }

  public void setSource(NameValuePair newSource) {
    this.source = newSource;
  }

  public void setMaxAge(long maxAge) {
    this.maxAge = maxAge;
  }

  /**
   * Reads the status and headers without keeping them; a Content-Length that is not a number
   * throws NumberFormatException.
   */
  public void logResponseHeaders(HttpResponse res)
  {
    if (res == null) {
      return;
    }
    int status = res.getStatusLine().getStatusCode();
    String statusStr = Integer.toString(status);
    String server = res.getHeadersString();
    HttpHeaders headers = res.getHeaders();
    Integer contentLength = headers.getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH) != null ? Integer
        .valueOf(headers.getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH)) : null;
    String encoding = headers.getValue(HttpHeaders.HttpHeaderType.CONTENT_ENCODING);
    String contentDisp = headers.getValue(HttpHeaders.HttpHeaderType.CONTENT_DISPOSITION);
    String ranges = headers.getValue(HttpHeaders.HttpHeaderType.ACCEPT_RANGES);
    String contentType1 = headers.getValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE);
    String lastModifed = headers.getValue(HttpHeaders.HttpHeaderType.LAST_MODIFIED);
    String options = headers.getValue(HttpHeaders.HttpHeaderType.X_CONTENT_TYPE_OPTIONS);
  }

  public void setHandled(boolean signalReturn) {
    this.handled = signalReturn;
  }

  public ProxyResponse() {
  }

  /**
   * The timestamp is taken from request.handle.
   */
  public ProxyResponse(OpenCacheRequest request, boolean offline) {
    this.timestamp = request.handle;
    this.offline = offline;
  }

  public void touch(boolean flag)
  {
  }
}
