/*
 * Uploads stored JSON events to collector endpoints, one HTTP POST per event, and deletes each
 * event once its upload succeeds. runJob first checks the DAT token, the network connection and
 * roaming, and sets the terminate-scheduling flag and returns without sending if any check fails.
 * For each configured event mapping it turns the type pattern into a filter, loads the matching
 * events from the DAO and hands each one to AnalyticSecureNetworkCallable with a
 * NetworkResponseConsumer. The consumer records each outcome in EventCollectorHistory and sets the
 * same terminate flag on failure, which the send loop checks after each request.
 */
package com.valsaro.pr.eventcollector.jobs;

import com.valsaro.pr.connectionsdk.sdk.AnalyticSecureNetworkCallable;
import com.valsaro.pr.connectionsdk.sdk.ConnectionSdk;
import com.valsaro.pr.connectionsdk.sdk.HttpMethods;
import com.valsaro.pr.connectionsdk.sdk.NetworkResponse;
import com.valsaro.pr.connectionsdk.sdk.TmoConsumer;
import com.valsaro.pr.eventcollector.EventCollector;
import com.valsaro.pr.eventcollector.EventManager;
import com.valsaro.pr.eventcollector.config.EventCollectorConfig;
import com.valsaro.pr.eventcollector.config.EventMapping;
import com.valsaro.pr.eventcollector.history.EventCollectorHistory;
import com.valsaro.pr.eventcollector.models.EventDao;
import com.valsaro.pr.eventcollector.models.EventReference;
import com.valsaro.pr.eventcollector.utils.CsdkLog;

import java.net.HttpURLConnection;

/**
 * Provides the mechanism to send JSON events to events collector services.
 */
public class SendJsonEventsJob extends ContextDBJob {

    /**
     * Besides giving mappings and URLs, this object is the lock runJob holds for the whole send
     * loop, so other code that synchronizes on it waits until the loop ends.
     */
    public EventCollectorConfig config = null;
    /**
     * Used whenever the config returns no URL for a mapping's event type pattern.
     */
    public String defaultUrl = EventCollectorConfig.DEFAULT_ANALYTICS_END_POINT;
    /**
     * When true, only mappings whose pattern contains "now" are sent; for example, "clicks_now_*"
     * is kept and "clicks_*" is skipped.
     */
    public boolean nowOnly = false;

    public SendJsonEventsJob(EventCollectorConfig config)  {
        this(config, false);
    }

    public SendJsonEventsJob(EventCollectorConfig config, boolean nowOnly) {
        this.nowOnly = nowOnly;
        this.name = "SendJsonEventsJob";
        this.jobId = 1006;
        this.config = config;
    }

