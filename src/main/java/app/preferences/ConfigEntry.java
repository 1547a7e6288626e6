/*
 * Pairs a key with the preference store that owns it.
 */
package app.preferences;

public class ConfigEntry {

    public final PreferenceStore owner;
    public final String key;

    public ConfigEntry(PreferenceStore owner, String key, PreferenceResolver resolver) {
        this.owner = owner;
        this.key = key;
    }
}
