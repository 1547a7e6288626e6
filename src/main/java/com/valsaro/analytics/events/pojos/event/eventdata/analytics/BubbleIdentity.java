/*
 * Identifies a bubble by a UUID, a channel, a channel id and a conversation id, all plain strings
 * that Gson reads and writes through Expose-marked fields. Setters and chainable with methods both
 * assign the field directly with no checks, so null or empty values pass through unchanged.
 */
package com.valsaro.analytics.events.pojos.event.eventdata.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BubbleIdentity
{
    @Expose
    @SerializedName( "bubble_uuid" )
    private String bubbleUuid;

    /**
     * Has no SerializedName, so Gson uses the field name itself, channel, as the JSON key, and
     * renaming this field changes the key.
     */
    @Expose
    private String channel;

    @Expose
    @SerializedName( "channel_id" )
    private String channelId;

    @Expose
    @SerializedName( "conversation_id" )
    private String conversationId;


    public String getBubbleUuid()
    {
        return this.bubbleUuid;
    }

    public String getChannel()
    {
        return this.channel;
    }

    public String getChannelId()
    {
        return this.channelId;
    }

    public String getConversationId()
    {
        return this.conversationId;
    }

    public void setBubbleUuid( String bubbleUuid )
    {
        this.bubbleUuid = bubbleUuid;
    }

    public void setChannel( String channel )
    {
        this.channel = channel;
    }

    public void setChannelId( String channelId )
    {
        this.channelId = channelId;
    }

    public void setConversationId( String conversationId )
    {
        this.conversationId = conversationId;
    }


    /**
     * Changes this object and returns it, so several with calls can build one identity in a single
     * expression.
     */
    public BubbleIdentity withBubbleUuid( String bubbleUuid )
    {
        this.bubbleUuid = bubbleUuid;
        return this;
    }

    public BubbleIdentity withChannel( String channel )
    {
        this.channel = channel;
        return this;
    }

    public BubbleIdentity withChannelId( String channelId )
    {
        this.channelId = channelId;
        return this;
    }

    public BubbleIdentity withConversationId( String conversationId )
    {
        this.conversationId = conversationId;
        return this;
    }

}
