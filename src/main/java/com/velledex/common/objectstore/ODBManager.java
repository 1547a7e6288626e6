/*
 * Manages one NeoDatis object database file: the constructor opens it once to check it, can
 * rewrite it by copying chosen entity classes into a scratch file that then replaces the original,
 * and closes it again. Afterwards getHandle and putHandle share one embedded ODB handle among
 * callers. They count borrowers so the file is opened on the first borrow and closed when the last
 * borrower returns it, with the count and _odb changed together under the manager's monitor.
 * OdbError sorts NeoDatis exceptions into known cases by message text. A server form, keyed by
 * user and port, lends a separate client per call instead.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.Assertions;
import app.preferences.FileUtils;
import app.entity.Entity;
import app.account.LogWriter;
import app.account.LogWriterFactory;
import app.util.text.TextBuilders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBAuthenticationRuntimeException;
import org.neodatis.odb.ODBFactory;
import org.neodatis.odb.ODBRuntimeException;
import org.neodatis.odb.ODBServer;
import org.neodatis.odb.OdbConfiguration;
import org.neodatis.odb.core.query.AbstractQuery;
import org.neodatis.odb.impl.core.query.criteria.CriteriaQuery;
import org.neodatis.tool.DLogger;
import org.slf4j.Logger;

/* Service access to ODB.
 */
