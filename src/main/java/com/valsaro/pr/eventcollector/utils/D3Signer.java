/*
 * Wraps a list of stored events in one JSON envelope string. The envelope's metadata (client
 * version, device id, timestamp) is serialized by Gson, and an "events" array holding each event's
 * parsed JSON is added to it, so events appear as nested objects rather than quoted strings.
 */
package com.valsaro.pr.eventcollector.utils;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valsaro.myaccount.events.pojos.collector.bundle.ClientSideRequestBundleEnvelope;
import com.valsaro.pr.connectionsdk.sdk.ConnectionSdk;
import com.valsaro.pr.eventcollector.models.EventReference;

import java.util.ArrayList;
import java.util.Date;

public class D3Signer {
    /**
     * Reset to null at the end of every call, so each call builds a fresh envelope with the
     * current application version.
     */
    public static ClientSideRequestBundleEnvelope envelope;
    public static String createEnvelopeForEvents(Gson gson, ArrayList<EventReference> events){
        if (envelope==null) {
            envelope = (ClientSideRequestBundleEnvelope) new ClientSideRequestBundleEnvelope().withClientVersion(ConnectionSdk.getApplicationVersionName());
        }
        envelope.setDeviceId(Build.DEVICE);
        JsonArray jsonEvents = new JsonArray(events.size());
        for (EventReference event : events) {
            // Parsing turns each stored string into a JSON tree; a malformed string makes Gson
            // throw and no envelope is returned.
            JsonElement el = gson.fromJson(event.jsonStr, JsonElement.class);
            jsonEvents.add(el);
        }
        envelope.withTimestamp(new Date());
        JsonObject jsonObject = gson.toJsonTree(envelope).getAsJsonObject();
        // Added after toJsonTree so the events go in as already-parsed elements, not re-serialized
        // through the envelope class.
        jsonObject.add("events", jsonEvents);
        final String jsonEnvelope = gson.toJson(jsonObject);
        envelope = null; //Onetime usage.
        return jsonEnvelope;
    }

}
