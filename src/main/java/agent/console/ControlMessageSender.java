/*
 * Wraps ControlMessenger.sendControlMessage and supplies a shared HTTP requester, this instance's
 * certificate validator and the class logger. Callers pass only the message type, address,
 * headers, payload and response object, and receive the call's result.
 */
package agent.console;

import com.velledex.agent.messaging.MessageException;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequesterAPI;

import app.http.client.CertificateValidator;
import app.http.client.ConnectionTarget;
import app.preferences.ControlMessenger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public final class ControlMessageSender {

    public static final Logger logger;

    /**
     * Static and reassigned by each constructor, so creating any instance changes the requester
     * that all existing instances send through.
     */
    public static HttpRequesterAPI httpRequester;

    /**
     * Null when the object is built with the no-argument constructor.
     */
    public CertificateValidator transport;

    public CommonControlMessage send(final String messageType, final String mmcAddress, final Map<String, String> headerMap, final byte[] payload, final boolean correctClockSkew, final long timeoutInMillis, final CommonControlMessage responseMessage) throws IOException, MessageException, TimeoutException {
        return ControlMessenger.sendControlMessage(messageType, mmcAddress, headerMap, payload, correctClockSkew, timeoutInMillis, responseMessage, null, ControlMessageSender.httpRequester, this.transport, ControlMessageSender.logger);
    }

    public CommonControlMessage sendWithoutDelay(final String messageType, final String mmcAddress, final Map<String, String> headerMap, final byte[] payload, final boolean correctClockSkew, final CommonControlMessage responseMessage) throws IOException, MessageException, TimeoutException {
        // Same as send with a timeoutInMillis of 0.
        return this.send(messageType, mmcAddress, headerMap, payload, correctClockSkew, 0L, responseMessage);
    }

    public ControlMessageSender() {
        // Replaces the shared requester with a fresh ConnectionTarget for every instance.
        ControlMessageSender.httpRequester = new ConnectionTarget();
        this.transport = null;
    }

    public ControlMessageSender(final HttpRequesterAPI httpRequester, final CertificateValidator transport) {
        ControlMessageSender.httpRequester = httpRequester;
        this.transport = transport;
    }

    static {
        logger = MoboLogger.INSTANCE.getLogger(ControlMessageSender.class.getSimpleName());
    }
}
