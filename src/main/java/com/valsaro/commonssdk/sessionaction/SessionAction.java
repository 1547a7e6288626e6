/*
 * Builds an action as a JSONObject from a Builder's entries, logs it pretty-printed, and carries
 * it across a Parcel as one JSON string. The Builder drops null or empty string values and 0 or
 * null times. It groups putNested and putObject entries into inner JSON objects keyed by
 * objectKey. The constructor copies these first and the flat maps in nestedValues after them.
 */
package com.valsaro.commonssdk.sessionaction;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import exception.factory.ExceptionFactory;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionAction implements Parcelable
{
    /**
     * Starts as an empty object, which is also what remains if the Parcel string fails to parse.
     */
    public JSONObject json = new JSONObject();

    /**
     * Values are copied first and nestedValues after, so a key in a nested map replaces a value
     * with the same key. An apiResponseBody string that parses as a JSON object is stored as an
     * object; otherwise it stays a string. For example, {"a":1} becomes an object and "ok" stays a
     * string.
     */
    public SessionAction(Builder builder) throws ASDKException
    {
        try
        {
            for (String key : builder.values.keySet())
            {
                if(key.equals("apiResponseBody") && builder.values.get(key) instanceof String) {
                    try {
                        json.put(key, new JSONObject(builder.values.get(key).toString()));
                    } catch (JSONException ex) {
                        json.put(key, builder.values.get(key));
                    }
                } else {
                    json.put(key, builder.values.get(key));
                }
            }

            for (int i = 0; i < builder.nestedValues.size(); i++)
            {
                for (Map.Entry<String, String> entry : builder.nestedValues.get(i).entrySet())
                {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
            // The Gson round trip here only builds the log text and does not change json.
            String jsonString = json.toString();
            JsonObject element = JsonParser.parseString(jsonString).getAsJsonObject();
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setPrettyPrinting();
            String prettyJson = gsonBuilder.create().toJson(element);
            AsdkLog.v("Created new SessionAction: " +prettyJson);
        }
        catch (JSONException e)
        {
            // A JSONException from put, for example for a null key, ends construction with a log
            // and a call to ExceptionFactory.throwSdkException.
            AsdkLog.e(e, "Failed to create new SessionAction");
            ExceptionFactory.getInstance().throwSdkException(e, "Failed to create new SessionAction");
        }
    }

    /**
     * Re-parses the current json with Gson each call, so later changes to json show up.
     */
    public String toPrettyJson()
    {
        String jsonString = json.toString();
        JsonObject element = JsonParser.parseString(jsonString).getAsJsonObject();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        return gsonBuilder.create().toJson(element);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The whole object goes as a single string, which the Parcel constructor parses back.
        dest.writeString(json.toString());
    }

    public SessionAction(Parcel source)
    {
        try
        {
            json = new JSONObject(source.readString());
        }
        catch (JSONException e)
        {
            AsdkLog.v(e.getMessage());
        }
    }

    public static final Parcelable.Creator<SessionAction> CREATOR = new Parcelable.Creator<SessionAction>() {

        @Override
        public SessionAction createFromParcel(Parcel source)
        {
            return new SessionAction(source);
        }

        @Override
        public SessionAction[] newArray(int size)
        {
            return new SessionAction[size];
        }
    };

    public static final class Builder
    {
        /**
         * A LinkedHashMap, so the constructor copies keys in the order they were first put.
         * Putting a key again keeps its place but replaces the value.
         */
        public Map<String, Object> values = new LinkedHashMap<>();
        /**
         * Each map's entries become top-level keys of json, not members of an inner object.
         */
        public List<HashMap<String, String>> nestedValues = new ArrayList<>();

        public Builder()
        {
        }

        /**
         * A null or empty value is skipped, so it never overwrites an earlier value.
         */
        public Builder put(String key, String value)
        {
            if ((value != null) && (!value.isEmpty()))
            {
                values.put(key, value);
            }
            return this;
        }

        /**
         * Adds key to the JSONObject stored under objectKey, creating it if absent. Calling with
         * ("device","os",v) and then ("device","model",w) gives device:{os,model}. If objectKey
         * already holds a value that is not a JSONObject, such as a string from put, nothing
         * changes. Put failures become PARSE system exceptions.
         */
        public Builder putNested(String objectKey, String key, String value) throws ASDKException
        {
            if ((value != null) && (!value.isEmpty()))
            {
                if (values.containsKey(objectKey) && values.get(objectKey) instanceof JSONObject)
                {
                    JSONObject obj = (JSONObject) values.get(objectKey);
                    try
                    {
                        obj.put(key, value);
                    }
                    catch (JSONException e)
                    {
                        throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.PARSE, ExceptionFactory.getInstance().describeThrowable(e));
                    }
                    // The map already holds this same object, so this put keeps its position and
                    // only confirms the entry.
                    values.put(objectKey, obj);
                }
                else if (!values.containsKey(objectKey))
                {
                    JSONObject obj = new JSONObject();
                    try
                    {
                        obj.put(key, value);
                    }
                    catch (JSONException e)
                    {
                        throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.PARSE, ExceptionFactory.getInstance().describeThrowable(e));
                    }
                    values.put(objectKey, obj);
                }
            }
            return this;
        }

        /**
         * Follows the same rules as putNested, but nestedObj is not filtered, and failures become
         * PARSE custom exceptions. With org.json, putting a null value removes that key from the
         * inner object.
         */
        public Builder putObject(String objectKey, String key, JSONObject nestedObj) throws ASDKException
        {
            if (values.containsKey(objectKey) && values.get(objectKey) instanceof JSONObject)
            {
                JSONObject obj = (JSONObject) values.get(objectKey);
                try
                {
                    obj.put(key, nestedObj);
                }
                catch (JSONException e)
                {
                    throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.PARSE, ExceptionFactory.getInstance().describeThrowable(e));
                }
                values.put(objectKey, obj);
            }
            else if (!values.containsKey(objectKey))
            {
                JSONObject obj = new JSONObject();
                try
                {
                    obj.put(key, nestedObj);
                }
                catch (JSONException e)
                {
                    throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.PARSE, ExceptionFactory.getInstance().describeThrowable(e));
                }
                values.put(objectKey, obj);
            }
            return this;
        }

        /**
         * A null or 0 value is skipped. Any other value is stored as a UTC string; for example,
         * 1000 becomes 1970-01-01T00:00:01.000Z.
         */
        public Builder putTime(String key, Long value)
        {
            if ((value != null) && (value != 0))
            {
                this.values.put(key, getTimeStringFromRawEpoch(value));
            }
            return this;
        }

        private String getTimeStringFromRawEpoch(final long rawTime)
        {
            // A new formatter is made per call, so no formatter state is shared. The Z is a
            // literal, which is correct only because the zone is set to UTC on the next line.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = sdf.format(rawTime);
            AsdkLog.v("Formatted time to: " +date);
            return date;
        }

    }
}
