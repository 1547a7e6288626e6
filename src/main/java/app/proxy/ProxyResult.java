package app.proxy;

/**
 * Outcome of a proxy helper call: a message set or appended after the step worked marks success;
 * a failure keeps success false with the error as the message.
 */
public class ProxyResult {
    public boolean success;
    public String message;

    public void setMessage(String message) {
        this.success = true;
        this.message = message;
    }

    public void appendMessage(String text) {
        this.success = true;
        this.message = message == null || message.isEmpty() ? text : message + "; " + text;
    }

    public void setFailure(String message) {
        this.success = false;
        this.message = message;
    }

    @Override
    public String toString() {
        return "success=" + success + " message=" + message;
    }
}
