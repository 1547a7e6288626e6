package com.valsaro.analytics.events.pojos.event.eventdata.analytics.useraction;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.AnalyticsEventWithPage;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.EventParameter;

import java.util.List;

/**
 * The user tapped a notification.
 */
public class NotificationClick extends AnalyticsEventWithPage
{
    @Expose
    @SerializedName( "notification_title" )
    private String notificationTitle;

    @Expose
    @SerializedName( "notification_body" )
    private String notificationBody;

    @Expose
    @SerializedName( "notification_destination" )
    private String notificationDestination;

    @Expose
    @SerializedName( "notification_data" )
    private List<EventParameter> notificationData;

    public void setNotificationTitle( String notificationTitle )
    {
        this.notificationTitle = notificationTitle;
    }

    public void setNotificationBody( String notificationBody )
    {
        this.notificationBody = notificationBody;
    }

    public void setNotificationDestination( String notificationDestination )
    {
        this.notificationDestination = notificationDestination;
    }

    public void setNotificationData( List<EventParameter> notificationData )
    {
        this.notificationData = notificationData;
    }
}
