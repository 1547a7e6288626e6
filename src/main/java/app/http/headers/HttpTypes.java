/*
 * Declares an empty class holding an empty static nested Holder class.
 */
package app.http.headers;

public class HttpTypes {

    public static class Holder {
    }

}
