/*
 * Gathers the services that request handlers reach through one object: the account database and
 * manager, the response and request caches, statistics, metrics and settings. It also offers
 * operations on long handles, such as opening, reading and writing chunks and bodies, recording
 * access, and finishing or cancelling. The handlers in this package use it to find accounts and to
 * feed CacheUtils.
 */
package app.cache.handler;

import app.account.match.AccountMatchMarker;
import app.agent.DynamicCacheAllocator;
import agent.accounts.AccountManager;
import app.cache.config.CacheFileProvider;
import app.cache.config.CacheRequestRegistry;
import app.cache.config.ConnectionStateManager;
import app.cache.config.ReloadWindow;
import app.cache.request.OpenCacheRequest;
import app.cache.stats.CacheStatsSession;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface ProxyContext {
  
  public DynamicCacheAllocator getSettings();
  
  public RangeConfig createResponse(long handle, String url, String headers, String body);
  
  /**
   * DebugRequestHandler casts this result to AccountManagerLookup to find the account for a URL.
   */
  public AccountMatchMarker getDatabase();
  
  public void cancelRequest(long handle);
  
  public void finishRequest(long handle);
  
  public CacheStatsSession getStore();
  
  public void recordAccess(long handle, long bytes, boolean cached, boolean secure, boolean complete);
  
  /**
   * The policy handlers read the sync-pending account's uid from this manager.
   */
  public AccountManager getAccountManager();
  
  /**
   * Its counter field is passed to CacheUtils together with getMetrics.
   */
  public ConnectionStateManager getContext();
  
  public void setMaintenanceMode(boolean enabled);
  
  public int writeBody(long handle, ByteBuffer buffer, boolean last);
  
  public CacheEntryHeader writeChunk(long handle, String name, ByteBuffer buffer, int length);
  
  public Account createAccount(String name, String user, long[] ids, boolean[] flags, int[] counts,
  		int[] limits, boolean[] options) 
  		throws FileNotFoundException, ObjectManagerException, NotFoundException;
  
  public long openHandle(String url, int mode, boolean[] created, boolean[] cached) throws FileNotFoundException;
  
  public CacheEntryHeader readChunk(long handle, int offset, ByteBuffer buffer);
  
  /**
   * Passed to CacheEngine.openCacheFile when the debug handler checks for a cached entry.
   */
  public CacheFileProvider getResponseCache();
  
  public ReloadWindow getRequestCache();
  
  public void unregisterAccount(long accountId) throws NotFoundException;
  
  public ProxyResponse processRequest(OpenCacheRequest request)
          throws IOException, NotFoundException, ObjectManagerException;
  
  /**
   * Metrics registry given to CacheUtils with each response the handlers build.
   */
  public CacheRequestRegistry getMetrics();
  
  public boolean isCacheable(HttpResponse response);
}
