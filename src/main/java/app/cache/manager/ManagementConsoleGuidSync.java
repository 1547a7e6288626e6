/*
 * EntityListener that, when a Preferences entity is removed, copies that entity's management
 * console owner and agent GUIDs into PreferenceService under MMC_OWNER_GUID and MMC_AGENT_GUID.
 * The add and change events only cast their argument.
 */
package app.cache.manager;

import app.entity.EntityListener;
import app.preferences.PreferenceService;

import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.MelvinorPreference;

public class ManagementConsoleGuidSync implements EntityListener {
    public final PreferenceService store;

    public ManagementConsoleGuidSync(PreferenceService store) {
        this.store = store;
    }


    @Override
    public void onAdded(Object pobjValue) {
        // The cast throws ClassCastException if the listener is given anything other than a
        // Preferences.
        Preferences preference = (Preferences) pobjValue;
    }


    @Override
    public void onRemoved(Object pOldValue) {
        // The removed entity's old value is the source of the GUIDs written below.
        Preferences preference = (Preferences) pOldValue;
        PreferenceService store = this.store;

        String mmcOwnerGuid = preference.getManagementConsoleOwnerGuid();
        String mmcAgentGuid = preference.getManagementConsoleAgentGuid();
        String currentOwnerGuid = store.getString(MelvinorPreference.MMC_OWNER_GUID);
        String currentAgentGuid = store.getString(MelvinorPreference.MMC_AGENT_GUID);
        //only store the agent/owner guids when they differ from the stored ones
        if (!currentOwnerGuid.equals(mmcOwnerGuid)) {
            store.putString(MelvinorPreference.MMC_OWNER_GUID, mmcOwnerGuid);
        }
        if (!currentAgentGuid.equals(mmcAgentGuid)) {
            store.putString(MelvinorPreference.MMC_AGENT_GUID, mmcAgentGuid);
        }

    }


    @Override
    public void onChanged(Object pobjValue) {
        Preferences preference = (Preferences) pobjValue;

    }

}
