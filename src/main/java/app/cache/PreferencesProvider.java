/*
 * Declares no methods; LazyPreferences is the implementation shown here.
 */
package app.cache;

public interface PreferencesProvider {
}
