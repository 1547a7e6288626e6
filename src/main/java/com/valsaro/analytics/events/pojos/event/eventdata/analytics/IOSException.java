/*
 * Adds an ordered list of call stack symbol strings, under the call_stack_symbols key, to the
 * fields inherited from ExceptionEvent.
 */
package com.valsaro.analytics.events.pojos.event.eventdata.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Every IOS Exception event defines a software exception, with its call stack symbols.
 */
public class IOSException extends ExceptionEvent
{
    @Expose
    @SerializedName( "call_stack_symbols" )
    private List<String> callStackSymbols = null;


    public List<String> getCallStackSymbols()
    {
        return this.callStackSymbols;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list appear in
     * this event.
     */
    public void setCallStackSymbols( List<String> callStackSymbols )
    {
        this.callStackSymbols = callStackSymbols;
    }

    public IOSException withCallStackSymbols( List<String> callStackSymbols )
    {
        this.callStackSymbols = callStackSymbols;
        return this;
    }
}
