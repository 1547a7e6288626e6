/*
 * Carries the outcome of a DAT token request, which holds either a token or an ASDKException,
 * together with the session actions to report.
 */
package dat.session.response;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the dat token, the session actions and the error, if any.
 */
public class DatResponse {
    /** The dat token. */
    public String datToken;
    /** The list of {@link SessionAction} to be reported. */
    public List<SessionAction> sessionActions;
    /** If it fails, here is the error. */
    public ASDKException asdkException;

    /**
     * Creates a dat response with a dat token
     * @param datToken the datToken
     */
    public DatResponse(String datToken) {
        // The list starts out empty, so callers can add actions to it straight away.
        this.sessionActions = new ArrayList<>();
        this.datToken = datToken;
    }

    /**
     * Creates a dat response with a dat token and set of session actions.
     * @param datToken the datToken
     * @param sessionActions the session actions
     */
    public DatResponse(String datToken, List<SessionAction> sessionActions) {
        this.datToken = datToken;
        // The list is stored exactly as given and may be null, which toString allows for.
        this.sessionActions = sessionActions;
    }

    /**
     * Creates a DatResponse with an AsdkException (failed state)
     * @param error the AsdkException
     */
    public DatResponse(ASDKException error) {
        // The token stays null in the failed state.
        this.sessionActions = new ArrayList<>();
        this.asdkException = error;
    }

    /**
     * Whether no error was set.
     */
    public boolean isSuccess() {
        // Success depends only on the exception, so a response made with a null token still counts
        // as a success.
        return asdkException == null;
    }

    /**
     * Describes the datToken, sessionActions, and asdkException.
     */
    @Override
    public String toString() {
        final StringBuilder actions = new StringBuilder();
        if (sessionActions != null) {
            for (SessionAction sessionAction: sessionActions) {
                // Each action is written as pretty JSON followed by a newline, so two actions take
                // two lines in the output.
                actions.append(sessionAction.toPrettyJson() + "\n");
            }
        }
        final StringBuilder stringBuilder = new StringBuilder("DatResponse{")
                .append("datToken='").append(datToken).append('\'')
                .append(", sessionActions=").append(actions)
                .append(", asdkException=").append(asdkException == null ? "null" : asdkException.getException())
                .append('}');
        return stringBuilder.toString();
    }
}