public final class ODBManager
  {
    static {
      // route ODB logging through our own logger, this should be invoked only once
      DLogger.register(new OdbLogger());
      // These NeoDatis settings are global, so they hold for every ODB opened in this JVM; they
      // are set once when the class is first loaded, before any manager opens a file.
      OdbConfiguration.useMultiThread(false);
      OdbConfiguration.setMultiThreadExclusive(true);
      OdbConfiguration.setReconnectObjectsToSession(true);
      // give up if the mutex is not free within 5 seconds
      OdbConfiguration.setTimeoutToAcquireMutexInMultiThread(5000);
    }

    private static final boolean IS_HANDLE_CACHED = false;

  /**
   * Recognises NeoDatis runtime errors by looking for a fixed text fragment in the exception
   * message; the constants with their own body also look into wrapped causes.
   */
  public enum OdbError
    {
    NOT_FOUND("Unknown object"),
    NOT_FOUND_IN_CACHE("Can not return the oid of a not previously loaded object"),
    DUPLICATE_KEY("Duplicate key on index"),
    BAD_INDEX("The two values should be equal"),
    
    PORT_BUSY("The port is busy"),
    ALREADY_DELETED("marked as deleted"),
    
    /**
     * Checks the exception itself and then one level of cause, so a lock error wrapped once is
     * still found, but one wrapped twice is not.
     */
    ALREADY_OPENED("file is locked") {
        public boolean isMatch(ODBRuntimeException oe)
          {
          if (super.isMatch(oe))
            return true;
          
          // the lock error may also arrive wrapped in another ODB exception
          if (oe.getCause() != null 
              && oe.getCause() instanceof ODBRuntimeException)
            return super.isMatch((ODBRuntimeException) oe.getCause());
          
          return false;
          }
        
      },
    /**
     * Besides the plain message test, matches the chain ODBRuntimeException, then a wrapped
     * ODBRuntimeException, then a FileNotFoundException whose message contains the quota text.
     */
    NOT_ENOUGH_QUOTA("Not enough quota") {
          public boolean isMatch(ODBRuntimeException oe)
            {
            if (super.isMatch(oe))
              return true;
            
            // we can only check by the wrapped exception and its message
            if (oe.getCause() != null 
                && oe.getCause() instanceof ODBRuntimeException)
              {
              ODBRuntimeException detail = (ODBRuntimeException) oe.getCause();
              if (detail.getCause() != null 
                  && detail.getCause() instanceof FileNotFoundException
                  && detail.getCause().getMessage().indexOf(super._message) >= 0)
                return true;
              }
            
            return false;
            }
        };
    
    private final String _message;

    private static final OdbError[] FATAL_RESTARTABLE_ERRORS = { NOT_ENOUGH_QUOTA };     
    /**
     * Returns true when any error in FATAL_RESTARTABLE_ERRORS matches; with the current list that
     * means a quota failure is the one case that counts.
     */
    public static boolean isRestartNeeded(ODBRuntimeException oe)
      {
      for (OdbError e : FATAL_RESTARTABLE_ERRORS)
        {
        if (e.isMatch(oe))
          {
          return true;
          }
        }
      return false;
      }
    
    public boolean isMatch(ODBRuntimeException oe)
      {
      // Plain case-sensitive substring test, so the exception's text must contain the fragment
      // exactly as written in the constant.
      return oe.getMessage().indexOf(_message) >= 0;
      }

    public String toString()
      {
      return _message;
      }
    
    private OdbError(String error)
      {
      _message = error;
      }
    }
  private static final boolean ALLOW_SERVER_MODE = false;
  private static final boolean IS_SERVER_SAMEVM_MODE = true;

  /**
   * Appended to the database path to name the scratch file, so a database at data.odb is
   * duplicated into data.odb.defrag.
   */
  private static final String DEFRAG_SUFFIX = ".defrag";
  
  private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ODBManager.class.getName());
  private static final LogWriter MMC = LogWriterFactory.getLogger(ODBManager.class);

  private static final Random ODB_KEYGEN = new Random(3409);
  private static final String DEFAULT_PW = Integer.toHexString(ODB_KEYGEN.nextInt());


  /**
   * Shared embedded handle: set when the open count goes from zero to one and cleared again when
   * it returns to zero.
   */
  private ODB _odb;

  // various thread accounting
  private Map<Thread, ODB> _handles = new HashMap();

  // open count, the shared handle is closed when it drops to 0
  private AtomicInteger _opens = new AtomicInteger();
  

  // server specific
  // uid is user+port
  private final String _uid;
  private final String _file;
  private final int _port;
  private final String _user;
  private final String _pw;
  private final ODBServer _svr;

  
  /**
   * Builds a manager for another file with the same user and already resolved password; defrags is
   * null, so the new file is just opened once and closed, with no copying.
   */
  public ODBManager(ODBManager dup, String filename) throws ObjectManagerException
    {
    this(filename, dup._port, dup._user, dup._pw, null);
    }

  /*
   * Opens the database once to check it; when classes are given, their objects are copied
   * into a fresh file which then replaces the original.
   */
  public ODBManager(String file, int port, String user, String pw, List<Class<? extends Entity>> defrags)
    throws ObjectManagerException
    {
    _uid = TextBuilders.concatIntSuffix(user, port);

    _file = file;
    _port = -1;
    _user = user;
    // A user without a password gets DEFAULT_PW; with no user the given password is kept as is,
    // even when null.
    _pw = (user != null  && pw == null) ? DEFAULT_PW : pw;

    // Holds the failure for the finally block below, which closes a started server and rethrows
    // ODB runtime errors as ObjectManagerException.
    Exception open = null;

    if (_port > 0)
      {
      try
        {
        _svr = ODBFactory.openServer(port);
        }
        catch (ODBRuntimeException oe)
          {
          if (OdbError.PORT_BUSY.isMatch(oe))
            {
            throw new ObjectManagerException("Port is busy, Manager already running?");
            }
          throw new ObjectManagerException(oe);
          }
      }
    else
      {
      _svr = null;
      }
      
    try
      {
      if (_svr == null)
        {
        // Opened only to check the file and credentials; the finally block closes it, so the
        // constructor leaves no handle open and getHandle opens the file again later.
        ODB odb = ODBUtils.openDb(file, user, _pw);
        try
          {
          // only the embedded form supports defrag
          if (defrags != null)
            {
            try
              {
              // at this point, duplicate is a new file that's not installed
              ODBManager dup = duplicate(odb, defrags);
              // The original must be closed before the copy overwrites its file, and odb is nulled
              // so the finally block does not close it a second time.
              odb.close();
              odb = null;
              // now deinit the dup and move it to the actual database name/location
              dup.deinit();
              FileUtils.copyFileByPath(dup._file, file);
              // Reopening checks that the copied file can be read; the finally block then closes
              // this handle too.
              odb = ODBUtils.openDb(file, user, _pw);
              }
              catch (NotFoundException nfe)
                {
                // Duplication errors are logged and not rethrown, so the constructor goes on and
                // reports the file as opened.
                LOGGER.error("Error defragging ODB", nfe);
                MMC.logError("Error defragging ODB", nfe);
                }
            }
          }
        finally
          {
          if (odb != null)
            odb.close();
          }

        LOGGER.info("Opened ODB: file=" + _file + " user=" + _user);
        }
      else
        {
        _svr.addBase(_uid, file, user, _pw);
        _svr.startServer(IS_SERVER_SAMEVM_MODE);
        
        LOGGER.info("Opened ODB: file=" + file + " user=" + user + " port=" + _port);
        }
      }
      catch (ODBAuthenticationRuntimeException oe)
        {
        open = oe;
        LOGGER.error("DB auth failed", oe);
        MMC.logError("DB auth failed", oe);
        }
      catch (ODBRuntimeException oe)
        {
        // A locked file is reported as IllegalStateException; open stays null, so the finally
        // block does nothing for this case.
        if (OdbError.ALREADY_OPENED.isMatch(oe))
          {
          throw new IllegalStateException("File already in use, Manager already running?");
          }
        open = oe;
          
        LOGGER.error("DB error, file locked or corrupted?: file=" + _file, oe);
        MMC.logError("DB error, file locked or corrupted?: file=" + _file, oe);
        }
      catch (Exception e)
        {
        // Recorded so the finally block closes a started server; the failure then leaves as
        // IllegalStateException, because the finally block rethrows ODB runtime errors alone.
        open = e;
        LOGGER.error("Unexpected exception opening: " + _file, e);
        throw new IllegalStateException(e);
        }
      finally
        {
        if (open != null)
          {
          // close any open objects if the open failed
          // else leave them be because they could be active
          if (_svr != null)
            _svr.close();
          // ODB runtime failures recorded above leave the constructor here as
          // ObjectManagerException; other recorded exceptions are not rethrown from this block.
          if (open instanceof ODBRuntimeException)
            {
            throw new ObjectManagerException(open);
            }
          }
        }
    
  }

  private void defrag(ODB odb) throws ObjectManagerException
    {
    try
      {
      File target = new File(_file + DEFRAG_SUFFIX);
      if (target.delete())
        {
        odb.defragmentTo(target.getAbsolutePath());
        }
      }
      catch (RuntimeException re)
          {
          LOGGER.error("Error during defrag, ignoring", re);
          throw new ObjectManagerException(re);
          }
    }

  // used at initialization time only, caller must do odb.close()
  private ODBManager duplicate(ODB odb, List<Class<? extends Entity>> defrags) 
    throws NotFoundException, ODBRuntimeException
    {
    File defrag = new File(TextBuilders.appendTwoBuilder(new StringBuilder(), _file, DEFRAG_SUFFIX));

    // A leftover scratch file is removed first so the new manager does not open old data; if it
    // cannot be removed the duplicate is abandoned with NotFoundException.
    if (defrag.exists() && !defrag.delete())
      {
      throw new NotFoundException("Unable to delete existing defrag file");
      }
      
    ODBManager mgr = null;
    try
      {
      mgr = new ODBManager(this, defrag.getAbsolutePath());
      }
      catch (ObjectManagerException ome)
        {
        throw new NotFoundException(TextBuilders.concatFile("Error creating duplicate ODB: ", defrag), ome);
        }
    // getHandle raises the duplicate's open count to one and opens its file; the finally block
    // returns it, dropping the count to zero and closing it, so the caller's later deinit on the
    // duplicate has nothing left to close.
    ODB dup = mgr.getHandle();
    try
      {
      for (Class<? extends Entity> entityClass : defrags)
        {
        AbstractQuery query = new CriteriaQuery(entityClass);
        // Polymorphic, so objects of subclasses of each listed class are copied as well.
        query.setPolymorphic(true);
        Collection<?> objects = odb.getObjects(query);
        try
          {
          for (Object e : objects)
            {
            dup.store(e);
            }
          }
          catch (Throwable th)
            {
            throw new NotFoundException("Error storing to duplicate ODB", th);
            }
        }
      }
      catch (NotFoundException nfe)
        {
        // Rethrown unchanged so the catch below does not wrap it as ODBRuntimeException.
        throw nfe;
        }
      catch (Exception e)
        {
        throw new ODBRuntimeException(e, "Error duplicating");
        }
      finally
        {
        mgr.putHandle(dup);
        }

      return mgr;
    }
  
  /* Sets up ODB debug logging from the configuration.
   */
  public static void init(GlobalConfig.DbConfig cfg)
    {
    // Debug builds log everything; otherwise the configured ids are enabled one by one, with ALL
    // switching on every log, and a null list leaves the settings untouched.
    if (Assertions.DEBUG)
      {
      OdbConfiguration.setLogAll(true);
      }
    else
      {
      if (cfg.getDebugEnable() != null)
        {
        OdbConfiguration.setDebugEnabled(true);
        for (String id: cfg.getDebugEnable())
          {
          if (id.equals("ALL"))
            OdbConfiguration.setLogAll(true);
          else
            OdbConfiguration.addLogId(id);
          }

        }
      }
    }
  
  /*
   * Copies the database file from its old name to the new one, unless the new one already exists.
   */
  public static void migrateFile(GlobalConfig.DbConfig cfg)
    {
      String oldPath = OdbMainInstance.getDefaultPath(cfg.getDbFileNameOld());
      String path = OdbMainInstance.getDefaultPath(cfg.getDbFileName());
  
      File orig = new File(oldPath);
      File dupl = new File(path);
      // An existing file at the new path is never overwritten, and a copy error is only logged, so
      // startup continues with whatever file is there.
      if (orig.exists() && !dupl.exists())
        {
        try
          {
          FileUtils.copyFile(orig, dupl, false);
          LOGGER.error("Migrated file from " + orig + " to " + dupl);
          }
        catch (IOException ioe)
          {
          LOGGER.error("Error migrating ODB file", ioe);
          }
        }
    }

  /* Shuts down the ODB server, or closes the shared ODB handle.
   */
  public synchronized void deinit()
    {
    if (_svr != null)
      {
      LOGGER.info("Shutting down ODB server");
      _svr.close();
      }
    else
      {
      if (_odb != null)
        {
        // Resets the count to zero whatever borrowers remain, so handles still held by callers are
        // closed under them; a later getHandle starts from zero and reopens the file.
        Assertions.check(_opens.get() > 0);
        LOGGER.error("Shutting down ODB: opens={}", _opens.get());
        _opens.set(0);
        _odb.close();
        _odb = null;
        }
      }
    }

  @Override
  public void finalize() throws Throwable
    {
    try
      {
      // Lets garbage collection close a handle or server that was never deinited; deinit does
      // nothing when _odb is already null and no server exists.
      deinit();
      }
      finally
        {
        super.finalize();
        }
    }

  public String getFileName()
    {
    return _file;
    }
  
  /**
   * Every call must be paired with one putHandle. Example: the first call moves the count from 0
   * to 1 and opens the file; a second moves it to 2 and returns the same handle. If opening
   * throws, the count is set back so the next call tries again.
   */
  public synchronized ODB getHandle()
    {
    if (_svr == null)
      {
      int count = _opens.getAndIncrement();
      if (count == 0)
        {
        try
          {
          _odb = ODBUtils.openDb(_file, _user, _pw);
          }
        catch (RuntimeException re)
          {
          _opens.decrementAndGet();
          throw re;
          }
        LOGGER.debug("ODB: opened {}", _file);
        }
      else
        {
        LOGGER.debug("ODB: open count={}", _opens.get());
        }
      
      return _odb;
      }
    else
      {
      return getHandleServer();
      }
    }

  /**
   * Each call asks the server for a new client on the base registered under _uid; putHandle closes
   * it.
   */
  public ODB getHandleServer()
    {
    ODB hnd = null;
    hnd = _svr.openClient(_uid);
    return hnd;
    }
  
  /**
   * Example: with two borrowers the first putHandle drops the count from 2 to 1 and keeps the
   * handle open; the second drops it to 0, closes it and clears _odb.
   */
  public synchronized void putHandle(ODB hnd)
  {
    // server handles are always closed, the shared embedded handle only when the last user returns it
    if (_svr != null || _opens.decrementAndGet() == 0)
      {
      try
        {
        LOGGER.debug("Closing ODB handle: " + _file);
      
        hnd.close();
      
        if (_opens.get() == 0)
          _odb = null;
        }
        catch (ODBRuntimeException oe)
          {
          // Closing an already closed session is ignored silently; any other close error is logged
          // as a warning and not rethrown.
          if (oe.getMessage().indexOf("ODB session has already been closed") == -1)
            {
            LOGGER.warn(oe.getMessage());
            }
          }
      }
    else
      {
      LOGGER.debug("ODB open count={}", _opens.get());
      }
  }

}
