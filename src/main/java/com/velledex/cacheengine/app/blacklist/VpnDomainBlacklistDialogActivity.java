/*
 * Sends the user's decision from the warning dialog as a broadcast. Each decision builds a
 * RequestKey holding the domain and, when present, the request id, then sends the key's string
 * form with action ACTION_COMMAND through AccountMatcher.sendBroadcast. Block sends command 201
 * and allow sends command 200.
 */
package com.velledex.cacheengine.app.blacklist;

import android.content.Intent;

import app.cache.key.RequestKey;

public class VpnDomainBlacklistDialogActivity extends DomainBlacklistDialogActivity {

    @Override
    public void blockDomain() {
        LOGGER.warn("Blocking " + this.domain);
        RequestKey rk = new RequestKey();
        rk.url = domain;
        // requestId is null when the launching intent had no id, and then the key carries only the
        // url.
        if (requestId != null) {
            rk.setRequestId(requestId);
        }
        Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("command", 201)
                .putExtra("string", rk.toString());
        app.account.match.AccountMatcher.sendBroadcast(getApplicationContext(), intent);
    }

    @Override
    public void allowDomain(boolean temporary) {
        LOGGER.warn("Allowing " + this.domain + " temporary=" + temporary);
        RequestKey rk = new RequestKey();
        rk.url = domain;
        // The temporary flag is carried in the key's enabled field. It is true for the onPause
        // fallback and false for the proceed button.
        rk.enabled = temporary;
        if (requestId != null) {
            rk.setRequestId(requestId);
        }
        Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("command", 200)
                .putExtra("string", rk.toString());
        app.account.match.AccountMatcher.sendBroadcast(getApplicationContext(), intent);
    }

}
