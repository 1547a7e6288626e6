/*
 * Holds two public flags, pending and active, that both start false.
 */
package app.cache.di;

public class StateFlags {
    public boolean pending = false;
    public boolean active = false;
}
