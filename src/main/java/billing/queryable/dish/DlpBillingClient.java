/*
 * Calls a subscription billing service over HTTPS for the device's phone number, to add, conclude
 * and query subscriptions and to validate the subscriber. Each public call builds a JSON body,
 * gets headers from buildAuthHeaders and posts through sendRequest, which throws
 * VasErrorResponseException for any reply other than 200. buildAuthHeaders reuses the bearer token
 * held in tokenManager until it expires, and otherwise fetches a new one with client credentials.
 * initAuth builds that token holder and sets the config's test flag from whether a test phone
 * number preference is set. That flag then picks the phone number, product and credentials used,
 * and isSubscriberActive puts SubscriberCache in front of validation.
 */
package billing.queryable.dish;

import com.velledex.common.billing.provider.dish.VasErrorResponseException;
import com.velledex.common.billing.provider.dish.VasErrorValidateException;
import com.velledex.common.billing.provider.dish.schema.ErrorResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionConcludeResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionStatusResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasValidationRequestJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasValidationResponseJsonFields;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.dish.DlpBillingConfig;
import com.velledex.oauth.TokenFailedException;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.agent.TelephonyDeviceInfo;
import agent.console.ManagementConsoleManager;
import app.preferences.StringUtils;
import app.extras.GsonJsonParser;
import app.http.headers.HttpHelper;
import app.preferences.Assertions;
import app.preferences.Base64Helper;
import app.preferences.PreferenceService;
import app.resource.ResourceInfo;
import com.valsaro.popsigning.CryptoUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class DlpBillingClient {

  public static final Logger logger = MoboLogger.INSTANCE.getLogger(DlpBillingClient.class.getSimpleName());
  /**
   * Shared static Gson wrapper that serializes request bodies and parses error replies in
   * sendRequest.
   */
  public static GsonJsonParser jsonMapper = new GsonJsonParser();
  public PreferenceService prefs;
  /**
   * Loads the last stored validation state from prefs in its constructor, so it is ready before
   * any network call.
   */
  public SubscriberCache subscriberCache;

  /**
   * Holds the client credentials, the token URL, the cached bearer token (etag) and its expiry in
   * epoch millis (length). buildAuthHeaders replaces it when its secure field no longer matches
   * the current test flag.
   */
  public ResourceInfo tokenManager;
  /**
   * Source of the phone number outside the test environment; in test mode the preference value is
   * used instead.
   */
  public TelephonyDeviceInfo msisdnProvider;

  /**
   * initAuth reads prefs, so prefs must be assigned before it runs. msisdnProvider is assigned
   * afterwards, which works because initAuth does not use it.
   */
  public DlpBillingClient(PreferenceService prefs, TelephonyDeviceInfo msisdnProvider) {
    this.prefs = prefs;
    this.subscriberCache = new SubscriberCache(prefs);
    this.tokenManager = this.initAuth();
    this.msisdnProvider = msisdnProvider;
  }

  /*
  Adds a DLP subscription for the given product.
   */
  public VasSubscriptionResponseJsonFields addSubscription(String productId)
      throws VasErrorResponseException, TokenFailedException, URISyntaxException, ParseException, IOException {
    // A non-200 reply reaches the catch below as VasErrorResponseException, which is logged and
    // rethrown so that callers can inspect its error code.
    URL url = MoboConfigInstance.get().getGlobal().getDlpBilling().getUrlSubscriptionAdd();
    VasSubscriptionJsonFields subscriptionJsonFields = buildSubscriptionFields(productId);
    String bodyJson = jsonMapper.gson.toJson(subscriptionJsonFields);

    VasSubscriptionResponseJsonFields response;

    try {
      logger.warn("DLPCount: SubscriptionAdd");
      String resp = this.sendRequest(this.buildAuthHeaders(), bodyJson, url, "POST");
      response = VasResponseParser.jsonMapper.getAs(resp, VasSubscriptionResponseJsonFields.class);
      logger.warn("Dlp {} addded exp date: {}", productId, response.expirationDate);
    } catch (VasErrorResponseException e) {
      logger.error("Error getting VAS subscription", e);
      throw e;
    }
    return response;
  }

  /**
   * Sends the same body shape as addSubscription, but to the conclude URL. The end date is parsed
   * only for logging, so a ParseException there is logged and swallowed, and the response is still
   * returned with an unparseable endDate. Error replies are rethrown.
   */
  public VasSubscriptionConcludeResponseJsonFields concludeSubscription(String productId)
      throws VasErrorResponseException, TokenFailedException, URISyntaxException, ParseException, IOException {
    URL url = MoboConfigInstance.get().getGlobal().getDlpBilling().getUrlSubscriptionConclude();
    VasSubscriptionJsonFields subscriptionJsonFields = buildSubscriptionFields(productId);
    String bodyJson = jsonMapper.gson.toJson(subscriptionJsonFields);

    VasSubscriptionConcludeResponseJsonFields response;

    try {
      logger.warn("DLPCount: SubscriptionConclude");
      String resp = this.sendRequest(this.buildAuthHeaders(), bodyJson, url, "POST");
      response = VasResponseParser.jsonMapper.getAs(resp, VasSubscriptionConcludeResponseJsonFields.class);
      String dateString = response.endDate;
      try {
        long lDate = response.getEndDateMillis();
        logger.warn("Dlp {} is concluded end date: {} long: {}", productId, response.endDate, lDate);
      } catch (ParseException e) {
        logger.error("Error parsing end date", e);
      }
    } catch (VasErrorResponseException e) {
      logger.error("Error getting VAS subscription", e);
      throw e;
    }
    return response;
  }

  /**
   * Builds the header map for every service call: fixed client and routing headers, a new random
   * correlation id, a UTC timestamp and a bearer token. A non-200 token reply throws
   * TokenFailedException, and a token reply that is not JSON throws ParseException.
   */
  public final HashMap<String, String> buildAuthHeaders()
      throws TokenFailedException, URISyntaxException, ParseException, IOException {
    //re-initialize the auth component with test values if necessary
    boolean isTest = this.isTestEnvironment();
    // If the test flag changed after the token holder was built, a new holder is built so that the
    // credentials match the environment.
    if (isTest != this.tokenManager.secure) {
      logger.warn("Re-initializing auth for test environment: {}", isTest);
      this.tokenManager = this.initAuth();
    }

    HashMap<String, String> authHeaders = new HashMap<>();
    authHeaders.put("Content-Type", "application/json");
    authHeaders.put("X-Correlation-Id", UUID.randomUUID().toString());
    authHeaders.put("X-Client-Id", "YOUR_CLIENT_ID");
    TimeZone tz = TimeZone.getTimeZone("UTC");
    // Under UTC the Z pattern renders the offset as +0000, giving a value shaped like
    // ...T14:05:09.123+0000.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    df.setTimeZone(tz);
    authHeaders.put("X-TimeStamp", df.format(new Date()));
    authHeaders.put("X-Forwarded-By", "aws-com");

    // reuse the cached token until it expires, otherwise fetch a new one with client credentials
    ResourceInfo auth = this.tokenManager;
    String token;
    // length is compared as an epoch-millis expiry. Once the current time reaches it, a new token
    // is requested with client credentials.
    if (System.currentTimeMillis() < auth.length) {
      token = auth.etag;
    } else {
      String credentials = auth.name + ":" + auth.path;
      try {
        ResourceInfo.logger.warn("DLPCount: getNewToken: {}", auth.url.toURI());
        new HashMap<String, String>().put("grant_type", "client_credentials");
        // The Basic header carries the Base64 of name:path, and the form body requests a
        // client-credentials grant.
        String tokenHeaders = "Authorization:Basic BASE_64_KEY\r\nContent-Type:application/x-www-form-urlencoded\r\n"
            .replace("BASE_64_KEY", Base64Helper.encode(credentials.getBytes()));
        HttpRequest tokenRequest = new HttpRequest("POST", auth.url.toURI().toString(), tokenHeaders,
            "grant_type=client_credentials".getBytes(Charset.forName("UTF-8")));
        tokenRequest.getHeaders().addValue(HttpHeaders.HttpHeaderType.HOST, auth.url.getHost());
        tokenRequest.getHeaders().addValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH,
            Integer.toString("grant_type=client_credentials".getBytes(Charset.forName("UTF-8")).length));
        tokenRequest.getHeaders().addValue(HttpHeaders.HttpHeaderType.ACCEPT, "*/*");
        HttpResponse tokenResponse = HttpHelper.makeRequest(
            HttpHelper.openConnection(auth.url, tokenRequest.getRequestLine().method, 0), tokenRequest);
        int statusCode = tokenResponse.getStatusLine().getStatusCode();
        String body = tokenResponse.getBodyString();
        // The body is parsed before the status is checked so that the error message can be read
        // from it. A body that is not JSON raises JSONException, which is converted further down.
        JSONObject json = new JSONObject(body);
        if (statusCode != 200) {
          ResourceInfo.logger.warn("failed to retrieve new token code: {}, message: {}", statusCode,
              json.getString("message"));
          throw new TokenFailedException(statusCode, json.getString("message"));
        }
        auth.etag = json.getString("access_token");
        // expires_in is read as a string of seconds. For example, "3600" sets length to the
        // current time plus 3,600,000 ms, and later calls reuse etag until then.
        int expiresIn = Integer.valueOf(json.getString("expires_in"));
        auth.length = System.currentTimeMillis() + expiresIn * 1000;
        ResourceInfo.logger.warn("received token, expiry: {}", auth.length);
        token = auth.etag;
      } catch (IOException | URISyntaxException | ParseException e) {
        ResourceInfo.logger.error("Failed to getNewToken due to network or parsing: {}", e.getMessage());
        throw e;
      } catch (JSONException e) {
        ResourceInfo.logger.error("Failed to getNewToken due to JSON parsing: {}", e.getMessage());
        throw new ParseException("Failed to parse JSON response", 0);
      }
    }

    authHeaders.put("Authorization",
        "Bearer " + token);
    authHeaders.put("X-Message-Id", "1000");
    authHeaders.put("Accept", "application/json");
    return authHeaders;
  }

  /**
   * In test mode the caller's productId is ignored, and both the product and the phone number come
   * from test values. Otherwise the phone number comes from msisdnProvider and is passed into the
   * body as returned, even if it is null.
   */
  public final VasSubscriptionJsonFields buildSubscriptionFields(String productId) {
    String msisdn = null;
    if (this.isTestEnvironment()) {
      productId = "000163";
      msisdn = this.prefs.getString(MelvinorPreference.BILLING_TEST_MSISDN);
      logger.warn("DLPCount: Test environment, use test product: {}", productId);
    } else {
      msisdn = msisdnProvider.getProviderValue(null);
    }
    return new VasSubscriptionJsonFields("YOUR_PARTNER_ID", msisdn, productId);
  }

  /**
   * Validates the subscriber for the current MSISDN.
   *
   * @return the validation response, or null if no MSISDN is available or the request failed
   * @throws MalformedURLException
   * @throws VasErrorValidateException
   */

  public VasValidationResponseJsonFields validateSubscriber() throws VasErrorValidateException, MalformedURLException {
    boolean isTest = this.isTestEnvironment();
    URL url = MoboConfigInstance.get().getGlobal().getDlpBilling().getUrlValidateSubscriber();
    String msisdn = null;
    if (isTest) {
      msisdn = this.prefs.getString(MelvinorPreference.BILLING_TEST_MSISDN);
    } else {
      msisdn = msisdnProvider.getProviderValue(null);
    }
    VasValidationResponseJsonFields response = null;
    // Without a phone number no request is sent, and the method returns null.
    if (!StringUtils.isEmpty(msisdn)) {
      logger.debug("MSISDN: {}", msisdn);
      VasValidationRequestJsonFields vasValidationRequest = new VasValidationRequestJsonFields(msisdn, null, null);
      String bodyJson = jsonMapper.gson.toJson(vasValidationRequest);

      try {
        logger.warn("DLPCount: ValidateSubscriber: {}", url.toURI());
        String resp = this.sendRequest(this.buildAuthHeaders(), bodyJson, url, "POST");
        response = VasResponseParser.toValidationResponse(resp);
      } catch (URISyntaxException | IOException | ParseException | VasErrorResponseException | TokenFailedException e) {
        logger.error("Error getting VAS customer", e);
      }
    } else {
      logger.warn("Unable to get # ");
    }
    return response;
  }

  public VasSubscriptionStatusResponseJsonFields getSubscriptionStatus(String productId)
      throws VasErrorResponseException, IllegalStateException, TokenFailedException, URISyntaxException, ParseException,
      IOException {
    boolean isTest = this.isTestEnvironment();
    // buildSubscriptionFields would substitute the test product anyway. Setting it here as well
    // makes the logged productId match what is actually sent.
    if (isTest) {
      //always use the test productId for subscription actions.
      productId = "000163";
    }
    URL url = MoboConfigInstance.get().getGlobal().getDlpBilling().getUrlSubscriptionStatus();

    VasSubscriptionJsonFields subscriptionJsonFields = buildSubscriptionFields(productId);
    logger.warn("DLPCount: getSubscriptionStatus: productId: {} url: {}", productId, url.toURI());
    String bodyJson = jsonMapper.gson.toJson(subscriptionJsonFields);

    VasSubscriptionStatusResponseJsonFields response;

    try {
      logger.warn("DLPCount: SubscriptionStatus");
      String resp = this.sendRequest(this.buildAuthHeaders(), bodyJson, url, "POST");
      response = VasResponseParser.jsonMapper.getAs(resp, VasSubscriptionStatusResponseJsonFields.class);
      logger.warn("Dlp {} isSubscriptionActive: {} status: {} expiration: {}",
          productId, response.isSubscriptionActive(), response.subscriptionStatus, response.expirationDate);
    } catch (VasErrorResponseException e) {
      logger.warn("Error getting SubscriptionStatus", e);
      throw e;
    }
    return response;
  }

  /**
   * Sends bodyJson as UTF-8 with the given headers plus Host and Content-Length over an SSL
   * connection. Content-Length counts UTF-8 bytes, not characters. Any status other than 200,
   * other 2xx codes included, is parsed as ErrorResponseJsonFields and thrown. On 200 the raw body
   * is returned for the caller to map.
   */
  public final String sendRequest(HashMap<String, String> headers, String bodyJson, URL url, String methodType)
      throws MalformedURLException, URISyntaxException, IOException, ParseException, VasErrorResponseException {
    HttpRequest httpRequest = null;
    HashMap<String, String> vasParams = new HashMap<>();
    vasParams.put("grant_type", "client_credentials");
    URI uri = new URI(url.toString());
    logger.debug("vas param: getVasResponse: {} bodyJson: {}", vasParams, bodyJson);
    httpRequest = new HttpRequest(methodType, uri.toString(), null, bodyJson.getBytes(Charset.forName("UTF-8")));
    for (String key : headers.keySet()) {
      httpRequest.getHeaders().addValue(key, headers.get(key));
    }
    httpRequest.getHeaders().addValue(HttpHeaders.HttpHeaderType.HOST, url.getHost());
    httpRequest.getHeaders().addValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH,
        Integer.toString(bodyJson.getBytes(Charset.forName("UTF-8")).length));
    HttpURLConnection connection = HttpHelper.openSslConnection(url, httpRequest.getRequestLine().method, 0, null);

    logger.warn("DLPCount: makeRequest: {}", uri);
    HttpResponse httpResponse = HttpHelper.makeRequest(connection, httpRequest);
    int statusCode = httpResponse.getStatusLine().getStatusCode();
    String body = httpResponse.getBodyString();
    logger.warn("DLP response body: {}", body);
    if (statusCode != 200) {
      // parse the error response
      ErrorResponseJsonFields errorResponse = jsonMapper.getAs(httpResponse.getBodyString(), ErrorResponseJsonFields.class);
      throw new VasErrorResponseException(errorResponse);
    }
    return body;
  }

  /**
   * Sets the config's test flag from whether the test phone number preference is non-empty, then
   * builds the token holder from the token URL and the decrypted client id and secret. It returns
   * null if the configured token URL is malformed.
   */
  public final ResourceInfo initAuth() {
    DlpBillingConfig config = MoboConfigInstance.get().getGlobal().getDlpBilling();
    boolean testEnv = !StringUtils.isEmpty(this.prefs.getString(MelvinorPreference.BILLING_TEST_MSISDN));
    config.setTestEnvironment(testEnv);

    // The flag is read back through config, so this value matches what isTestEnvironment reports
    // everywhere else.
    boolean useTestEnv = this.isTestEnvironment();

    URL oauthUrl;
    try {
      oauthUrl = new URL(config.getUrlToken());
    } catch (MalformedURLException e1) {
      Assertions.checkConditionWithMessage(false, "Failed to retrieve oauthURL");
      logger.error("Failed to retrieve oauthURL: {}", e1.getMessage());
      return null;
    }

    String[] parts = ManagementConsoleManager.getKeyParts();
    String pbk = MoboConfigInstance.get().getGlobal().getPbk();
    //outside the test environment, prefer the client id and secret from the prebootstrap key parts
    String pbId;
    String pbSecret;
    // Outside test mode, key parts 3 and 4 are used when both are present, with the configured
    // values as fallback. Test mode always decrypts the configured values, using the same pbk in
    // both cases.
    if (!useTestEnv) {
      if (parts != null && parts[3] != null && parts[4] != null) {
        pbId = CryptoUtils.INSTANCE.decrypt(parts[3], pbk);
        pbSecret = CryptoUtils.INSTANCE.decrypt(parts[4], pbk);
      } else {
        logger.warn("prebootstrap msg is null, fall back to configured prod values");
        pbId = CryptoUtils.INSTANCE.decrypt(config.getPbId(), pbk);
        pbSecret = CryptoUtils.INSTANCE.decrypt(config.getPbSecret(), pbk);
      }
    } else {
      logger.warn("InitializeAuth with test env values for client id and secret");
      pbId = CryptoUtils.INSTANCE.decrypt(config.getPbId(), pbk);
      pbSecret = CryptoUtils.INSTANCE.decrypt(config.getPbSecret(), pbk);
    }
    return new ResourceInfo(pbId, pbSecret, oauthUrl, useTestEnv);
  }

  /**
   * @return True if sub in DLP is active.
   *
   * Uses the cached status unless the cache (24hrs. TTL) is stale or a refresh is requested.
   */
  public boolean isSubscriberActive(boolean refresh) {
    boolean isActive = false;
    // A refresh request skips the cache check. A null or failed validation returns false at once
    // and leaves the cache untouched, so the older cached status is not consulted.
    if (!this.subscriberCache.isCacheValid() || refresh) {
      VasValidationResponseJsonFields response;
      try {
        response = this.validateSubscriber();
        if (response == null) {
          return isActive;
        }
        this.subscriberCache.updateFromResponse(response);
      } catch (VasErrorValidateException | MalformedURLException e) {
        return isActive;
      }
    }
    // Only SUBSCRIBER_ACTIVE counts as active; every other cached status gives false.
    isActive = this.subscriberCache.subscriberStatus == VasValidationResponseJsonFields.SUBSCRIBER_STATUS.SUBSCRIBER_ACTIVE;
    return isActive;
  }


  /**
   * Reads the flag from global config on each call, so a change made by initAuth is seen at once.
   */
  public final boolean isTestEnvironment() {
    return MoboConfigInstance.get().getGlobal().getDlpBilling().isTestEnvironment();
  }
}
