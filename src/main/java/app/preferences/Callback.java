/*
 * Declares a single-method callback that receives one value of type T.
 */
package app.preferences;

public interface Callback<T> {

    void callback(T passedValue);

}
