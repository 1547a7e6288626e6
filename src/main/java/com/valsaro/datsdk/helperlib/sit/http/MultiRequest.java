package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable.Creator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request class to facilitate multiple sub-phase requests to be sent
 * to the Signaling Authentication Service in the same HTTP request.
 */
public class MultiRequest extends BaseRequest {
    public ArrayList<String> jsonItems;

    public MultiRequest() {
        jsonItems = new ArrayList<String>();
    }

    /**
     * Creates a JSON string for the sub-phase requests.
     * @return JSON encoded string containing a list of requests
     */
    @Override
    public String toJson() {
        // Each stored item must be a JSON object string. An empty list gives "[]".
        JSONArray array = new JSONArray();
        for (String jsonItem : jsonItems) {
            try {
                array.put(new JSONObject(jsonItem));
            } catch (JSONException e) {
                break;
            }
        }

        // Any item that fails to parse stops the loop and makes the whole result null. For
        // example, with 3 items where the second is bad, the array holds 1 item, 1 != 3, so null
        // is returned.
        if (array.length() == jsonItems.size())
            return array.toString();
        else
            return null;
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only jsonItems is parcelled. Subclass fields are not written, so the Parcel constructor
        // must read exactly this list.
        dest.writeStringList(jsonItems);
    }

    public MultiRequest(Parcel in) {
        jsonItems = in.createStringArrayList();
    }

    public static final Creator<MultiRequest> CREATOR = new Creator<MultiRequest>() {
        @Override
        public MultiRequest createFromParcel(Parcel in) {
            return new MultiRequest(in);
        }

        @Override
        public MultiRequest[] newArray(int size) {
            return new MultiRequest[size];
        }
    };
}
