/*
 * Collects app identity and lifecycle timestamps, publishes them to the SoftwareInformation
 * singleton and returns them as JSON. The Builder takes install and upgrade times from
 * PackageManager and first and last launch times from AnalyticsPrefs, and converts each one
 * through AnalyticsCalendar.date. build() copies every value into SoftwareInformation, then
 * constructs the event and serializes it through the static serializeEvent helper, because toJson
 * is private.
 */
package com.valsaro.pr.analyticssdk.sdk.event.lifecycleevents.softwareinfoevent;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsaro.pr.analyticssdk.utils.AnalyticsCalendar;
import com.valsaro.pr.analyticssdk.utils.AnalyticsPrefs;

import java.util.Date;

/**
 * Module: AnalyticsSDK
 * Component: SoftwareEvent
 */

public class SoftwareEvent {

    /**
     * Gson serializes these public fields under their exact names, so renaming a field changes its
     * JSON key.
     */
    public String appID;
    public String appClientVersion;
    public Date installTimestamp;
    public Date upgradeTimestamp;
    public Date firstLaunchTimestamp;
    public Date lastLaunchTimestamp;

    /**
     * Event to JSON
     */
    private JsonObject toJson() {
        GsonBuilder builder = new GsonBuilder();
        Gson softwareObjGson = builder.create();
        String jsonSoftwareEvent = softwareObjGson.toJson(this);
        return (JsonObject) JsonParser.parseString(jsonSoftwareEvent);
    }

    static JsonObject serializeEvent(SoftwareEvent softwareEvent) {
        return softwareEvent.toJson();
    }

    /**
     * SoftwareEvent Constructor
     */
    private SoftwareEvent(SoftwareEvent.Builder builder) {
        this.appID = builder.appID;
        this.appClientVersion = builder.appClientVersion;
        this.installTimestamp = builder.installTime;
        this.upgradeTimestamp = builder.upgradeTime;
        this.firstLaunchTimestamp = builder.firstLaunchTime;
        this.lastLaunchTimestamp = builder.lastLaunchTime;
    }

    /**
     * Builder
     */
    public static class Builder {

        private String appID;
        private String appClientVersion;
        private Date installTime;
        private Date upgradeTime;
        private Date firstLaunchTime;
        private Date lastLaunchTime;

        public Builder(String appID, String appClientVersion, Context context) {
            this.appID = appID;
            this.appClientVersion = appClientVersion;
            try {
                // With a null context, both PackageManager lookups are skipped and 0 is used in
                // place of a package time; the conditional expression unboxes new Long(0L) to a
                // primitive long.
                installTime = AnalyticsCalendar.date(context != null ? context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime : new Long(0L));
                upgradeTime = AnalyticsCalendar.date(context != null ? context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime : new Long(0L));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Launch times are read from AnalyticsPrefs only when a context was given, even though
            // that call takes no context.
            firstLaunchTime = AnalyticsCalendar.date(context != null ? AnalyticsPrefs.getFirstLaunchTime() : 0L);
            lastLaunchTime = AnalyticsCalendar.date(context != null ? AnalyticsPrefs.getLastLaunchTime() : 0L);
        }

        public JsonObject build() {
            // Every build() overwrites the singleton's values, so it reflects the most recent
            // builder, not the first one.
            SoftwareInformation.getInstance().setComponentId(appID);
            SoftwareInformation.getInstance().setComponentVersion(appClientVersion);
            SoftwareInformation.getInstance().setFirstLaunchTimestamp(firstLaunchTime);
            SoftwareInformation.getInstance().setInstallTimestamp(installTime);
            SoftwareInformation.getInstance().setUpgradeTimestamp(upgradeTime);
            SoftwareInformation.getInstance().setLastLaunchTimestamp(lastLaunchTime);

            SoftwareEvent softwareEvent = new SoftwareEvent(this);
            return SoftwareEvent.serializeEvent(softwareEvent);
        }
    }
}
