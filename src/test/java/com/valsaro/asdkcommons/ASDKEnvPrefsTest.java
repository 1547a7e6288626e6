package com.valsaro.asdkcommons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's environment-scoped preferences: two environments in one file keep their own values under the same key. */
@RunWith(RobolectricTestRunner.class)
public class ASDKEnvPrefsTest {

    @Test
    public void floatsAndBytesStayInTheirEnvironment() {
        Robolectric.setupContentProvider(AsdkContextProvider.class);
        ASDKEnvPrefs prod = new ASDKEnvPrefs("env_prefs", "PROD");
        ASDKEnvPrefs qa = new ASDKEnvPrefs("env_prefs", "QA");
        prod.writeFloat("rate", 1.5f);
        prod.write("key", new byte[] {1, 2});
        qa.writeFloat("rate", 2.5f);

        assertEquals(1.5f, prod.readFloat("rate", 0f), 0f);
        assertNull(qa.read("key"));
        assertTrue(prod.contains("key"));
        qa.remove("rate", "key");
        assertEquals(1.5f, prod.readFloat("rate", 0f), 0f);
        assertArrayEquals(new byte[] {1, 2}, prod.read("key"));
    }
}
