/*
 * Receives callbacks across a request's life: its start and receipt, the response arriving and
 * being cached, transfer totals, state changes, and the moment a proxy context is ready. The
 * per-request callbacks share a long requestId, which lets an implementation relate the start,
 * receipt, response and caching events of one request.
 */
package app.cache.handler;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.database.accounts.Account;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

public interface RequestEventListener {
  
  public void onBytesTransferred(long requestSize, int totalHits, int totalMb, long totalFreeSpace);
  
  public void onStateChanged(long hits, boolean totalMistakes);
  
  public void onRequestStarted(Account requestAccount, boolean isSecure, boolean desiredCache,
          long requestId, String requestUrl, String hostName, String requestPath,
          String referrerUrl, HttpRequest request, ConnectionType connectionType);

  public void onRequestReceived(long requestId, String requestUrl, String hostName,
          String requestPath, String documentCookies, HttpRequest request,
          ConnectionType connectionType);
  
  public void onResponseReceived(long requestId, HttpResponse response);
  
  public void onResponseCached(long requestId, String requestUrl, HttpResponse response);
  
  public void onContextReady(ProxyContext context, long socketAddress, long httpRequest, boolean isHttps,
          boolean hasError, boolean keepAlive);
}
