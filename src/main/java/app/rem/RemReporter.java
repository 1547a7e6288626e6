/*
 * Collects one report per flow in a shared concurrent map; each REMReport pairs a RemPayload
 * (sessionInfo) with a list of SessionActions. recordAction appends actions and saves a JSON
 * backup of the rebuilt report to preferences, while applyErrorResponse, buildResponseAction and
 * recordCrash copy failure details from API bodies and throwables into the payload. sendReport
 * runs buildReport to add device, app and time fields, then submitReport sends the JSON when the
 * flow's config switch allows it and drops the flow from the map. When sharing is off, the flow's
 * actions are cleared instead. After a failed DAT report, later dat_token reports are queued in
 * preferences until a stored time has passed.
 */
package app.rem;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.valsaro.asdkcommons.ASDKEnvPrefs;
import com.valsaro.asdkcommons.ntp.NetworkUtils;
import com.valsaro.commonssdk.models.ConfigService;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.remmodule.REMPrefs;
import com.valsaro.remmodule.REMReport;
import com.valsaro.remmodule.REMServiceImpl;

import app.device.DeviceInfoUtils;
import f.g.b.request.AppConfig;
import app.util.ChartRenderer;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import response.ResponseState;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemReporter {
    static {
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    }

    /**
     * Shared state keyed by flow name. Entries are created on demand by applyErrorResponse and
     * recordAction, replaced by storeReport, and removed by submitReport once the send has
     * started.
     */
    public static final Map<String, REMReport> reportsByFlow = new ConcurrentHashMap<>();
    public static final String[] flowNames = new String[]{
            "bio_push", "auth_code", "nse_email", "access_token", "logout",
            "user_profile", "first_name", "config_service", "dat_token", "set_bio_enabled"
    };

    /**
     * Starts a fresh payload marked failed with the login component and the transaction id from
     * AppConfig. The environment fields stay null until buildReport fills them.
     */
    public static RemPayload createPayload(String flow) {
        AppConfig appConfig = AppConfig.instance;
        String currentTransactionId = appConfig.transactionId;
        RemPayload remPayload = new RemPayload();
        remPayload.ssoTtlRemaining = null;
        remPayload.transID = currentTransactionId;
        remPayload.authParams = null;
        remPayload.flow = flow;
        remPayload.status = "failed";
        remPayload.systemMessage = null;
        remPayload.userMessage = null;
        remPayload.flowComponent = "login";
        remPayload.failureReason = null;
        return remPayload;
    }

    /**
     * Turns epoch milliseconds into ISO-8601 text with milliseconds, for example 0 gives
     * 1970-01-01T00:00:00.000Z. A new formatter is made per call because SimpleDateFormat
     * instances are not thread-safe.
     */
    public static String formatTimestamp(long timeMillis) {
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        // The 'Z' in the pattern is a literal, so the zone must be UTC for the text to be correct.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        AsdkLog.v("Formatted time to: " + simpleDateFormat.format(timeMillis));
        return simpleDateFormat.format(timeMillis);
    }

    /**
     * Copies error details from a JSON error body into the flow's payload. The report is created
     * first when missing so that getReportData returns the stored payload and not a detached one.
     */
    public static void applyErrorResponse(String responseBody, String apiName, String flow) {
        try {
            Map<String, REMReport> map = reportsByFlow;
            if (!map.containsKey(flow)) {
                map.put(flow, new REMReport(createPayload(flow)));
            }
            RemPayload reportData = getReportData(flow);
            reportData.status = "failed";
            JSONObject jsonObject = new JSONObject(responseBody);
            // The error code comes from the first non-empty key in the order error, error_code,
            // errorCode, and none of them clears systemMessage. For example
            // {"error":"","errorCode":"E1"} gives E1.
            if (jsonObject.has("error") && jsonObject.getString("error") != null && !jsonObject.getString("error").isEmpty()) {
                reportData.systemMessage = jsonObject.getString("error");
            } else if (jsonObject.has("error_code") && jsonObject.getString("error_code") != null && !jsonObject.getString("error_code").isEmpty()) {
                reportData.systemMessage = jsonObject.getString("error_code");
            } else if (jsonObject.has("errorCode") && jsonObject.getString("errorCode") != null && !jsonObject.getString("errorCode").isEmpty()) {
                reportData.systemMessage = jsonObject.getString("errorCode");
            } else {
                reportData.systemMessage = null;
            }
            // A description sets both messages: apiName "token" with "bad grant" gives
            // failureReason "token API returned: bad grant". Without one, only userMessage is
            // cleared and any earlier failureReason stays.
            if (jsonObject.has("error_description") && jsonObject.getString("error_description") != null && !jsonObject.getString("error_description").isEmpty()) {
                reportData.userMessage = jsonObject.getString("error_description");
                reportData.failureReason = apiName + " API returned: " + jsonObject.getString("error_description");
            } else if (jsonObject.has("errorDescription") && jsonObject.getString("errorDescription") != null && !jsonObject.getString("errorDescription").isEmpty()) {
                reportData.userMessage = jsonObject.getString("errorDescription");
                reportData.failureReason = apiName + " API returned: " + jsonObject.getString("errorDescription");
            } else {
                reportData.userMessage = null;
            }
            // This is the same object getReportData returned, since the flow is known to be in the
            // map.
            map.get(flow).sessionInfo = reportData;
        } catch (JSONException e) {
            AsdkLog.e("Exception : %s", e.getMessage());
        }
    }

    /**
     * Finishes an API session action from the response body. A success body adds only the session
     * number and uuid, while an error body adds the error code, the full response and request, and
     * updates the flow's payload.
     */
    public static SessionAction buildResponseAction(SessionAction.Builder builder, String responseBody, String requestBody, long endTime, String apiName, String flow) throws ASDKException {
        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            builder.putTime("apiEndTime", endTime);
            // The body counts as a success only when both error_description and errorCode are
            // missing or empty.
            if (!jsonObject.has("error_description") || jsonObject.getString("error_description") == null || jsonObject.getString("error_description").isEmpty()) {
                if (!jsonObject.has("errorCode") || jsonObject.getString("errorCode") == null || jsonObject.getString("errorCode").isEmpty()) {
                    if (jsonObject.has("session_number")) {
                        builder.putNested("apiResponseBody", "sessionNumber", jsonObject.getString("session_number"));
                    }
                    // uuid is preferred, and user_id fills the same key when uuid is absent.
                    if (jsonObject.has("uuid")) {
                        builder.putNested("apiResponseBody", "uuid", jsonObject.getString("uuid"));
                    } else if (jsonObject.has("user_id")) {
                        builder.putNested("apiResponseBody", "uuid", jsonObject.getString("user_id"));
                    }
                    return new SessionAction(builder);
                }
            }
            // apiErrorCode comes from error, otherwise from statusCode; when neither is present it
            // is left unset.
            if (jsonObject.has("error")) {
                builder.put("apiErrorCode", jsonObject.getString("error"));
            } else if (jsonObject.has("statusCode")) {
                builder.put("apiErrorCode", jsonObject.getString("statusCode"));
            }
            builder.putObject("apiResponseBody", "responseBody", jsonObject);
            // A request body that is not JSON is skipped, so the error action is still returned.
            try {
                builder.putObject("apiRequest", "requestBody", new JSONObject(requestBody));
            } catch (Exception ignored) {
                AsdkLog.d("unable to parse request to json.");
            }
            applyErrorResponse(responseBody, apiName, flow);
            return new SessionAction(builder);
        } catch (JSONException ignored) {
            // The parse failed before apiEndTime was set, so this action holds only the raw text
            // with no end time, and the flow's payload is not updated.
            builder.putNested("apiResponseBody", "response", responseBody);
            return new SessionAction(builder);
        }
    }

    /**
     * Maps each flow to its remote config switch. Flows with no switch of their own are always
     * shared.
     */
    public static boolean isSharingEnabled(String flow) {
        switch (flow) {
            case "auth_code":
                return AppConfig.instance.isServiceEnabled(ConfigService.ENABLE_REM_AUTHCODE);
            case "nse_email":
                return AppConfig.instance.isServiceEnabled(ConfigService.ENABLE_REM_NSEEMAIL);
            case "access_token":
                return AppConfig.instance.isServiceEnabled(ConfigService.ENABLE_REM_ACCESSTOKEN);
            case "logout":
                return AppConfig.instance.isServiceEnabled(ConfigService.ENABLE_REM_LOGOUT);
            case "dat_token":
                return AppConfig.instance.isServiceEnabled(ConfigService.ENABLE_REM_DATTAKEN);
            case "user_profile":
                return AppConfig.instance.isServiceEnabled(ConfigService.ENABLE_REM_USERPROFILE);
            case "first_name":
                return AppConfig.instance.isServiceEnabled(ConfigService.ENABLE_REM_FIRSTNAME);
            case "set_bio_enabled":
                return AppConfig.instance.isServiceEnabled(ConfigService.ENABLE_REM_SETBIOENABLED);
            case "dat_certificate":
                return AppConfig.instance.isServiceEnabled(ConfigService.ENABLE_REM_DATCERTIFICATE);
            case "bio_push":
                return AppConfig.instance.isServiceEnabled(ConfigService.ENABLE_REM_BIOPUSH);
            case "config_service":
                return AppConfig.instance.isServiceEnabled(ConfigService.ENABLE_REM_CONFIGSERVICE);
            case "update_profile":
                return AppConfig.instance.isServiceEnabled(ConfigService.ENABLE_REM_UPDATE_PROFILE);
            default:
                return true;
        }
    }

    // Failed DAT reports are kept in one preference, separated by "~".
    public static void saveFailedDatRem(String report) throws ASDKException {
        ASDKEnvPrefs remPrefs = REMPrefs.getInstance();
        String key = "failed_dat_rem";
        // The new report goes in front, so saving B when A is stored gives "B~A".
        if (remPrefs.contains(key)) {
            report = report + "~" + remPrefs.readString(key, null);
        }
        remPrefs.writeString(key, report);
    }

    /**
     * A report is sent only when the flow is in the map with at least one session action. A null
     * context does nothing.
     */
    public static synchronized void sendReport(Context context, RemPayload remPayload, String requestParam, String flow) throws ASDKException {
        if (context != null) {
            Map<String, REMReport> map = reportsByFlow;
            if (!map.containsKey(flow)) {
                AsdkLog.d("remReport map does not contain the flow specified, report not generated");
            } else if (map.get(flow).sessionActions.isEmpty()) {
                AsdkLog.d("Session actions list is empty, report not generated");
            } else {
                // Because the flow is in the map, buildReport fills and uses the stored payload,
                // not the remPayload argument.
                submitReport(context, buildReport(context, remPayload, flow), requestParam, flow);
            }
        }
    }

    public static synchronized void sendReportForFlow(Context context, String requestParam, String flow) throws ASDKException {
        synchronized (RemReporter.class) {
            // Passes the flow's own stored payload, or a detached empty one for an unknown flow;
            // sendReport then stops anyway.
            sendReport(context, getReportData(flow), requestParam, flow);
        }
    }

    /**
     * Returns the live payload of a stored report and creates an empty one if it is unset. An
     * unknown flow gets a new payload that is not stored, so changes made to it are lost.
     */
    public static RemPayload getReportData(String flow) {
        REMReport remReport = reportsByFlow.get(flow);
        if (remReport != null) {
            if (remReport.sessionInfo == null) {
                remReport.sessionInfo = new RemPayload();
            }
            return remReport.sessionInfo;
        }
        return new RemPayload();
    }

    /**
     * Returns the stored list itself, so callers see and change it. An unknown flow gets a new
     * empty list that is not kept.
     */
    public static synchronized List<SessionAction> getSessionActions(String flow) {
        Map<String, REMReport> map = reportsByFlow;
        if (map.containsKey(flow)) {
            return map.get(flow).sessionActions;
        }
        return new ArrayList<>();
    }

    /**
     * Writes crash details into the flow's payload and into the given action builder. The payload
     * messages are set only when no failureReason exists yet, so an earlier failure, such as one
     * from applyErrorResponse, is kept.
     */
    public static void recordCrash(SessionAction.Builder builder, Throwable throwable, long endTime, String flow) {
        // For a flow with no report this marks a detached payload and has no lasting effect.
        getReportData(flow).status = "failed";
        String location = "";
        if (throwable != null) {
            RemPayload reportData = getReportData(flow);
            String failureReason = reportData.failureReason;
            if (failureReason == null || failureReason.isEmpty()) {
                String simpleName = throwable.getClass().getSimpleName();
                String message = throwable.getMessage() != null ? throwable.getMessage() : "";
                StackTraceElement[] stackTrace = throwable.getStackTrace();
                // The first frame from the SDK's own code marks where the failure happened.
                for (StackTraceElement stackTraceElement : stackTrace) {
                    if (stackTraceElement.toString().startsWith("com.valsaro")) {
                        location = stackTraceElement.toString();
                        break;
                    }
                }
                AsdkLog.e("CheckedException Stacktrace: " + Arrays.toString(stackTrace));
                String apiRoute = (String) builder.values.get("apiRoute");
                // An ASDKException reports its own code as systemMessage in place of the class
                // name.
                if (throwable instanceof ASDKException) {
                    ASDKException asdkException = (ASDKException) throwable;
                    simpleName = asdkException.getCode();
                    message = asdkException.getMessage();
                } else if (throwable instanceof Exception) {
                    message = throwable.getMessage();
                }
                String prefix;
                if (apiRoute != null) {
                    // Keep only the path part of the route, without scheme and host.
                    try {
                        apiRoute = Uri.decode(apiRoute);
                        URL url = new URL(apiRoute);
                        String authority = url.getAuthority();
                        // Keeps the text after the host and port, so the path and any query
                        // remain.
                        apiRoute = apiRoute.substring(apiRoute.indexOf(authority) + authority.length());
                    } catch (MalformedURLException e) {
                        AsdkLog.e(e, "while trying to create URL object for %s", apiRoute);
                    }
                    prefix = apiRoute + " API returned: ";
                } else {
                    prefix = "";
                }
                // For example, route /v1/token with message timeout and frame F gives "/v1/token
                // API returned: timeout. At: F". Without a route the prefix is empty, and the
                // location is empty when no SDK frame was found.
                String reason = prefix + message + ". At: " + location;
                // An error code is put on the action only when the failure is tied to an API
                // route.
                if (!prefix.isEmpty()) {
                    builder.put("apiErrorCode", simpleName);
                }
                reportData.systemMessage = simpleName;
                reportData.userMessage = message;
                reportData.failureReason = reason;
            }
            // The trace is encoded with the same flags as the stored crashCallStackTrace values,
            // so equal traces compare equal as strings.
            String encodedTrace = Base64.encodeToString(Log.getStackTraceString(throwable).getBytes(StandardCharsets.UTF_8), 2);
            String lastTrace;
            // Walks the flow's actions from newest to oldest and stops at the first one carrying a
            // crash trace; optString yields "" when the key is absent.
            synchronized (RemReporter.class) {
                lastTrace = "";
                List<SessionAction> sessionActions = getSessionActions(flow);
                int size = sessionActions.size();
                while (true) {
                    size--;
                    if (size < 0) {
                        break;
                    }
                    lastTrace = sessionActions.get(size).json.optString("crashCallStackTrace");
                    if (!lastTrace.isEmpty()) {
                        break;
                    }
                }
            }
            // The same crash is recorded only once per flow.
            if (!encodedTrace.equals(lastTrace)) {
                String crashTrace = Base64.encodeToString(Log.getStackTraceString(throwable).getBytes(StandardCharsets.UTF_8), 2);
                if (throwable instanceof ASDKException) {
                    // An ASDKException's code replaces any apiErrorCode already on the builder.
                    builder.values.put("apiErrorCode", ((ASDKException) throwable).getCode());
                }
                builder.values.put("actionName", "tmoid_android_crash");
                builder.values.put("crashReason", throwable.getMessage());
                builder.values.put("crashName", throwable.getClass().getSimpleName());
                builder.values.put("crashCallStackTrace", crashTrace);
                builder.putTime("apiEndTime", endTime);
            }
        }
    }

    /**
     * Adds network type, app version, transaction id, a new sdkId, client id, end time, app name,
     * environment, biometric and notification state. They go into the flow's stored payload, or
     * into remPayload when the flow has no report; in that case the new REMReport is returned but
     * not put in the map.
     */
    public static synchronized REMReport buildReport(Context context, RemPayload remPayload, String flow) throws ASDKException {
        REMReport remReport;
        synchronized (RemReporter.class) {
            Map<String, REMReport> map = reportsByFlow;
            if (!map.containsKey(flow)) {
                remReport = new REMReport(remPayload);
            } else {
                remReport = map.get(flow);
                if (remReport.sessionInfo == null) {
                    remReport.sessionInfo = new RemPayload();
                }
                remPayload = remReport.sessionInfo;
            }
            // Any connection other than wifi, including none, is reported as mobile.
            if (NetworkUtils.isWifiConnected()) {
                remPayload.networkType = "wifi";
            } else {
                remPayload.networkType = "mobile";
            }
            // If the package lookup fails, the later fields keep their previous values, while
            // networkType is already set.
            try {
                remPayload.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                AppConfig appConfig = AppConfig.instance;
                String currentTransactionId = appConfig.transactionId;
                if (currentTransactionId != null) {
                    remPayload.transID = currentTransactionId;
                } else {
                    remPayload.transID = remPayload.transID;
                }
                // A new random id on every build, so each backup and each sent report carries a
                // different sdkId.
                remPayload.sdkId = UUID.randomUUID().toString();
                Map<String, String> authParams = remPayload.authParams;
                String clientId = null;
                // The client_id in authParams wins, and a missing or empty one falls back to the
                // configured client id.
                if (authParams != null) {
                    clientId = authParams.get("client_id");
                }
                if (clientId == null || clientId.isEmpty()) {
                    clientId = appConfig.clientId;
                }
                remPayload.clientId = clientId;
                // transEnd is refreshed on every build, so the last build before sending sets it.
                remPayload.transEnd = formatTimestamp(NetworkTime.getInstance(context).getCachedTime());
                remPayload.appName = DeviceInfoUtils.getAppName(context);
                remPayload.microServiceEnv = appConfig.environment.toLowerCase();
                // Outside the dat component, keepMeLoggedIn is forced to false; for dat the
                // existing value is left as is.
                if (!"dat".equals(remPayload.flowComponent)) {
                    remPayload.keepMeLoggedIn = String.valueOf(false);
                }
                String bioCapable = String.valueOf(ChartRenderer.isBioCapable(context));
                remPayload.isDeviceBioCapable = bioCapable;
                remPayload.isDeviceBioEnrolled = String.valueOf(ChartRenderer.isBioEnrolled(context));
                remPayload.isDeviceBioRegistered = String.valueOf(false);
                remPayload.biometryType = ChartRenderer.getBiometryType(context).toLowerCase();
                remPayload.isPushNotificationEnabled = String.valueOf(DeviceInfoUtils.areNotificationsEnabled(context));
            } catch (PackageManager.NameNotFoundException e) {
                AsdkLog.e(e);
            }
            remReport.sessionInfo = remPayload;
        }
        return remReport;
    }

    /**
     * When sharing is on, the report JSON is sent and the flow is dropped from the map. When
     * sharing is off, the report stays but its actions are cleared, so sendReport skips it until
     * new actions arrive.
     */
    public static synchronized void submitReport(Context context, REMReport remReport, String requestParam, String flow) throws ASDKException {
        synchronized (RemReporter.class) {
            if (isSharingEnabled(flow)) {
                try {
                    sendRemReport(context, remReport.convertToJsonString(), requestParam, flow);
                    // sendRemReport catches its own failures and sends asynchronously, so the
                    // entry is removed once the request has started or the report has been queued,
                    // whatever the server's answer.
                    reportsByFlow.remove(flow);
                } catch (ASDKException e) {
                    AsdkLog.e(e);
                }
            } else {
                AsdkLog.i(flow.toUpperCase() + " Rem Report is not sharing to Server: Config Service says NO");
                Map<String, REMReport> map = reportsByFlow;
                if ((map.get(flow) != null) && (map.get(flow).sessionActions != null)) {
                    map.get(flow).sessionActions.clear();
                }
            }
        }
    }

    /**
     * Posts the report JSON through REMServiceImpl and handles the answer on the main thread with
     * RemSuccessHandler and RemErrorLogger. For example, with C~B~A queued and the wait over, C is
     * sent first, B then A are saved back as "A~B", and then the current report is sent.
     */
    public static synchronized void sendRemReport(Context context, String reportJson, String requestParam, String flow) {
            if (context != null) {
                String notSharingMessage = " Rem Report is not sharing to Server: Config Service says NO";
                if (isSharingEnabled(flow)) {
                    try {
                        REMPrefs remPrefs = REMPrefs.getInstance();
                        String datRemFailedKey = "is_dat_rem_failed";
                        // After a failed DAT report, new ones are queued until NEXT_DAT_REM_TIME has passed.
                        if (remPrefs.readBoolean(datRemFailedKey, false) && flow.equals("dat_token")) {
                            Calendar nextRemTime = Calendar.getInstance();
                            // NEXT_DAT_REM_TIME is read as epoch milliseconds, and a fixed default
                            // is used when it is unset.
                            nextRemTime.setTimeInMillis(remPrefs.readLong("NEXT_DAT_REM_TIME", 86400000L));
                            Calendar now = Calendar.getInstance();
                            now.setTimeInMillis(NetworkTime.getInstance(context).getCachedTime());
                            // Equal times count as not yet passed, so the report is queued.
                            if (!now.after(nextRemTime)) {
                                saveFailedDatRem(reportJson);
                                return;
                            }
                            String failedReports = remPrefs.readString("failed_dat_rem", null);
                            ArrayList arrayList = new ArrayList(Arrays.asList(failedReports.split("~")));
                            // The flag is cleared before the recursive send, so that call skips
                            // this block and does not queue its report again.
                            remPrefs.writeBoolean(datRemFailedKey, false);
                            String firstReport = (String) arrayList.remove(0);
                            remPrefs.remove("failed_dat_rem");
                            Iterator it = arrayList.iterator();
                            while (it.hasNext()) {
                                saveFailedDatRem((String) it.next());
                    }
                            sendRemReport(context, firstReport, requestParam, flow);
                        }
                        logSharedReport(reportJson, flow);
                        // Nothing here waits for the request; its success and error are handled
                        // only by the subscribers below.
                        Observable<ResponseState> response = new REMServiceImpl().sendREMReport(reportJson, context, requestParam);
                        Scheduler scheduler = AndroidSchedulers.mainThread();
                        Objects.requireNonNull(scheduler, "scheduler == null");
                        response.observeOn(scheduler).subscribe(new RemSuccessHandler(remPrefs, flow, context, requestParam, reportJson), RemErrorLogger.INSTANCE);
                    } catch (Exception e) {
                        String logFormat = "sendRemReport Exception: %s";
                        AsdkLog.v(logFormat, e, new Object[0]);
                    }
                } else {
                    // As in submitReport, turning sharing off clears the flow's actions but keeps
                    // its report.
                    AsdkLog.i(flow.toUpperCase() + notSharingMessage);
                    Map<String, REMReport> map = reportsByFlow;
                    if ((map.get(flow) != null) && (map.get(flow).sessionActions != null)) {
                        map.get(flow).sessionActions.clear();
                    }
                }
            } else {
                AsdkLog.e("This should not happen. Null value parameters.");
            }
        }


    public static void logSharedReport(String json, String flowName) {
        // Throws when json is not a JSON object; inside sendRemReport that is caught and the
        // report is not sent.
        JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        String msg = "Sharing " + flowName.toUpperCase() + " Rem Report to Server: Config Service says YES: \n" +
                gsonBuilder.create().toJson(jsonObject);
        AsdkLog.i(msg);
    }

    /**
     * Starts a flow: stamps transStart and replaces any existing report for the flow, dropping its
     * actions. It then saves a built backup under the backup key ending in the flow name.
     */
    public static void storeReport(Context context, String flow, RemPayload remPayload) {
        try {
            remPayload.transStart = formatTimestamp(NetworkTime.getInstance(context).getCachedTime());
            Map<String, REMReport> map = reportsByFlow;
            map.put(flow, new REMReport(remPayload));
            // The new report is already in the map, so buildReport fills this same payload.
            REMPrefs.getInstance().writeString("com.valsaro.remmodule_BACKUP_REM_REPORT" + flow, buildReport(context, remPayload, flow).convertToJsonString());
        } catch (Exception e) {
            AsdkLog.e(e);
        }
    }

    /**
     * Appends an action to the flow's report, creating the report with a fresh payload when
     * needed. It then writes the rebuilt report's JSON to preferences under the flow's backup key.
     */
    public static synchronized void recordAction(Context context, SessionAction sessionAction, String flow) {
        synchronized (RemReporter.class) {
            if (!(context == null || flow == null)) {
                // An action whose JSON has no keys is dropped without creating a report.
                if (sessionAction.json.length() != 0) {
                    Map<String, REMReport> map = reportsByFlow;
                    if (!map.containsKey(flow)) {
                        map.put(flow, new REMReport(createPayload(flow)));
                    }

                    map.get(flow).sessionActions.add(sessionAction);

                    try {
                        // Each recorded action rebuilds the report, so the backup holds the latest
                        // actions and environment fields.
                        REMReport report = buildReport(context, getReportData(flow), flow);
                        REMPrefs.getInstance().writeString("com.valsaro.remmodule_BACKUP_REM_REPORT" + flow, report.convertToJsonString());
                    } catch (ASDKException e) {
                        AsdkLog.e(e);
                    }
                }
            } else {
                AsdkLog.e("This should not happen. Null value parameters.");
            }
        }
    }
}
