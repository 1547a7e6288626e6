package com.valsaro.environmentsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Service URLs come from assets/environment.json through the provider-set context. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentSdkImplTest {

    @Test
    public void readsUrlFromAssetOnFirstCallAndRejectsUnknownEnvironment() throws Exception {
        Robolectric.setupContentProvider(AsdkContextProvider.class); // as the platform starts it from the manifest
        assertEquals("http://127.0.0.1:18480/dat/v2/token",
                EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig("PROD", "API_DAT_TOKEN"));
        assertEquals("http://127.0.0.1:18480/rem/v1/payload",
                EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig("PROD", "API_REM_PAYLOAD"));
        assertThrows(ASDKException.class, () -> EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig("NOPE", "API_DAT_TOKEN"));
    }
}
