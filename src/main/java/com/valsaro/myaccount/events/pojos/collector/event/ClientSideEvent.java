/*
 * A client-reported event: all fields of RequestEvent plus one event_data payload typed as
 * BaseEventData.
 */
package com.valsaro.myaccount.events.pojos.collector.event;

import com.valsaro.myaccount.events.pojos.collector.event.eventdata.BaseEventData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ClientSideEvent extends RequestEvent
{

    /**
     * When writing, Gson emits the fields of the runtime subclass. When reading, it fills the
     * declared BaseEventData type unless an adapter chooses a subtype.
     */
    @Expose
    @SerializedName(value = "event_data")
    private BaseEventData eventData;

    public ClientSideEvent()
    {

    }

    public BaseEventData getEventData()
    {
        return eventData;
    }

    public void setEventData(BaseEventData eventData)
    {
        this.eventData = eventData;
    }

    public ClientSideEvent withEventData(BaseEventData eventData)
    {
        this.eventData = eventData;
        return this;
    }

}
