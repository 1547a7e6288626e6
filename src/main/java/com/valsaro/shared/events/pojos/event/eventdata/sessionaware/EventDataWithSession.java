package com.valsaro.shared.events.pojos.event.eventdata.sessionaware;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valsaro.myaccount.events.pojos.collector.event.eventdata.BaseEventData;

/**
 * Event data tied to the app session: the activation and trace ids that AppLifeCycle sets.
 */
public class EventDataWithSession extends BaseEventData
{
    @Expose
    @SerializedName( "activation_uuid" )
    private String activationUuid;

    @Expose
    @SerializedName( "trace_id" )
    private String traceId;

    public void setActivationUuid( String activationUuid )
    {
        this.activationUuid = activationUuid;
    }

    public void setTraceId( String traceId )
    {
        this.traceId = traceId;
    }
}
