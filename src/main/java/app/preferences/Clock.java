/*
 * Abstracts reading the current time; WallClock returns system milliseconds.
 */
package app.preferences;

public interface Clock {

    long now();

}
