package app.http.ext;

import app.http.client.HttpRequestSender;
import app.http.client.RequestExecutor;

import java.net.MalformedURLException;
import java.text.ParseException;

/**
 * Adds no behaviour of its own; every argument goes unchanged to the HttpRequestSender
 * constructor.
 */
public class DefaultHttpMessage extends HttpRequestSender implements RequestExecutor {

    public DefaultHttpMessage(String url, String method, String delimiter, byte[] b) throws MalformedURLException, ParseException {
        super(url, method, delimiter, b);
    }
}
