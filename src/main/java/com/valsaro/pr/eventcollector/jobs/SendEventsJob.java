package com.valsaro.pr.eventcollector.jobs;

/**
 * Answers of the collector that the send jobs act on.
 */
public class SendEventsJob {

    /** The collector refused the DAT the request was signed in with. */
    public static final int HTTP_401_BULWARK_INVALID_DAT_ERROR = 401;
}
