package response;

/**
 * The outcome of a report call: the HTTP status it got.
 */
public class ResponseState {
    public int statusCode;
}
