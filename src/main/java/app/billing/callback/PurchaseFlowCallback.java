package app.billing.callback;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.velledex.ProductLicense;
import com.velledex.common.billing.provider.BillingResponse;

import app.billing.product.BillingCallback;
import app.util.text.TextBuilders;

import f.a.a.a.g0;
import f.a.a.a.l_2;
import f.a.a.a.m_2;
import f.a.a.a.s_2;
import f.a.a.a.z;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Handles the SKU-details reply for a purchase and then launches the billing flow from the given
 * activity. It always notifies the lock at the end so that a waiting caller can resume.
 */
public final class PurchaseFlowCallback implements m_2 {
    public final GooglePlayBillingProvider provider;
    public final Activity activity;
    public final BillingCallback listener;
    public final ProductLicense license;
    public final l_2 skuRequest;
    public final Object lock;

    @Override
    public final void a(f.a.a.a.f_2 billingResult, List skuDetails) {
        GooglePlayBillingProvider provider = this.provider;
        Activity currentActivity = this.activity;
        BillingCallback listener = this.listener;
        ProductLicense license = this.license;
        l_2 skuRequest = this.skuRequest;
        Object lock = this.lock;

        int responseCode = billingResult.a;
        GooglePlayBillingProvider.log2.warn("GooglePlayBillingProvider.onSkuDetailsResponse() responseCode: {}, skuDetailsList null: {}", Integer.valueOf(responseCode), Boolean.valueOf(skuDetails == null));
        // The flow is launched only when the response code is 0 and the reply holds at least one
        // SKU. Any other reply reports the item as unavailable.
        if (responseCode == 0 && skuDetails != null && skuDetails.size() > 0) {
            // The billing flow needs an activity to start from. Without one, the listener is told
            // that billing is unavailable.
            if (currentActivity == null) {
                if (listener != null) {
                    listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
                }
            } else {
                // Only the first returned SKU is bought, so the list here always has exactly one
                // entry.
                f.a.a.a.k_2 skuDetail = (f.a.a.a.k_2) skuDetails.get(0);
                ArrayList<f.a.a.a.k_2> skuList = new ArrayList<>();
                skuList.add(skuDetail);
                // This check and the per-SKU checks below can never fail with a single-element
                // list. They keep the same rules as a multi-SKU request.
                if (skuList.isEmpty()) {
                    throw new IllegalArgumentException("SkuDetails must be provided.");
                }
                int size = skuList.size();
                for (int i = 0; i < size; i++) {
                    if ((f.a.a.a.k_2) skuList.get(i) == null) {
                        throw new IllegalArgumentException("SKU cannot be null.");
                    }
                }
                // Mixed types and mixed package names are rejected unless either side is
                // "play_pass_subs", which is exempt from both checks.
                if (skuList.size() > 1) {
                    f.a.a.a.k_2 firstSku = skuList.get(0);
                    String firstType = firstSku.b();
                    int typeCount = skuList.size();
                    for (int i = 0; i < typeCount; i++) {
                        f.a.a.a.k_2 otherSku = skuList.get(i);
                        if (!firstType.equals("play_pass_subs") && !otherSku.b().equals("play_pass_subs") && !firstType.equals(otherSku.b())) {
                            throw new IllegalArgumentException("SKUs should have the same type.");
                        }
                    }
                    String packageName = firstSku.c();
                    int packageCount = skuList.size();
                    for (int i = 0; i < packageCount; i++) {
                        f.a.a.a.k_2 otherSku = skuList.get(i);
                        if (!firstType.equals("play_pass_subs") && !otherSku.b().equals("play_pass_subs") && !packageName.equals(otherSku.c())) {
                            throw new IllegalArgumentException("All SKUs must have the same package name.");
                        }
                    }
                }
                f.a.a.a.e_2 flowParams = new f.a.a.a.e_2();
                // This field is set only when the SKU carries a package name. It later counts as
                // an extra parameter that needs client support.
                flowParams.a = !skuList.get(0).c().isEmpty();
                flowParams.b = null;
                flowParams.d = null;
                flowParams.c = null;
                flowParams.e = 0;
                flowParams.f = skuList;
                flowParams.g = false;

                f.a.a.a.c client = (f.a.a.a.c) provider.billingClient;
                // launches the billing flow; every failure reports its result to the client and leaves the block
                launch: {
                    if (client.a()) {
                        ArrayList flowSkus = new ArrayList();
                        flowSkus.addAll(flowParams.f);
                        f.a.a.a.k_2 primarySku = (f.a.a.a.k_2) flowSkus.get(0);
                        String skuType = primarySku.b();
                        // Subscription SKUs are refused when the client lacks subscription
                        // support.
                        if (skuType.equals("subs") && !client.h) {
                            f.c.a.b.i.h.a.f("BillingClient", "Current client doesn't support subscriptions.");
                            client.e(s_2.n);
                        } else if ((flowParams.g || flowParams.b != null || flowParams.d != null || flowParams.e != 0 || flowParams.a) && !client.j) {
                            f.c.a.b.i.h.a.f("BillingClient", "Current client doesn't support extra params for buy intent.");
                            client.e(s_2.g);
                        } else if (flowSkus.size() > 1 && !client.o) {
                            f.c.a.b.i.h.a.f("BillingClient", "Current client doesn't support multi-item purchases.");
                            client.e(s_2.o);
                        } else {
                            // Builds a comma-separated list of SKUs, used only for log messages.
                            // For example, two SKUs give "A, B".
                            String skuNames = "";
                            for (int i = 0; i < flowSkus.size(); i++) {
                                String prefix = String.valueOf(skuNames);
                                String item = String.valueOf(flowSkus.get(i));
                                skuNames = TextBuilders.appendPair(new StringBuilder(prefix.length() + item.length()), prefix, item);
                                if (i < flowSkus.size() - 1) {
                                    skuNames = String.valueOf(skuNames).concat(", ");
                                }
                            }
                            f.c.a.b.i.h.a.e("BillingClient", TextBuilders.appendString(new StringBuilder(String.valueOf(skuNames).length() + 41 + skuType.length()), "Constructing buy intent for ", skuNames, ", item type: ", skuType));
                            Future future;
                            // When extra params are supported, a full parameter bundle is built.
                            // Otherwise the simpler request is sent with just the SKU and type.
                            if (client.j) {
                                boolean k = client.k;
                                boolean p = client.p;
                                Bundle params = TextBuilders.newBundleWithString("playBillingLibraryVersion", client.b);
                                int prorationMode = flowParams.e;
                                if (prorationMode != 0) {
                                    params.putInt("prorationMode", prorationMode);
                                }
                                if (!TextUtils.isEmpty(flowParams.b)) {
                                    params.putString("accountId", flowParams.b);
                                }
                                if (!TextUtils.isEmpty(flowParams.d)) {
                                    params.putString("obfuscatedProfileId", flowParams.d);
                                }
                                if (flowParams.g) {
                                    params.putBoolean("vr", true);
                                }
                                // The argument is the literal null, so this branch and the similar
                                // ones below never add anything.
                                if (!TextUtils.isEmpty(null)) {
                                    params.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{null})));
                                }
                                if (!TextUtils.isEmpty(flowParams.c)) {
                                    params.putString("oldSkuPurchaseToken", flowParams.c);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    params.putString("oldSkuPurchaseId", null);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    params.putString("paymentsPurchaseParams", null);
                                }
                                // Pending purchases are enabled only when both client flags are
                                // set.
                                if (k && p) {
                                    params.putBoolean("enablePendingPurchases", true);
                                }
                                ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                ArrayList<String> offerIdTokens = new ArrayList<>();
                                ArrayList<String> offerIds = new ArrayList<>();
                                ArrayList<Integer> offerTypes = new ArrayList<>();
                                ArrayList<String> serializedDocIds = new ArrayList<>();
                                int skuCount = flowSkus.size();
                                boolean hasOfferIdTokens = false;
                                boolean hasOfferIds = false;
                                boolean hasOfferTypes = false;
                                boolean hasSerializedDocIds = false;
                                // The offer lists stay aligned by index with the SKUs, because
                                // empty values are still added. Each list is sent only when at
                                // least one entry is non-empty or nonzero.
                                for (int i = 0; i < skuCount; i++) {
                                    f.a.a.a.k_2 sku = (f.a.a.a.k_2) flowSkus.get(i);
                                    if (!sku.b.optString("skuDetailsToken").isEmpty()) {
                                        skuDetailsTokens.add(sku.b.optString("skuDetailsToken"));
                                    }
                                    String originalJson = sku.a;
                                    String offerIdToken = "";
                                    // Unparseable JSON leaves the offer token empty instead of
                                    // aborting the launch.
                                    try {
                                        offerIdToken = new JSONObject(originalJson).optString("offer_id_token");
                                    } catch (JSONException e) {
                                        // the token stays empty
                                    }
                                    String offerId = sku.b.optString("offer_id");
                                    int offerType = sku.b.optInt("offer_type");
                                    String serializedDocId = sku.b.optString("serializedDocid");
                                    offerIdTokens.add(offerIdToken);
                                    hasOfferIdTokens |= !TextUtils.isEmpty(offerIdToken);
                                    offerIds.add(offerId);
                                    hasOfferIds |= !TextUtils.isEmpty(offerId);
                                    offerTypes.add(Integer.valueOf(offerType));
                                    hasOfferTypes |= offerType != 0;
                                    hasSerializedDocIds |= !TextUtils.isEmpty(serializedDocId);
                                    serializedDocIds.add(serializedDocId);
                                }
                                if (!skuDetailsTokens.isEmpty()) {
                                    params.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                }
                                // Offer ID tokens need client support. Without it the launch stops
                                // with an error result.
                                if (hasOfferIdTokens) {
                                    if (!client.m) {
                                        client.e(s_2.h);
                                        break launch;
                                    }
                                    params.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                }
                                if (hasOfferIds) {
                                    params.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                }
                                if (hasOfferTypes) {
                                    params.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                }
                                if (hasSerializedDocIds) {
                                    params.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                                }
                                boolean hasSkuPackage;
                                if (!TextUtils.isEmpty(primarySku.c())) {
                                    params.putString("skuPackageName", primarySku.c());
                                    hasSkuPackage = true;
                                } else {
                                    hasSkuPackage = false;
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    params.putString("accountName", null);
                                }
                                // The first SKU is the primary one; any further SKUs go into
                                // parallel lists of names and types.
                                if (flowSkus.size() > 1) {
                                    ArrayList<String> additionalSkus = new ArrayList<>(flowSkus.size() - 1);
                                    ArrayList<String> additionalSkuTypes = new ArrayList<>(flowSkus.size() - 1);
                                    for (int i = 1; i < flowSkus.size(); i++) {
                                        additionalSkus.add(((f.a.a.a.k_2) flowSkus.get(i)).a());
                                        additionalSkuTypes.add(((f.a.a.a.k_2) flowSkus.get(i)).b());
                                    }
                                    params.putStringArrayList("additionalSkus", additionalSkus);
                                    params.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                }
                                // When the calling activity was started with a proxy package, the
                                // bundle carries that package and its version name. If the package
                                // is not installed, the version falls back to "package not found".
                                if (!TextUtils.isEmpty(currentActivity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                    String proxyPackage = currentActivity.getIntent().getStringExtra("PROXY_PACKAGE");
                                    params.putString("proxyPackage", proxyPackage);
                                    try {
                                        params.putString("proxyPackageVersion", client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        params.putString("proxyPackageVersion", "package not found");
                                    }
                                }
                                // The request version depends on client capabilities. It is 15
                                // when SKU package names are supported and present, else 9, else 7
                                // for the "vr" flag, else 6.
                                int apiVersion;
                                if (client.n && hasSkuPackage) {
                                    apiVersion = 15;
                                } else if (client.k) {
                                    apiVersion = 9;
                                } else {
                                    apiVersion = flowParams.g ? 7 : 6;
                                }
                                future = client.g(new g0(client, apiVersion, primarySku, skuType, flowParams, params), 5000L, null, client.c);
                            } else {
                                future = client.g(new z(client, primarySku, skuType), 5000L, null, client.c);
                            }
                            try {
                                // Waits up to 5 s for the buy intent. A timeout or cancellation
                                // reports a separate result from other exceptions.
                                Bundle bundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                int buyResponseCode = f.c.a.b.i.h.a.a(bundle, "BillingClient");
                                String debugMessage = f.c.a.b.i.h.a.d(bundle, "BillingClient");
                                if (buyResponseCode != 0) {
                                    f.c.a.b.i.h.a.f("BillingClient", new StringBuilder(52).append("Unable to buy item, Error response code: ").append(buyResponseCode).toString());
                                    f.a.a.a.f_2 failure = new f.a.a.a.f_2();
                                    failure.a = buyResponseCode;
                                    failure.b = debugMessage;
                                    client.e(failure);
                                    break launch;
                                }
                                // The flow starts by handing the returned PendingIntent to
                                // ProxyBillingActivity.
                                Intent intent = new Intent(currentActivity, ProxyBillingActivity.class);
                                intent.putExtra("BUY_INTENT", (PendingIntent) bundle.getParcelable("BUY_INTENT"));
                                currentActivity.startActivity(intent);
                            } catch (TimeoutException | CancellationException e) {
                                int length = String.valueOf(skuNames).length();
                                f.c.a.b.i.h.a.f("BillingClient", new StringBuilder(length + 68).append("Time out while launching billing flow: ; for sku: ").append(skuNames).append("; try to reconnect").toString());
                                client.e(s_2.m);
                                break launch;
                            } catch (Exception e) {
                                int length = String.valueOf(skuNames).length();
                                f.c.a.b.i.h.a.f("BillingClient", new StringBuilder(length + 69).append("Exception while launching billing flow: ; for sku: ").append(skuNames).append("; try to reconnect").toString());
                                client.e(s_2.l);
                                break launch;
                            }
                            f.a.a.a.f_2 okResult = s_2.k;
                        }
                    } else {
                        client.e(s_2.l);
                    }
                }
                Logger logger = GooglePlayBillingProvider.log2;
                Object[] objArr = new Object[3];
                objArr[0] = license.getBokuServiceId();
                objArr[1] = provider.getSkuType(license.getLicenseType());
                objArr[2] = provider.serviceConnected;
                logger.warn("GooglePlayBillingProvider: purchase() flow started for: {} type: {} isConnected: {}", objArr);
            }
        } else {
            GooglePlayBillingProvider.log2.error("onSkuDetailsResponse() error, can't purchase response: {}, sku: {}", Integer.valueOf(responseCode), skuRequest.b.get(0));
            listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, null);
        }
        // This notify runs on every path, including the early exits above. A thread waiting on
        // lock would otherwise block.
        synchronized (lock) {
            lock.notify();
        }
    }

    public PurchaseFlowCallback(GooglePlayBillingProvider provider, Activity activity, BillingCallback listener, ProductLicense license, l_2 skuRequest, Object lock) {
        this.provider = provider;
        this.activity = activity;
        this.listener = listener;
        this.license = license;
        this.skuRequest = skuRequest;
        this.lock = lock;
    }
}
