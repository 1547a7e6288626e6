/*
 * Subclasses HttpRequestSender without adding behaviour, passing its four constructor arguments
 * straight through and adding the RequestExecutor type.
 */
package app.http.ext;

import app.http.client.HttpRequestSender;
import app.http.client.RequestExecutor;

import java.net.MalformedURLException;
import java.text.ParseException;

public class DefaultHttpMessage extends HttpRequestSender implements RequestExecutor {

    public DefaultHttpMessage(String method, String uri, String version, byte[] body) throws MalformedURLException, ParseException {
        super(method, uri, version, body);
    }
}
