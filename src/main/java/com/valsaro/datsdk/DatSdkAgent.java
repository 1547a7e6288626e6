/*
 * Declares the DAT SDK contract: initialization, token fetches returned as RxJava Observables, a
 * network authentication token returned as a Kotlin Flow, and clearing and disconnect. The
 * deprecated getCurrent methods return a String directly. Those methods, getDatToken, getDatType
 * and getTransID declare ASDKException. @Keep keeps the interface from being removed or renamed by
 * shrinking.
 */
package com.valsaro.datsdk;

import android.content.Context;

import androidx.annotation.Keep;

import com.valsaro.commonssdk.Result;
import com.valsaro.datsdk.networkauth.models.NetworkAuthRequestConfig;
import com.valsaro.datsdk.networkauth.models.NetworkAuthToken;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import dat.session.response.DatResponse;

import io.reactivex.Observable;

import kotlinx.coroutines.flow.Flow;

import java.util.HashMap;

@Keep
public interface DatSdkAgent {

    void initialize();

    boolean isEnrichCallInProgress();

    /* *
     * Call this to fetch complete DAT info
     * */
    Observable<DatResponse> getDatForASDK();

    Observable<DatResponse> getDat();

    Observable<DatResponse> getEnrichedDat();

    Observable<DatResponse> getLDat();

    /**
     * Call this to fetch complete DAT info
     * return {@link DatResponse}
     */
    Observable<DatResponse> getDatToken() throws ASDKException;

    /**
     * Get Type of Dat
     * return int value
     */
    int getDatType() throws ASDKException;

    void disconnect();

    @Deprecated
    String getCurrentDat() throws ASDKException;

    @Deprecated
    String getCurrentDat(int datType) throws ASDKException;

    @Deprecated
    String getCurrentLDat() throws ASDKException;

    @Deprecated
    String getCurrentEnrichedDat() throws ASDKException;

    @Deprecated
    String getCurrentAka() throws ASDKException;

    /**
     * Fetches an AKA DAT for network authentication.
     */
    Observable<DatResponse> fetchAkaDatForNetworkAuth(String dat, Boolean isASDKDat,
                                               HashMap<String, String> networkDataMap);

    Observable<DatResponse> getAkaDat();

    /**
     * Unlike the Observable methods, wraps each outcome in a Result item, so callers read success
     * or failure from the emitted value.
     */
    Flow<Result<NetworkAuthToken>> getNetworkAuthenticationToken(NetworkAuthRequestConfig config);

    /**
     * The only member that takes a Context.
     */
    void clearDat(Context context);

    String getTransID() throws ASDKException;


}
