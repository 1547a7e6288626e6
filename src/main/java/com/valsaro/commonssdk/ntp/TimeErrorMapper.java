/*
 * Turns an error from the time stream into a TimeInfo. Its time is the device clock and its
 * timeReference and roundTripTime are 0. A NoNetworkException is kept as the error; any other
 * error is replaced by a TimeNotAvailableException.
 */
package com.valsaro.commonssdk.ntp;

import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Function;

public class TimeErrorMapper implements Function<Throwable,TimeInfo>
{
    @Override
    public TimeInfo apply(Throwable throwable) throws Exception {
        AsdkLog.e(throwable, "the time couldn't be fetched, returning null");
        TimeInfo timeInfo = new TimeInfo(System.currentTimeMillis(), 0L, 0L);
        if(throwable instanceof CustomException.NoNetworkException){
            timeInfo.error = (CustomException.NoNetworkException) throwable;
        } else {
            timeInfo.error = new CustomException.TimeNotAvailableException("125", "Time not available");
        }
        return timeInfo;
    }
}
