package com.evdaro.ms.smf.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SMF SDK's token store without the framework app: a token past issued_at + expires_in
 * with no refresh token is dropped; a valid one is found by its scope after the store is read back
 * from its encrypted storage, secret included.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthTokenStoreTest {

    @Test
    public void anExpiredTokenIsDroppedAndAValidOneIsReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        OAuthTokenStore store = OAuthTokenStore.Companion.get(context);
        assertTrue(store.saveAccessToken(OAuthTokenImpl.fromJsonString(context, "{\"access_token\":\"old\",\"token_type\":\"bearer\","
                + "\"grant_type\":\"client_credentials\",\"issued_at\":" + (now - 7200) + ",\"expires_in\":3600}")));
        assertTrue(store.saveAccessToken(OAuthTokenImpl.fromJsonString(context, "{\"access_token\":\"new\",\"token_type\":\"bearer\","
                + "\"grant_type\":\"authorization_code\",\"scope\":\"subscriber device\",\"secret\":\"s1\",\"expires_in\":3600}")));

        assertNull(store.getAccessTokenForGrant("client_credentials"));
        OAuthToken token = OAuthTokenStore.Companion.get(context).getAccessTokenForScope("device");
        assertEquals("new", token.getTokenKey());
        assertEquals("s1", token.getTokenSecret());
        assertNull(OAuthTokenStore.Companion.get(context).getAccessTokenForGrant("client_credentials"));
    }
}
