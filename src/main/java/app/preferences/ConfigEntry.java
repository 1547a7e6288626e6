package app.preferences;

public class ConfigEntry {

    public final ConfigOwner owner;
    public final String key;

    /**
     * The resolver argument is accepted but not kept.
     */
    public ConfigEntry(ConfigOwner owner, String key, PreferenceResolver resolver) {
        this.owner = owner;
        this.key = key;
    }
}