    /**
     * Tries to process events. An event here means a JSON entry format
     * stored to the persistence store.
     */
    @Override
    public void runJob() {
        // Each failed check sets the terminate flag and returns before any event is loaded, so a
        // run either sends nothing or goes through the mapping loop.
        String errMsg = "";
        try {
            if (!ConnectionSdk.hasValidDat()) {
                setTerminateScheduling(true);
                // The token-expired broadcast goes out only while the network is connected, so
                // being offline is logged as a network problem rather than reported as an expired
                // token.
                if (EventCollector.isNetworkConnected()){
                    final boolean datInValid = !ConnectionSdk.hasValidDat(); 
                    if (datInValid) {
                        errMsg = "ConnectionSdk has detected invalid DAT";
                        CsdkLog.d(errMsg);
                        EventManager.sendStatusBroadcastIntent(EventCollector.ACTION_DAT_TOKEN_EXPIRED);
                    }
                } else {
                    errMsg = "Network is not connected.";
                    CsdkLog.d(errMsg);
                }
                return;
            } else if(!EventCollector.isNetworkConnected()) {
                errMsg = "Network is offline. Cant send events.";
                setTerminateScheduling(true);
                CsdkLog.d(errMsg);
                return;
            }else if(EventCollector.isNetworkRoaming()){
                errMsg = "Roaming not sending events.";
                setTerminateScheduling(true);
                CsdkLog.d(errMsg);
                return;
            }
            CsdkLog.d("Request Send Events.");
            EventDao eventDao = db.getEventDao();
            synchronized (config) {
                for (final EventMapping mapping : config.getEventMappings()) {
                    
                    String eventTypePattern = mapping.getEventTypePattern();
                    if (nowOnly && !eventTypePattern.contains("now"))  {
                        continue;
                    }

                    String url = config.getUrlForEventType(eventTypePattern);
                    boolean keepAlive = config.getKeepAlive();
                    if (url==null) {
                        url = defaultUrl;
                    }
                    // The pattern's '*' wildcards become '%'; for example, "app.*" becomes the
                    // filter "app.%".
                    String filter = eventTypePattern.replace("*", "%");
                    EventReference[] eventRecs = eventDao.loadJSONEvents(filter, 100L);
                    CsdkLog.d(" Process Events returned for filter: " + filter);
                    if (eventRecs != null) {
                        // The counter starts at the batch size and is post-incremented in the log
                        // below, so three events log 3, 4 and 5.
                        int singleEventCount = eventRecs.length;
                        CsdkLog.d("Processing " + singleEventCount + " events for filter: " + filter);
                        for (EventReference eventReference : eventRecs) {                            
                            CsdkLog.d("Events being sent: " + singleEventCount++ + " for filter: " + filter);
                            EventCollectorHistory.sendStart(eventReference, System.currentTimeMillis(), url);
                            // The payload is the event's stored JSON string as is; the response
                            // goes to a new consumer bound to this event so it can update history
                            // and delete exactly this row.
                            new AnalyticSecureNetworkCallable()
                                    .setTimeouts(15000, 30000)
                                    .setChunkedMode(0)
                                    .setUrl(url)
                                    .setKeepAlive(keepAlive)
                                    .setRequestMethod(HttpMethods.POST)
                                    .setPayload(eventReference.jsonStr)
                                    .asObservable()
                                    .subscribeInThread(new NetworkResponseConsumer(eventDao, eventReference));

                            // The flag can be set by a NetworkResponseConsumer after a failed
                            // response; returning here skips the rest of this batch and every
                            // remaining mapping.
                            if (terminateScheduling()) {
                                errMsg = "Error occurred during request terminate further calls.";
                                CsdkLog.d(errMsg);
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            //Stop further sending after a failure.
            setTerminateScheduling(true);
            // Any exception in the checks, loading or request setup lands here, so the job stops
            // scheduling instead of retrying in a loop.
            CsdkLog.e(e);
        }
    }

    /**
     * An inner class, so setTerminateScheduling here sets the flag on the enclosing job that
     * runJob checks.
     */
    public class NetworkResponseConsumer implements TmoConsumer {
        public EventReference reference = null;
        public EventDao eventDao = null;

        public NetworkResponseConsumer(EventDao eventDao, EventReference eventReference) {
            this.eventDao = eventDao;
            this.reference = eventReference;
        }

        @Override
        public void accept(Object o) {
            // A null result or any other object type is ignored, leaving the event stored and the
            // terminate flag unchanged.
            if (o != null && o instanceof NetworkResponse) {
                try {
                    NetworkResponse response = (NetworkResponse) o;
                    final long time = System.currentTimeMillis();
                    // On success the send is recorded with code 200, then the history entry is
                    // removed and the row deleted, so it is not loaded on later runs.
                    if (response.isSuccess()) {
                        EventCollectorHistory.sendComplete(reference, HttpURLConnection.HTTP_OK, "", time);
                        EventCollectorHistory.remove(reference, time, "Uploaded");
                        eventDao.deleteEvent(reference);
                    } else {
                        int responseCode = response.getHttpReturnCode();
                        String msg = response.getError()!=null?response.getError().toMsg():"";
                        EventCollectorHistory.sendComplete(reference, responseCode, msg, time);
                        setTerminateScheduling(true); // If event fails to send - stop processing other events
                        CsdkLog.e("Events failed upload with http error code: " + response.getHttpReturnCode());
                        // The invalid-DAT code broadcasts the token-expired action in addition to
                        // stopping the run.
                        if (responseCode == SendEventsJob.HTTP_401_BULWARK_INVALID_DAT_ERROR) 
                            EventManager.sendStatusBroadcastIntent(EventCollector.ACTION_DAT_TOKEN_EXPIRED);
                        // A 400 response deletes the event and records its removal; every other
                        // failure code leaves the event stored for a later run.
                        if (responseCode ==HttpURLConnection.HTTP_BAD_REQUEST) { 
                            eventDao.deleteEvent(reference);
                            EventCollectorHistory.remove(reference, time, "Bad request");
                        }
                    }
                } catch (Exception e) {
                    CsdkLog.e(e);
                    // An exception while handling a response is treated like a failed upload and
                    // stops further sending.
                    setTerminateScheduling(true);
                }

            }
        }
    }
    
}
