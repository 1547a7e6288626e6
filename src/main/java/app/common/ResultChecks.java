package app.common;

/**
 * Checks the result object a resumed coroutine step receives.
 */
public final class ResultChecks {

    private ResultChecks() {
    }

    /** Throws the failure's exception when the result holds one; a plain value passes. */
    public static void checkResult(Object value) {
        kotlin.ResultKt.throwOnFailure(value);
    }
}
