/*
 * Implements the storage service on top of the main ODB manager kept by OdbMainInstance.
 * initialize opens that manager together with the local preferences and account managers, retrying
 * and possibly resetting the file when opening fails. deinitialize and the failure path tear them
 * down in the order preferences, accounts, database. getHandle and putHandle lend and take back
 * ODB handles wrapped as ObjectStoreHandleODB, and clearBackups deletes files named after the
 * database path.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.util.text.TextBuilders;
import app.entity.DatabaseHandle;
import app.entity.StorageService;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;

import java.io.File;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.neodatis.odb.ODB;
import org.slf4j.Logger;

/* Storage service backed by ODB.
 */

public class ObjectStoreManager implements StorageService
  {
  private final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(ObjectStoreManager.class.getName());
  
  @Override
  public String clearBackups()
    {
    // Collects one line per file that could not be deleted, so an empty result means every
    // matching file was removed.
    String clearLog = "";
    String currentFilename = OdbMainInstance.getPath();
    File dir = new File(currentFilename.substring(0, currentFilename.lastIndexOf(File.separator)));
    
    // find searches anywhere in the path, so with the database at /data/main.odb the file
    // /data/main.odb.defrag matches while main.odb itself does not, since a dot and more text must
    // follow the name.
    Pattern p = Pattern.compile(Pattern.quote(currentFilename)+  "\\..*");//matches files that start with currentfilename and a dot as prefix
    
    for (File file : dir.listFiles())
    {
    	Matcher m = p.matcher(file.toString());
    	 if (m.find())
    	 {
    		 boolean wasDeleted = file.delete();
    		 if (!wasDeleted)
    		 {
    			 String errMsg = TextBuilders.newStringBuilder("Trying to clear all data, could not clear: ").append(file.toString()).toString();
    			 LOGGER.error(errMsg);
    			 clearLog+=errMsg+"\n";
    		 }
    	 }
    }
    
    return clearLog;
    }

  public void deinitialize()
  {
    LocalPreferencesManager.deinitInstance();
    LocalAccountManager.deinitInstance();
    OdbMainInstance.deinit();
  }

  @Override
  public AccountManager getAccountManager()
  {
    return LocalAccountManager.getInstance();
  }

  @Override
  public DatabaseHandle getHandle() throws ObjectManagerException
  {
    final ODBManager main = OdbMainInstance.get();
    // main.getHandle raises the open count, so every non-null handle returned here must come back
    // through putHandle.
    final ODB handle = main.getHandle();
    if(handle != null)
    {
      return new ObjectStoreHandleODB(handle);
    }
    return null;
  }
  
  @Override
  public PreferencesManager getPreferencesManager()
  {
    return LocalPreferencesManager.getInstance();
  }

  @Override
  public long getSize()
    {
    return OdbMainInstance.getOdbSize();
    }
  
  /*
   * Opens the database and the preferences and account managers. On an ODB error the managers
   * are torn down and the open is retried; when reset is allowed, the ODB file is replaced
   * with a fresh one first.
   */
  @Override
  public void initialize(final boolean allowodbx, final boolean allowReset, final GlobalConfig config)
  {	  
    LOGGER.warn("initializeDatabase()...");
    LinkedList<Object> reinit = new LinkedList<>();
    Exception firstException = null;

    // The loop ends on success or when firstException is set. Trace with allowReset false: the
    // first pass opens with reset false and, on ObjectManagerException, sets reset to true; the
    // second pass opens with reset true and, on another failure, throws IllegalStateException.
    // With allowReset true, a failure deletes and recreates the file, sets reset to false and
    // tries again.
    for (boolean retry = true, reset = allowReset; retry && firstException == null; )
      {
      Preferences preferences = null;
      try
        {
        ODBManager main = OdbMainInstance.get(allowodbx, reset);

          LocalPreferencesManager localPrefs = null;
          try
            {
            localPrefs = LocalPreferencesManager.initInstance(main);
            reinit.add(localPrefs);
            preferences = localPrefs.getFirst();
            }
            catch (NotFoundException nfe)
              {
              // Missing preferences are created from config, read back, marked as not having
              // received site configs, and stored again.
              LOGGER.info("Preferences not found, creating...");
              try
                {
                localPrefs.createObject(new Preferences(config));
                
                preferences = localPrefs.getFirst();
                preferences.setSiteConfigsReceived(false);
                localPrefs.updateObject(preferences);
                }
                catch (Exception e)
                  {
                  // Setting firstException ends the loop; the finally block tears everything down
                  // before the IllegalStateException leaves.
                  firstException = e;
                  LOGGER.error("Unable to create global preferences", e);
                  throw new IllegalStateException(e);
                  }
              }

          reinit.add(LocalAccountManager.initInstance(main));
          // Clearing retry both ends the loop and stops the finally block from tearing down the
          // managers just opened.
          retry = false;
          }
        catch (ObjectManagerException ome)
          {
          LOGGER.error("Preferences corrupt/invalid.", ome);

          if (reset)
            {
            // If reset is not allowed, the open fails without deleting the file.
            if (allowReset)
              {
              // delete and recreate the database file
              OdbMainInstance.deinit();
              // The database is closed before its file is reset; a failed reset aborts
              // initialization.
              if (!OdbManagerFactory.resetFile(OdbMainInstance.getPath(), true))
                throw new IllegalStateException("Unable to reset ODB file");
              LOGGER.error("Database was reset");
              
              reset = false;
              }
            else
              {
              throw new IllegalStateException(ome);
              }
            }
          else
            {
            reset = true;
            }
          }
        finally
          {
          // things failed, so start clean
          if (firstException != null || (retry == true))
            {
            // Runs after every failed pass, including one ending in an exception, so the next pass
            // or the caller never finds half-opened managers.
            LocalPreferencesManager.deinitInstance();
            LocalAccountManager.deinitInstance();
            OdbMainInstance.deinit();
            reinit.clear();
            }
          }
      }
   // Reached after a successful pass alone, since each failure path either retries or throws.
   LocalAccountManager.getInstance().backupAccounts();
  }

  @Override
  public void putHandle(final DatabaseHandle nonHandle) throws ObjectManagerException
  {
    // only ODB handles are supported
    if(nonHandle == null)
    {
      return;
    }
    if(!(nonHandle instanceof ObjectStoreHandleODB))
    {
      LOGGER.error("ObjectStoreHandle not of expected type. Expected ODB, received: {}", nonHandle.getClass().getSimpleName());
      return;
    }
    final ObjectStoreHandleODB odbHandle = (ObjectStoreHandleODB) nonHandle;
    final ODB handle = odbHandle.getOdb();
    if(handle == null)
    {
      LOGGER.error("ODB handle null.");
      return;
    }
    final ODBManager main = OdbMainInstance.get();
    main.putHandle(handle);
  }
  }
