/*
 * Keeps one global Preferences object in memory, loaded from and saved to a PreferencesStore, and
 * refuses creation or deletion. One private lock guards both the held value and the listener list.
 * Stored and returned values are clones, except from getFirst and get, which hand back the held
 * instance. Until init, getActualPreferences or savePreferences fills the field, getFirst and
 * updateObject throw NotFoundException and getAll returns an empty array.
 */
package com.velledex.common.objectstore;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;

import app.entity.EntityListener;
import agent.accounts.PreferencesManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimplePreferencesManager implements PreferencesManager {
    final private Object lock = new Object();
    final private List<EntityListener<Preferences>> listeners = new ArrayList<>();
    private Preferences preferences;
    private final PreferencesStore backingStore;

    public SimplePreferencesManager(PreferencesStore backingStore) {
        super();
        this.backingStore = backingStore;
    }

    /**
     * Replaces the held preferences with whatever the store loads, wrapping IOException so callers
     * see only ObjectManagerException; its one caller holds the lock.
     */
    private void readFromFile() throws ObjectManagerException {
        try {
            this.preferences = backingStore.load();
        } catch (IOException e) {
            throw new ObjectManagerException(e);
        }
    }

    /**
     * Persists the currently held value, so callers must assign the field before calling;
     * IOException is wrapped the same way as on load.
     */
    private void writeToFile() throws ObjectManagerException {
        try {
            backingStore.save(this.preferences);
        } catch (IOException e) {
            throw new ObjectManagerException(e);
        }
    }

    @Override
    public void addObjectManagerListener(EntityListener<Preferences> listener) {
        synchronized(lock) {
            listeners.add(listener);
        }
    }

    public void createObject(Preferences object) throws ObjectManagerException, AlreadyExistsException {
        throw new UnsupportedOperationException("Can't create global preferences.");
    }

    public void deleteObject(Preferences pref) throws ObjectManagerException, NotFoundException {
        throw new UnsupportedOperationException("Can't delete global preferences.");
    }

    @Override
    public Preferences get() throws ObjectManagerException, NotFoundException {
        return getFirst();
    }

    /**
     * Reloads from the store on every call, so the result reflects the store rather than the
     * cached copy, and returns a clone so callers cannot alter the held object. A load failure
     * surfaces as an unchecked IllegalStateException because this method declares no checked
     * exceptions.
     */
    @Override
    public Preferences getActualPreferences() {
        synchronized (lock) {
            try {
                readFromFile();
            } catch (ObjectManagerException e) {
                throw new IllegalStateException(e);
            }
            return (Preferences)this.preferences.clone();
        }
    }

    /**
     * Returns zero or one element, and the element is always a clone of the held value.
     */
    public Preferences[] getAll() throws ObjectManagerException {
        synchronized (lock) {
            if (this.preferences != null)
                return new Preferences[] { (Preferences)this.preferences.clone() };
            else
                return new Preferences[0];
        }
    }

    public Preferences getFirst() throws ObjectManagerException, NotFoundException {
        synchronized (lock) {
            if (this.preferences == null)
                throw new NotFoundException();
            else
                return this.preferences;
        }
    }

    /**
     * Loads without taking the lock and lets IOException through unwrapped, unlike readFromFile.
     */
    public void init() throws ObjectManagerException, IOException {
        this.preferences = this.backingStore.load();
    }

    @Override
    public void savePreferences(Preferences pref) throws ObjectManagerException {
    	synchronized (lock) {
            // Cloning before storing means later changes to the caller's object do not reach the
            // cache; the write then persists that clone.
            this.preferences = (Preferences)pref.clone();
            writeToFile();
    	}
    }

    @Override
    public void updateObject(Preferences pref) throws ObjectManagerException, NotFoundException {
        synchronized(lock) {
            // Only an existing value may be updated; when none is held, nothing is written and no
            // listener is called.
            if (this.preferences == null)
                throw new NotFoundException();
            this.preferences = (Preferences)pref.clone();
            writeToFile();
            // Listeners run while the lock is held and receive the caller's object, not the stored
            // clone.
            for (EntityListener<Preferences> l : listeners) {
                l.onRemoved(pref);
            }
        }
    }

    @Override
	public boolean loadsFromBackingStore() {
		return false;
	}
}
