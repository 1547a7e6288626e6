/*
 * Declares an empty abstract class with no fields or methods.
 */
package f.e.m.settings;

public abstract class SettingsHelper {
}
