/*
 * Declares a class whose constructor takes one boolean value.
 */
package app.preferences;

public class BooleanFlag {

    public BooleanFlag(boolean isOn) {

    }
}
