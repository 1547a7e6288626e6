/*
 * Singleton store for the one global Preferences record, built on SerialObjectManager and set up
 * and torn down like the account store. Matchers are ignored throughout: getAll and getFirst pass
 * null to the superclass and createQuery returns null, so each read yields the stored Preferences
 * whatever is asked. Deletion always throws, and saving goes through updateObject, so the record
 * must already exist. Unlike the account store, getInstance here is synchronized.
 */
package com.velledex.common.objectstore;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import agent.accounts.PreferencesManager;

import org.neodatis.odb.core.query.IQuery;
import org.slf4j.Logger;

public class LocalPreferencesManager extends SerialObjectManager<Preferences> implements PreferencesManager {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(LocalPreferencesManager.class.getName());
    private static LocalPreferencesManager INSTANCE; // NOPMD

    public static synchronized void deinitInstance() {
        final LocalPreferencesManager inst = INSTANCE;
        if(null != inst) {
            inst.stop();
            INSTANCE = null;
        }
    }

    /**
     * Throws until initInstance has run and again after deinitInstance.
     */
    public static synchronized LocalPreferencesManager getInstance() {
        if(null == INSTANCE) {
            throw new IllegalStateException("Instance not initialized");
        }
        return INSTANCE;
    }

    /**
     * Idempotent: a later call returns the existing instance and ignores its manager argument.
     */
    public static synchronized LocalPreferencesManager initInstance(final ODBManager manager) {
        if(null != INSTANCE) {
            return INSTANCE;
        }

        INSTANCE = new LocalPreferencesManager(manager);
        INSTANCE.start();
        return INSTANCE;
    }

    public LocalPreferencesManager(final ODBManager manager) {
        super(Preferences.class, "PreferenceManager", manager);
    }

    @Override
    public Preferences get() throws ObjectManagerException, NotFoundException {
        return getFirst();
    }

    /**
     * Both checked exceptions become IllegalStateException, so a missing record or store failure
     * surfaces as a runtime error with no throws clause for callers.
     */
    @Override
    public Preferences getActualPreferences() {
        try {
            return getFirst(null);
        } catch(final ObjectManagerException e) {
            throw new IllegalStateException(e);
        } catch(final NotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void savePreferences(final Preferences p) throws ObjectManagerException {
        try {
            updateObject(p);
        } catch(final NotFoundException e) {
            throw new ObjectManagerException("Existing Preferences does not exist.", e);
        }
    }

    /**
     * Always throws, so the global record cannot be removed through this manager.
     */
    @Override
    public void deleteObject(final Preferences preferences) {
        throw new UnsupportedOperationException("Can't delete global preferences.");
    }

    /**
     * The matcher is dropped, so every call returns what getAll(null) returns.
     */
    @Override
    public Preferences[] getAll(final ObjectManagerMatcher<Preferences> matcher) throws ObjectManagerException {
        return super.getAll(null);
    }

    /**
     * Returns no query; getAll and getFirst pass null to the superclass instead of the matcher.
     */
    @Override
    public IQuery createQuery(final ObjectManagerMatcher<Preferences> matcher) {
        return null;
    }
    
    @Override
    public boolean loadsFromBackingStore() {
        return true;
    }
    
    /**
     * The argument is ignored, so get, getActualPreferences and this method all return the same
     * record.
     */
    @Override
    public Preferences getFirst(final ObjectManagerMatcher<Preferences> myExampleMatcher)
        throws ObjectManagerException, NotFoundException {
        
        return super.getFirst(null);
    }
    
    @Override
    public void updateObject(final Preferences newProfile) throws ObjectManagerException,
        NotFoundException {
        
        final Logger logger = LOGGER;
        // The check keeps the message from being built when debug logging is off.
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Save preferences Owner GUID: ")
                    .append(newProfile.getManagementConsoleOwnerGuid()).toString());
        }
        
        super.updateObject(newProfile);
    }
}
