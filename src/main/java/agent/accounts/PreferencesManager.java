/*
 * Contract for reading, saving and updating the Preferences object and for registering listeners
 * on it. get() declares NotFoundException, while getActualPreferences declares no checked
 * exception, so the console thread calls the latter without a try block.
 */
package agent.accounts;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;

import app.entity.EntityListener;

public interface PreferencesManager {

    void addObjectManagerListener(final EntityListener<Preferences> listener);

    Preferences get() throws ObjectManagerException, NotFoundException;

    Preferences getActualPreferences();

    boolean loadsFromBackingStore();

    void savePreferences(final Preferences preferences) throws ObjectManagerException;

    void updateObject(final Preferences preferences) throws ObjectManagerException, NotFoundException;
}
