/*
 * Declares a class with no fields, so its instances hold no state.
 */
package app.account.match;

import java.util.HashMap;

public class UrlCache {
    public UrlCache() {
        new HashMap<>();
    }
}
